package com.zallador.event.routing.basic.configuration;

import com.zallador.event.routing.configuration.ValidationMessage;

import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of this interface defines methods for configuring Event Routing.
 * Service Groups and other configuration objects like run-time configuration, service configurations and
 * Event Type assignments can be programmatically specified.
 */
public interface EventRoutingConfiguration {
	/**
	 * Creates a new Service Group object.
	 *
	 * @param name          name of the Service Group.
	 * @param destination   specifies a destination Service Entry.
	 * @return              new Service Group object.
	 */
	ServiceGroup createServiceGroup(String name, ServiceEntry destination);

	/**
	 * Creates a new Service Entry object.
	 *
	 * @param serviceName   service name.
	 * @param reliable      specifies if service is reliable or not.
	 * @param serviceUsage  type of service usage (source only/ destination only/ source and destination)
	 * @return              new Service Entry object.
	 */
	ServiceEntry createServiceEntry(String serviceName, boolean reliable, ServiceUsage serviceUsage);

	/**
	 * Creates a new in-process Service Entry object.
	 *
	 * @param isReliable    specifies if service is reliable or not.
	 * @return              new in-process Service Entry object.
	 */
	ServiceEntry createInProcessServiceEntry(boolean isReliable);

	/**
	 * Stores in Event Routing persistent storage one or more Service Group objects.
	 *
	 * @param serviceGroups one or more Service Group objects that need to be stored.
	 * @throws EventRoutingConfigurationException
	 */
	Collection<ValidationMessage> storeServiceGroups(ServiceGroup... serviceGroups) throws EventRoutingConfigurationException;

	/**
	 * Deletes one or more Service Group objects stored in Event Routing persistent storage.
	 *
	 * @param serviceGroupNames     one or more names of the Service Group objects that need to be deleted.
	 * @throws EventRoutingConfigurationException
	 */
	Collection<ValidationMessage> deleteServiceGroups(String... serviceGroupNames) throws EventRoutingConfigurationException;

	/**
	 * Retrieves all Service Group objects stored in Event Routing persistent storage.
	 *
	 * @throws EventRoutingConfigurationException
	 * @return list of all stored in Event Routing persistent storage Service Group objects.
	 */
	Collection<ServiceGroup> retrieveServiceGroups() throws EventRoutingConfigurationException;

	/**
	 * Retrieves the specified Service Group object stored in Event Routing persistent storage.
	 *
	 * @param  serviceGroupName     name of the Service Group object that needs to be retrieved.
	 * @throws EventRoutingConfigurationException
	 * @return specified Service Group object stored in Event Routing persistent storage.
	 */
	ServiceGroup retrieveServiceGroup(String serviceGroupName) throws EventRoutingConfigurationException;

	/**
	 * Retrieves the default Service Group stored in Event Routing persistent storage.
	 *
	 * @throws EventRoutingConfigurationException
	 * @return default Service Group stored in Event Routing persistent storage.
	 */
	ServiceGroup retrieveDefaultServiceGroup() throws EventRoutingConfigurationException;

	/**
	 * Stores the specified Event Routing runtime configuration in Event Routing persistent storage.
	 *
	 * @param runtimeConfiguration Event Routing runtime configuration object that needs to be stored.
	 * @throws EventRoutingConfigurationException
	 */
	Collection<ValidationMessage> storeRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration)
            throws EventRoutingConfigurationException;

	/**
	 * Retrieves Event Routing runtime configuration stored in Event Routing persistent storage.
	 *
	 * @throws EventRoutingConfigurationException
	 * @return Event Routing runtime configuration stored in Event Routing persistent storage.
	 */
	RuntimeConfiguration retrieveRuntimeConfiguration() throws EventRoutingConfigurationException;

	/**
	 * Stores the specified external (enterprise) service in Event Routing persistent storage.
	 *
	 * @param service                           Enterprise (external) service that needs to be stored.
	 * @param <T>                               Generic service type.
	 * @throws EventRoutingConfigurationException
	 */
	<T> Collection<ValidationMessage> storeService(T service)
            throws EventRoutingConfigurationException;

	/**
	 * Deletes specified external (enterprise) service in Event Routing persistent storage.
	 *
	 * @param serviceName                       Name of the enterprise (external) service that needs to be deleted.
	 * @throws EventRoutingConfigurationException
	 */
	Collection<ValidationMessage> deleteService(String serviceName)
            throws EventRoutingConfigurationException;

	/**
	 * Retrieves all external (enterprise) services stored in Event Routing persistent storage.
	 *
	 * @throws EventRoutingConfigurationException
	 * @return external (enterprise) services stored in Event Routing persistent storage.
	 */
	Map<String, Object> retrieveServices()
            throws EventRoutingConfigurationException;

	/**
	 * Retrieves all external (enterprise) services stored in Event Routing persistent storage. The
	 * services are filtered according to the specified service type.
	 *
	 * @param  <T>                              generic service type.
	 * @param  enterpriseServiceType            actual service type.
	 * @return list of specified enterprise services (i.e., object type) stored in Event Routing persistent storage.
	 */
	<T> Map<String, T> retrieveServices(Class<T> enterpriseServiceType)
            throws EventRoutingConfigurationException;

	/**
	 * Retrieves the name of the external (enterprise) service stored in Event Routing persistent storage.
	 *
	 * @param  <T>                              generic service type.
	 * @param  enterpriseService                actual specified enterprise service.
	 * @return specified enterprise service name.
	 */
	<T> String getServiceName(T enterpriseService)
            throws EventRoutingConfigurationException;

	/**
	 * Retrieves the Event Type assignments held in Event Routing persistent storage, keyed by the
	 * qualified name of each Event Type. Each value carries the memory and disk capacities for
	 * that Event Type. A capacity flagged as default follows the default capacities of the runtime
	 * configuration instead of its own number.
	 */
	Map<QName, EventTypeAssignment> retrieveEventTypeAssignments() throws EventRoutingConfigurationException;

	/**
	 * Stores the given Event Type assignments, keyed by Event Type qualified name, in Event
	 * Routing persistent storage. Like the other store methods it returns a collection of
	 * validation messages. The declared exception can itself carry a collection of validation
	 * errors, so callers should check both the result and the exception's errors.
	 */
	Collection<ValidationMessage> storeEventTypeAssignments(Map<QName, EventTypeAssignment> eventTypeAssignments)
            throws EventRoutingConfigurationException;
}
