package com.zallador.event.routing.configuration.persistence.api.impl;

import java.util.List;

import javax.xml.namespace.QName;

public interface PersistedConfiguration {

	/**
	 * Definition of the "Default" Service Group
	 */
	public static final String DEFAULT_SERVICE_GROUP_NAME = "Default";
	/**
	 * Definition of the "In-Process" Service
	 */
	public static final String IP_SERVICE_NAME = "In-Process"; 

	/**
	 * Default directory for JSON service descriptions
	 */
	public static final String DEFAULT_STORAGE_LOCATION = "event/routing/runtime/storage";

	/**
	 * Store the configuration of a service under a unique service name
	 * @param serviceName unique name of the service
	 * @param serviceTypeName the service type id
	 * @param service the actual service description instance
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	void saveService(String serviceName, String serviceTypeName, Object service) throws PersistedConfigurationException;

	/**
	 * Delete configuration of a service
	 * @param serviceName unique name of the service
	 * @return true if delete succeeded
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	boolean deleteService(String serviceName) throws PersistedConfigurationException;

	/**
	 * List the services configured
	 * @return list of host service names
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	List<String> listServiceNames() throws PersistedConfigurationException;
	
	/**
	 * List the services configured for a service group
	 * @param groupName name of the service group
	 * @return list of host service names
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	List<String> listServiceNames(String groupName) throws PersistedConfigurationException;
	
	/**
	 * Get configuration instance for the service name
	 * @param service unique service name
	 * @param serviceClass Java type class of the service instance
	 * @return the service type instance
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	Object getService(String service, Class<?> serviceClass) throws PersistedConfigurationException;
	
	/**
	 * Create an empty service group instance.
	 * @param name name of the service group
	 * @return the created service group instance
	 */
	ServiceGroup createServiceGroup(String name);
	
	/**
	 * Get the registered name of a service type. If no implementation of
	 * this service type name is registered, it must be loaded into the 
	 * configuration access point.
	 * @param serviceName unique name of the service
	 * @return the service type name or null if no implementation is known 
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	String getServiceTypeName(String serviceName) throws PersistedConfigurationException;

	/**
	 * Register for configuration change events
	 * @param listener listener for configuration events
	 * @param eventType type of events to listen for
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	void registerEventTypeChangeListener(QName eventType, EventTypeChangeListener listener) throws PersistedConfigurationException;

	/**
	 * Remove the listener for configuration change events on a specific event type.
	 * This method removes only explicitly registered listeners for the event type.
	 * @param listener listener instance that was registered previously with an event type
	 */
	void unregisterEventTypeChangeListener(EventTypeChangeListener listener);
	
	/**
	 * Remove all listeners for configuration change events on a specific event type.
	 * @param eventType type of events to remove listeners for
	 */
	void unregisterEventTypeChangeListener(QName eventType);

	/**
	 * Register for configuration change events
	 * @param listener listener for configuration events
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	void registerServiceChangeListener(ServiceChangeListener listener) throws PersistedConfigurationException;

	/**
	 * Remove a listener for configuration change events registered previously
	 */
	void unregisterServiceChangeListener(ServiceChangeListener listener);
	
	/**
	 * Convenience method to get the one or null source service for an
	 * event type from the set of service groups
	 */
	ServiceEntry getSourceService(QName eventType) throws PersistedConfigurationException;

	/**
	 * Convenience method to get the one or null source service for an
	 * event type from the set of service groups
	 */
	ServiceEntry getSourceService(String serviceName) throws PersistedConfigurationException;

	/**
	 * Convenience method to get a list of destination services for an
	 * event type from the set of service groups
	 */
	List<ServiceEntry> getDestinationServices(QName eventType) throws PersistedConfigurationException;

	/**
	 * Convenience method to get a list of destination services for an
	 * event type from the set of service groups
	 */
	List<ServiceEntry> getDestinationServices(String serviceName) throws PersistedConfigurationException;

	/**
	 * Get the service groups configuration.
	 * @return the service groups configuration.
	 */
	ServiceGroups getServiceGroups() throws PersistedConfigurationException;
	
	/**
	 * Save the last query/get/modification of the service group configuration
	 */
	void saveServiceGroups() throws PersistedConfigurationException;

	/**
	 * Get the runtime configuration.
	 * @return the runtime configuration.
	 */
	RuntimeConfiguration getRuntimeConfiguration() throws PersistedConfigurationException;
	
	/**
	 * Save the last query/get/modification of the runtime configuration
	 */
	void saveRuntimeConfiguration() throws PersistedConfigurationException;
	
	/**
	 * @return true if a runtime configuration is present in permanent storage
	 */
	boolean isRuntimeConfigurationStored();
	
	/**
	 * Register a listener for changes of the configuration.
	 * 
	 * @param listener listener for configuration events
	 * @throws PersistedConfigurationException when error occurs during operation
	 */
	void registerRuntimeConfigurationListener(RuntimeConfigurationListener listener) throws PersistedConfigurationException;
	
	/**
	 * Remove a listener for configuration change events registered previously.
	 * 
	 * @param listener listener to remove
	 */
	void unregisterRuntimeConfigurationListener(RuntimeConfigurationListener listener) throws PersistedConfigurationException;
	
	/**
	 * @return event type configuration settings access
	 */
	EventTypes getEventTypes() throws PersistedConfigurationException;
	
	/**
	 * Store changes to the event types settings
	 */
	void saveEventTypes() throws PersistedConfigurationException;
	
	/**
	 * @return true if event types settings are present in permanent storage
	 */
	boolean isEventTypesStored();
}
