package com.zallador.event.routing.configuration.persistence.api.impl;

import java.util.List;

/**
 * Collection of service group definitions
 */
public interface ServiceGroups {
	
	/**
	 * Add a new service group to the persisted configuration
	 * @param serviceGroup service group description
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	void addServiceGroup(ServiceGroup serviceGroup) throws PersistedConfigurationException;
	
	/**
	 * Get an existing Service Group from the configuration
	 * @param name name of the service group description
	 * @return service group description
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	ServiceGroup getServiceGroup(String name) throws PersistedConfigurationException;

	/**
	 * Remove a service group from the persisted configuration
	 * @param name name of the service group description to be removed
	 * @return true if service group has been previously persisted and has been successfully deleted
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	boolean removeServiceGroup(String name) throws PersistedConfigurationException;
	
	/**
	 * List the names of the service groups registered in the persisted configuration
	 * @return list of service group names
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	List<String> listServiceGroupNames() throws PersistedConfigurationException;

	/**
	 * List the service groups registered in the persisted configuration
	 * @return list of service groups
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	List<ServiceGroup> listServiceGroups() throws PersistedConfigurationException;
}
