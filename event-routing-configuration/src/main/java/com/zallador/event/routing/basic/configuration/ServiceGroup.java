package com.zallador.event.routing.basic.configuration;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Service Groups represent central Event Routing configuration abstraction. Their role is to associate Event Types with destination
 * services, that are supposed to consume events of Event Types accordingly.
 *
 * One specific Service Group instance is the default Service Group.
 */
public interface ServiceGroup {
	/**
	 * Retrieves name of Service Group.
	 * 
     * @return Service Group's name.
	 */
	public String getName();

	/**
	 * Retrieves flag indicating that ServiceGroup is a default service group.
	 * 
	 * @return true if ServiceGroup is a default service group.
	 */
	public boolean isDefault();

	/**
	 * Sets description for Service Group.
	 *
	 * @param description		description to be set.
	 */
	public void setDescription(String description) throws EventRoutingConfigurationException;

	/**
	 * Retrieves description.
	 */
	public String getDescription();

	/**
	 * Adds destination Service Entry for ServiceGroup.
	 * 
     * @param serviceEntries		one or more Service Entries to be added.
	 */
	public void addServiceEntry(ServiceEntry... serviceEntries);

	/**
	 * Removes destination Service Entry from ServiceGroup.
	 * 
     * @param serviceEntries		one or more Service Entries to be removed.
	 * @throws EventRoutingConfigurationException
	 */
	public void removeServiceEntries(ServiceEntry... serviceEntries) throws EventRoutingConfigurationException;

	/**
	 * Retrieves services associated to ServiceGroup.
	 * 
     * @return services associated to current ServiceGroup.
	 */
	public Collection<ServiceEntry> getServiceEntries();

	/**
	 * Adds Event Types to be associated with destination service of current ServiceGroup.
	 * 
	 * @param			eventTypes Event Types.
	 * @throws EventRoutingConfigurationException
	 */
	public void addEventType(QName... eventTypes) throws EventRoutingConfigurationException;

	/**
	 * Removes Event Types from destination service of current ServiceGroup.
	 * 
	 * @param			eventTypes Event Types.
	 * @throws EventRoutingConfigurationException
	 */
	public void removeEventType(QName... eventTypes) throws EventRoutingConfigurationException;

	/**
	 * Returns Event Types associated with destination service of current ServiceGroup.
	 * 
	 * @return			Collection of Event Types associated with current ServiceGroup.
	 */
	public Collection<QName> getEventTypes();
}
