package com.zallador.event.routing.configuration.persistence.api.impl;

/**
 * Describes an entry in the persisted configuration that is a service 
 * Its usage is listed as a source or destination or both
 */
public interface ServiceEntry {

	/**
	 * @param serviceName the serviceName to set
	 */
	void setServiceName(String serviceName);
	
	/**
	 * Get the service name
	 * @return the unique service name
	 */
	String getServiceName();

	/**
	 * Set this service's usage
	 * @param usage the usage of the service
	 */
	void setUsage(EServiceUsage usage);
	
	/**
	 * Get the usage of this service
	 * @return is the service a source, destination or both in the service group
	 */
	EServiceUsage getUsage();
	
	/**
	 * Set if the events handled by this service should be treated reliable
	 * @param value true for reliable delivery
	 */
	void setReliable(boolean value);
	
	/**
	 * Return if the events handled by this service should be treated reliable
	 * @return true for reliable delivery
	 */
	boolean isReliable();

}
