package com.zallador.event.routing.basic.configuration;

/**
 * A basic interface for configuration entries that define a reference to existing (external) service.
 */
public interface ServiceEntry {
	/**
	 * Retrieves service name.
	 * 
     * @return service name.
	 */
	String getServiceName();

	/**
	 * Retrieves flag indicating that referenced service is an in-process service.
	 * 
	 * @return true if referenced service is an in-process service.
	 */
	boolean isInProcess();

	/**
	 * Retrieves flag indicating that referenced service is set to be as a reliable or unreliable usage.
	 * 
	 * @return true if referenced service should be used in reliable mode.
	 */
	boolean isServiceReliable();

	/**
	 * Sets flag indicating that referenced service is to be used in reliable mode.
	 * 
	 * @param serviceReliable true if referenced service should be in reliable mode.
	 */
	void setServiceReliable(boolean serviceReliable);

	/**
	 * Retrieves usage of referenced service.
	 * 
	 * @return usage of referenced service.
	 */
	ServiceUsage getServiceUsage();

	/**
	 * Sets usage of referenced service.
	 * 
     * @param serviceUsage usage to be set.
	 */
	void setServiceUsage(ServiceUsage serviceUsage);
}
