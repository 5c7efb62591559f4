package com.zallador.event.routing.configuration.persistence.api.impl;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Description of a Service Group that defines which services are part of the group
 * and which event types are forwarded by which services to what destination services
 */
public interface ServiceGroup {
	
	/**
	 * Set a description of the service group
	 * 
	 * @param description the description text
	 */
	void setDescription(String description);
	
	/**
	 * Get the description for the service group
	 */
	String getDescription();
	
	/**
	 * Get the service group name
	 */
	String getName();
	
	/**
	 * Add a service to the group
	 */
	void addService(String serviceName, boolean reliable, EServiceUsage usage);
	
	/**
	 * Remove a service from the group
	 */
	void removeService(String serviceName);
	
	/**
	 * List all services added to the group
	 */
	List<String> listServiceNames();
	
	/**
	 * Add an event type to the source of the service group
	 */
	void addEventType(QName eventType);
	
	/**
	 * Remove an event type from the service group
	 */
	void removeEventType(QName eventType);
	
	/**
	 * List all event types added to the group
	 */
	List<QName> listEventTypes();
	
	/**
	 * List all services associated with this group
	 */
	List<ServiceEntry> listServices();
	
	/**
	 * Get the service entry description for a service of this group
	 * @param serviceName name of the service
	 * @return the service entry
	 */
	ServiceEntry getService(String serviceName);
	
}
