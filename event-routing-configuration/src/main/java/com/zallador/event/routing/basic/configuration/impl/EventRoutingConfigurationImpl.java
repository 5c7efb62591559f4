/*
 * Exposes the event routing configuration API over a file-backed persisted configuration. Service
 * groups, the runtime configuration, services and per-event-type capacity assignments follow the
 * same path: they are validated, copied into the persisted in-memory model, then written with the
 * matching save call. The persisted configuration is built in the constructor, while the event
 * type store, text encryptor and service type provider arrive later through bind methods. Each of
 * those three must be bound before any method that dereferences it runs. On retrieval, the default
 * group is filled with every event type the store lists that no other stored group holds.
 */
package com.zallador.event.routing.basic.configuration.impl;

import com.zallador.eda.store.api.EDAEventTypeID;
import com.zallador.eda.store.api.EDAEventTypeStore;
import com.zallador.eda.store.api.EDAEventTypeStoreException;
import com.zallador.event.routing.basic.configuration.EventRoutingConfiguration;
import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.basic.configuration.EventTypeAssignment;
import com.zallador.event.routing.basic.configuration.ServiceEntry;
import com.zallador.event.routing.basic.configuration.ServiceGroup;
import com.zallador.event.routing.basic.configuration.ServiceUsage;
import com.zallador.event.routing.basic.configuration.helpers.impl.ConfigurationHelper;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.configuration.ValidationMessage;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeSettings;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypes;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationFactory;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroups;
import com.zallador.event.routing.configuration.validation.shared.Capacity;
import com.zallador.event.routing.configuration.validation.shared.Messages;
import com.zallador.event.routing.configuration.validation.shared.RuntimeValidator;
import com.zallador.event.routing.configuration.validation.shared.ServiceGroupAssignValidator;
import com.zallador.event.routing.configuration.validation.shared.ServiceGroupValidator;
import com.zallador.event.routing.configuration.validation.shared.ServiceValidator;
import com.zallador.event.routing.configuration.validation.shared.StorageLocation;
import com.zallador.event.routing.encryption.NervTextEncryptor;
import com.zallador.event.routing.servicetype.provider.api.impl.ServiceTypeProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Implements the route configuration API interface EventRoutingConfiguration.
 * Different activities (such as creating a service entry, saving a runtime configuration) in the API require different objects from this 
 * implementation class. These include:
 * 
 *   * class:           com.zallador.event.routing.encryption.NervTextEncryptor
 *   * field:           textEncryptor
 *   * purpose:         Set by the setTextEncryptor() method.
 *                      Set textEncryptor to null in method unsetTextEncryptor()
 *                                   
 *   * interface:       PersistedConfiguration
 *   * field:           persistedConfiguration
 *   * purpose:         Wraps access to the persisted configuration.
 *                      It is created once in the constructor for the directory returned by
 *                      ConfigurationHelper.getConfigurationDirectory().
 *                   
 *   * class:           ServiceTypeProvider 
 *   * field:           serviceTypeProvider
 *   * purpose:         Provides the known service types. Set by the setServiceTypeProvider() method.
 *                      Set serviceTypeProvider to null in the method unsetServiceTypeProvider()
 *                      
 *   * class:           ServiceGroupValidator  
 *   * field:           serviceGroupValidator
 *   * purpose:         Uses the persistedConfiguration to validate ServiceGroups.  
 *                      Created when this object is created.
 *                      
 *   * class:           EDAEventTypeStore 
 *   * field:           eventTypeStore
 *   * purpose:         Set by the setEventTypeStore() method.
 *                      Set eventTypeStore to null in the method unsetEventTypeStore()
 */
public class EventRoutingConfigurationImpl implements EventRoutingConfiguration {
    /**
     * Used only to log exceptions at debug level, with an empty message, just before they are
     * wrapped and rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(EventRoutingConfigurationImpl.class);
    /**
     * Passed as the instance identifier to each service validator call in storeService and
     * deleteService.
     */
    private static final String UNKNOWN_INSTANCE_ID = "";
    /**
     * Passed as the runtime component identifier to the same service validator calls as the
     * instance identifier.
     */
    private static final String UNKNOWN_RUNTIME_COMPONENT_ID = "";
    
    /**
     * A failure to open the configuration directory propagates as PersistedConfigurationException,
     * so no instance exists without a persisted configuration.
     */
    public EventRoutingConfigurationImpl() throws PersistedConfigurationException {
        this.persistedConfiguration = PersistedConfigurationFactory.createFilePersistedConfiguration(ConfigurationHelper.getConfigurationDirectory());
    }
    
    /**
     * Event type store, used to list the known event types.
     */
    private EDAEventTypeStore eventTypeStore;
    
    /**
     * OSGi bind method.
     * @param eventTypeStore         the event type store instance
     */
    public final void setEventTypeStore(final EDAEventTypeStore eventTypeStore) {
        this.eventTypeStore = eventTypeStore;
    }
    
    /**
     * OSGi unbind method
     * @param eventTypeStore         the event type store instance
     */
    public final void unsetEventTypeStore(final EDAEventTypeStore eventTypeStore) {
        // Clears the reference whatever argument is passed; methods that list event types need a
        // store bound again before they are called.
        this.eventTypeStore = null;
    }    
    
    /**
     * Passed to the service type to encrypt a service configuration when storeService is called.
     */
    private NervTextEncryptor textEncryptor;
    
    /**
     * OSGi bind method.
     * @param textEncryptor the text encryptor instance
     */
    public void setTextEncryptor(final NervTextEncryptor textEncryptor) {
        this.textEncryptor = textEncryptor;
    }
    
    /**
     * OSGi unbind method.
     * @param textEncryptor the text encryptor instance
     */
    public void unsetTextEncryptor(final NervTextEncryptor textEncryptor) {
        // Clears the reference whatever argument is passed; storeService then hands null to the
        // service type's encrypt call.
        this.textEncryptor = null;
    }
    
    /**
     * Shared by the store, delete and retrieve methods; each store method edits this in-memory
     * model and then calls the matching save method, so edits reach the file only through those
     * save calls.
     */
    private PersistedConfiguration persistedConfiguration;
    
    /**
     * Name-to-type cache that stays null until getServiceTypeMap first runs.
     */
    private Map<String, ServiceType> serviceTypeMap = null;
    
    public RuntimeConfiguration runtimeConfiguration;
    
    @Override
    public ServiceGroup createServiceGroup(final String name, final ServiceEntry serviceEntry) {
        // Only builds the object; storeServiceGroups is what validates groups and writes them to
        // the file.
        return new ServiceGroupImpl(name, serviceEntry);
    }
    
    @Override
    public ServiceEntry createServiceEntry(final String serviceName, final boolean onlyDeliverReliably, final ServiceUsage serviceUsage) {
        return new ServiceEntryImpl(serviceName, onlyDeliverReliably, serviceUsage);
    }
    
    @Override
    public ServiceEntry createInProcessServiceEntry(final boolean onlyDeliverReliably) {
        // The in-process entry always uses the reserved IP_SERVICE_NAME and is marked as both
        // source and destination, so only the reliability flag varies.
        return createServiceEntry(PersistedConfiguration.IP_SERVICE_NAME, onlyDeliverReliably, ServiceUsage.SOURCE_AND_DESTINATION);
    }
    
    /**
     * Provides the known service types.
     */
    private ServiceTypeProvider serviceTypeProvider;
    
    /**
     * OSGi bind method.
     * @param serviceTypeProvider the service type provider instance
     */
    public void setServiceTypeProvider(final ServiceTypeProvider serviceTypeProvider) {
        this.serviceTypeProvider = serviceTypeProvider;
    }
    
    /**
     * OSGi unbind method.
     * @param serviceTypeProvider the service type provider to unbind
     */
    public void unsetServiceTypeProvider(final ServiceTypeProvider serviceTypeProvider) {
        // Clears the reference whatever argument is passed; any later service method dereferences
        // this field and needs a provider bound again.
        this.serviceTypeProvider = null;
    }
    
    /**
     * Builds the map once from the provider's types, keyed by name, and reuses it for the life of
     * this object. It therefore reflects the provider's types at the first call. A later type with
     * an already used name replaces the earlier entry.
     */
    private Map<String, ServiceType> getServiceTypeMap() throws EventRoutingConfigurationException {
        if (serviceTypeMap == null) {
            serviceTypeMap = new HashMap<>();
            // Requires a bound service type provider at the time of the first call.
            for (ServiceType st : serviceTypeProvider.getServiceTypes()) {
                serviceTypeMap.put(st.getName(), st);
            }
        }
        return serviceTypeMap;
    }
    
     /**
     * Validates service groups.
     */
    private ServiceGroupValidator serviceGroupValidator = new ServiceGroupValidator();

    /**
     * Validates every group and checks names and event types before changing the model. Only then
     * does it add all groups and save once. A duplicate name or event type throws during the first
     * loop, so the model and file are left as they were. Messages returned by the validators are
     * collected and returned, not thrown, so they do not stop the save.
     */
    @Override
    public Collection<ValidationMessage> storeServiceGroups(final ServiceGroup... serviceGroups) throws EventRoutingConfigurationException {
        
        try {
            Collection<ValidationMessage> msg = new ArrayList<>();
            Set<String> nameSet = new HashSet<>();
            // Starts from the event types of stored non-default groups other than the ones being
            // stored. For example, if stored group A holds X and the call stores A with X again, A
            // is excluded and X adds cleanly. If the call stores B with X instead, X is already
            // present and the call throws.
            Set<QName> types = getAssignedEventTypes(serviceGroups);
            
            // Check entries can be added to a service group
            for (ServiceGroup sg : serviceGroups) {
                
                // Validate the service group
                ServiceGroup oldGroup = retrieveServiceGroup(sg.getName());
                // Each group is checked against its stored state when one exists under the same
                // name, and otherwise as new. The messages of all groups are returned together.
                if (oldGroup == null) {
                    msg.addAll(this.serviceGroupValidator.validateNewServiceGroup(sg, persistedConfiguration, getServiceTypeMap()));
                } else {
                    msg.addAll(this.serviceGroupValidator.validateExistingServiceGroup(oldGroup, sg, persistedConfiguration, getServiceTypeMap()));
                }
                
                // Reject duplicate group names and event types assigned more than once
                boolean added = nameSet.add(sg.getName());
                // The first occurrence of a name is accepted; a second one in the same call throws
                // after that group has already been validated.
                if (!added) {
                    String message = Messages.getMessage("EDAERBCE0001", sg.getName());
                    throw new EventRoutingConfigurationException(message);
                }
                // Types from groups earlier in this same call are in the set as well, so two
                // incoming groups naming one type also conflict.
                for (QName t : sg.getEventTypes()) {
                    added = types.add(t);
                    if (!added) {
                        String message = Messages.getMessage("EDAERBCE0025", t.toString());
                        throw new EventRoutingConfigurationException(message);
                    }
                }
            }
            
            // Get persisted service groups
            ServiceGroups pcGroups = persistedConfiguration.getServiceGroups();
            
            // Add service groups to persisted configuration
            for (ServiceGroup sg : serviceGroups) {
                // Groups not produced by createServiceGroup or by the retrieve methods fail here
                // with ClassCastException, which the catch below does not handle, after validation
                // has passed.
                ServiceGroupImpl sgi = (ServiceGroupImpl)sg; // We must know this is our class to continue
                // Each group is converted to its persisted form against this configuration before
                // it is added to the shared model.
                pcGroups.addServiceGroup(sgi.toPersistedConfig(persistedConfiguration));
            }
            
            // Everything set, update data in file
            persistedConfiguration.saveServiceGroups();
            return msg;
        } catch (PersistedConfigurationException | RoutingException e) {
            // Persistence and validation failures are wrapped in the API exception so callers see
            // a single checked type.
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Checks every name before removing any, so a validation failure leaves the model and file
     * unchanged. The returned collection is always empty, and any problem surfaces as an
     * exception.
     */
    @Override
    public Collection<ValidationMessage> deleteServiceGroups(final String... serviceGroupNames) throws EventRoutingConfigurationException {
        
        try {
            // Check we can delete SGs
            for (String sgName : serviceGroupNames) {
                // retrieveServiceGroup returns null for an unknown name and fills a default
                // group's computed event types, so the validator receives either of these.
                ServiceGroup sg = retrieveServiceGroup(sgName);
                this.serviceGroupValidator.validateDeleteServiceGroup(sg, persistedConfiguration, true);
            }
            
            // Delete the groups
            ServiceGroups serviceGroups = persistedConfiguration.getServiceGroups();
            for (String sgName : serviceGroupNames) {
                serviceGroups.removeServiceGroup(sgName);
            }
            
            // Everything set, update data in file
            persistedConfiguration.saveServiceGroups();
            return Collections.emptyList();
        } catch (PersistedConfigurationException | RoutingException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Reads every stored group, then completes the default group with each store event type not
     * held by another non-default group. All other groups keep only their stored types.
     */
    @Override
    public Collection<ServiceGroup> retrieveServiceGroups() throws EventRoutingConfigurationException {
        
        Collection<ServiceGroup> result = retrieveServiceGroupsInternal();
        
        // Set event types for default
        for (ServiceGroup sg : result) {
            if (sg.isDefault()) {
                getEventTypesForDefaultGroup(sg);
            }
        }
        
        return result;
    }
    
    /**
     * Converts each persisted group without touching the event type store. getAssignedEventTypes
     * depends on this, because calling retrieveServiceGroups there would re-enter
     * getEventTypesForDefaultGroup without end.
     */
    private Collection<ServiceGroup> retrieveServiceGroupsInternal() throws EventRoutingConfigurationException {
        try {
            ServiceGroups pcGroups = persistedConfiguration.getServiceGroups();
            Collection<ServiceGroup> result = new ArrayList<>();
            for (com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup sg : pcGroups.listServiceGroups()) {
                result.add(new ServiceGroupImpl(sg));
            }
            
            return result;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
    
    /**
     * Returns null for an unknown name rather than throwing; storeServiceGroups relies on this to
     * tell new groups from existing ones.
     */
    @Override
    public ServiceGroup retrieveServiceGroup(final String name) throws EventRoutingConfigurationException {
        try {
            ServiceGroups serviceGroups = persistedConfiguration.getServiceGroups();
            com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup group = serviceGroups.getServiceGroup(name);
            if (group == null) {
                return null;
            } else {                
                ServiceGroupImpl result = new ServiceGroupImpl(group);
                if (result.isDefault()) {
                    getEventTypesForDefaultGroup(result); // Do this explicitly for the default group member event type assignments.
                }
                return result;
            }
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
            
    /**
     * Looks the group up under the reserved default name and always fills its event types, with no
     * isDefault check as in retrieveServiceGroup.
     */
    @Override
    public ServiceGroup retrieveDefaultServiceGroup() throws EventRoutingConfigurationException {
        try {
            ServiceGroups serviceGroups = persistedConfiguration.getServiceGroups();
            com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup defaultGroup = serviceGroups.getServiceGroup(PersistedConfiguration.DEFAULT_SERVICE_GROUP_NAME);
            ServiceGroupImpl result = new ServiceGroupImpl(defaultGroup);
            getEventTypesForDefaultGroup(result); // Do this explicitly for the default group member event type assignments.
            return result;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }       
        
    /**
     * Adds to the given group each store event type that no stored non-default group holds. For
     * example, if the store lists X, Y and Z and stored group A holds Y, the group gains X and Z.
     * The empty array excludes no stored group, and a bound event type store is needed.
     */
    private void getEventTypesForDefaultGroup(final ServiceGroup group) throws EventRoutingConfigurationException {
        try {
            // Get event types assigned to user defined service groups
            Set<QName> types = getAssignedEventTypes(new ServiceGroupImpl[0]);
            
            // Add event types to Default group that have not been added to user defined service groups
            for (EDAEventTypeID eventType : this.eventTypeStore.listEventTypeIDs(null)) {
                String namespace = eventType.getNamespace();
                String localName = eventType.getName();
                // Store identifiers become QNames so they compare by namespace and local name with
                // the types held by groups.
                QName eventTypeQName = new QName(namespace, localName);
                if (!types.contains(eventTypeQName)) {
                    group.addEventType(eventTypeQName);
                }
            }
        } catch (EDAEventTypeStoreException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
    
    /**
     * Collects the event types of stored non-default groups whose names are not among the given
     * groups, so a group being replaced does not conflict with its own stored state. The result is
     * a fresh mutable set that storeServiceGroups keeps adding to.
     */
    private Set<QName> getAssignedEventTypes(final ServiceGroup[] serviceGroups) throws EventRoutingConfigurationException {
        Set<String> exceptNames = new HashSet<>();
        for (ServiceGroup sg : serviceGroups) {
            exceptNames.add(sg.getName());
        }
        
        Set<QName> typeSet = new HashSet<>();
        for (ServiceGroup sg : retrieveServiceGroupsInternal()) {
            if (!sg.isDefault() && !exceptNames.contains(sg.getName())) {
                typeSet.addAll(sg.getEventTypes());
            }
        }
        return typeSet;
    }

    
    /**
     * A null argument is a no-op that returns an empty collection. Otherwise the storage location
     * and both default capacities are validated, copied into the persisted runtime configuration
     * and saved. Messages from the validator are returned and do not block the save; only a thrown
     * exception does.
     */
    @Override
    public Collection<ValidationMessage> storeRuntimeConfiguration(final com.zallador.event.routing.basic.configuration.RuntimeConfiguration runtimeConfiguration)
    throws EventRoutingConfigurationException
    {
        Collection<ValidationMessage> messages = Collections.emptyList();
        
        if (runtimeConfiguration == null) { 
            return messages;
        }
        
        try {
            // Validate
            RuntimeValidator runtimeValidator = new RuntimeValidator();
            Path storageLocation = runtimeConfiguration.getStorageLocation();
            // The cast passes a null array rather than an array holding one null element, so the
            // varargs call is unambiguous.
            StorageLocation newStorageLocation = new StorageLocation(storageLocation, (Object[])null);
            messages = runtimeValidator.checkRuntimeConfigurationData(newStorageLocation, new Capacity(runtimeConfiguration.getDefaultInMemoryCapacity()), new Capacity(runtimeConfiguration.getDefaultOnDiskCapacity()));
            
            // Set values in persisted configuration
            RuntimeConfiguration persistedRuntimeConfiguration = persistedConfiguration.getRuntimeConfiguration();
            persistedRuntimeConfiguration.setStorageLocationPath(storageLocation);
            // Capacities are persisted as decimal strings, so 1048576 becomes "1048576", and the
            // retrieve methods read them back as long values.
            persistedRuntimeConfiguration.setDefaultInMemoryCapacity(String.valueOf(runtimeConfiguration.getDefaultInMemoryCapacity()));
            persistedRuntimeConfiguration.setDefaultOnDiskCapacity(String.valueOf(runtimeConfiguration.getDefaultOnDiskCapacity()));
            
            // Everything set, update data in file
            persistedConfiguration.saveRuntimeConfiguration();
            return messages;
        } catch (PersistedConfigurationException | RoutingException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
    
    /**
     * Throws when no runtime configuration has been stored, rather than returning built-in
     * defaults.
     */
    @Override
    public com.zallador.event.routing.basic.configuration.RuntimeConfiguration retrieveRuntimeConfiguration()
    throws EventRoutingConfigurationException
    {
        // Get persisted configuration
        if (!persistedConfiguration.isRuntimeConfigurationStored()) {
            throw new EventRoutingConfigurationException(Messages.getMessage("EDAERBCE0023"));
        }
        
        RuntimeConfiguration runtimeConfiguration = null;
        try {
            runtimeConfiguration = persistedConfiguration.getRuntimeConfiguration();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
        
        // Transpose to API format
        com.zallador.event.routing.basic.configuration.RuntimeConfiguration apiRuntimeConfiguration = new RuntimeConfigurationImpl();      
        
        // A stored null path maps to the default-location flag. For example, a saved path of
        // /data/queue is set as is, and the flag stays false.
        if (runtimeConfiguration.getStorageLocationPath() == null) {
            apiRuntimeConfiguration.setDefaultStorageLocation();
        } else {
            apiRuntimeConfiguration.setStorageLocation(runtimeConfiguration.getStorageLocationPath());
        }
        apiRuntimeConfiguration.setDefaultInMemoryCapacity(runtimeConfiguration.getDefaultInMemoryCapacityAsLong());
        apiRuntimeConfiguration.setDefaultOnDiskCapacity(runtimeConfiguration.getDefaultOnDiskCapacityAsLong());
     
        return apiRuntimeConfiguration;
    }
    
    /**
     * Validation chain for services.
     */
    private ServiceValidator serviceValidator = new ServiceValidator();
    
    /**
     * Finds the service type for the object's class and validates the object as new or existing,
     * depending on whether its name is stored under any type. It then encrypts the object with the
     * bound encryptor and saves it under its name and type name. The returned collection is always
     * empty because the validators' results are not collected.
     */
    @Override
    public <T> Collection<ValidationMessage> storeService(T service)
        throws EventRoutingConfigurationException
    {
        Collection<ValidationMessage> messages = Collections.emptyList();
        
        // The service type is looked up by the exact class of the service object.
        ServiceType serviceType = this.serviceTypeProvider.getServiceTypeForClass(service.getClass());
        if (serviceType == null) {
            throw new EventRoutingConfigurationException(Messages.getMessage("EDAERBCE0027", service.getClass()));
        }
        
        try {
            // Validate.
            String serviceName = serviceType.getServiceName(service);
            // The name list spans every type, so a name already used by another type is sent to
            // the existing-entry branch and rejected there.
            List<String> serviceNames = persistedConfiguration.listServiceNames();
            if (!serviceNames.contains(serviceName)) {
                // New entry
                serviceValidator.validateNewService(service, persistedConfiguration, serviceType, UNKNOWN_RUNTIME_COMPONENT_ID, UNKNOWN_INSTANCE_ID);
            } else {
                // Existing entry
                if (!persistedConfiguration.listServiceNames(serviceType.getName()).contains(serviceName)) {
                    // A name already in use must belong to a stored service of this type.
                    throw new EventRoutingConfigurationException(Messages.getMessage("EDAERBCE0031", serviceName, serviceType.getName()));
                }
                // The stored version is read as the type's configuration class so the validator
                // can compare the old object with the new one.
                Object oldService = persistedConfiguration.getService(serviceName, serviceType.getServiceConfigurationObjectClass());
                serviceValidator.validateExistingService(oldService, service, serviceType, UNKNOWN_RUNTIME_COMPONENT_ID, UNKNOWN_INSTANCE_ID);
            }            
            
            // Everything OK, save.
            String serviceTypeName = serviceType.getName();
            // Encryption runs after validation, so the validators see unencrypted values. The cast
            // to T is unchecked because of erasure, so no type check happens here.
            service = (T) serviceType.encrypt(service, this.textEncryptor);
            persistedConfiguration.saveService(serviceName, serviceTypeName, service);
            
            return messages;
            
        } catch (PersistedConfigurationException | RoutingException e) {
            // The cause is logged at debug level and then wrapped, so callers receive only the API
            // exception type.
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
    }
    
    /**
     * Finds the name among all services of all known types; an unknown name returns an empty
     * collection without error. Otherwise the deletion is validated against the type matched to
     * the stored object's class and then removed from the persisted configuration. The result is
     * always empty.
     */
    @Override
    public Collection<ValidationMessage> deleteService(String serviceName) throws EventRoutingConfigurationException {                        
        Collection<ValidationMessage> messages = Collections.emptyList();
        
        // Loads every service of every type to find one name, so the cost grows with the number of
        // stored services.
        Map<String, Object> services = retrieveServices();
        Object service = services.get(serviceName);
        if (service != null) { // service not there, fine
            ServiceType serviceType = this.serviceTypeProvider.getServiceTypeForClass(service.getClass());
            if (serviceType == null) {
                throw new EventRoutingConfigurationException(Messages.getMessage("EDAERBCE0027", service.getClass()));
            }
            
            try {                
                this.serviceValidator.validateServiceDeletion(service, this.persistedConfiguration, serviceType, UNKNOWN_RUNTIME_COMPONENT_ID, UNKNOWN_INSTANCE_ID);
                this.persistedConfiguration.deleteService(serviceName);
            } catch (PersistedConfigurationException | RoutingException e) {
                log.debug("", e);
                throw new EventRoutingConfigurationException(e);
            }
        }
        return messages;     
    }
        
    /**
     * Merges the per-type maps with putAll. Names saved through storeService are unique across
     * types, because a name already stored under another type is rejected there.
     */
    @Override
    public Map<String, Object> retrieveServices()
    throws EventRoutingConfigurationException {
        final Map<String, Object> services = new HashMap<>();
        
        for (final ServiceType st : this.serviceTypeProvider.getServiceTypes()) {
            Map<String, ?> retrievedClassServices = retrieveServices(st.getServiceConfigurationObjectClass());
            services.putAll(retrievedClassServices);
        }
        
        return services;
    }  
    
    /**
     * Lists the stored names for the class's type and reads each one as that class. It throws if
     * the class has no type and returns an empty map when none of that type are stored.
     */
    @Override
    public <T> Map<String, T> retrieveServices(final Class<T> clazz)
    throws EventRoutingConfigurationException
    {
        final Map<String, T> services = new HashMap<>();

        final ServiceType serviceType = this.serviceTypeProvider.getServiceTypeForClass(clazz);
        if (serviceType == null) {
            throw new EventRoutingConfigurationException(Messages.getMessage("EDAERBCE0027", clazz));
        }
        
        try {            
            List<String> serviceNames = persistedConfiguration.listServiceNames(serviceType.getName());
            for (final String serviceName : serviceNames) {
                // The cast to T is unchecked because of erasure; the object's class comes from
                // getService reading with clazz.
                T service = (T) persistedConfiguration.getService(serviceName, clazz);
                services.put(serviceName, service);
            }            
        } catch (PersistedConfigurationException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
        
        return services;
    } 
    
    /**
     * The name is derived by the service type from the object itself, not read from the persisted
     * configuration, so an unsaved object also has a name.
     */
    @Override
    public <T> String getServiceName(T service)
        throws EventRoutingConfigurationException {
        ServiceType serviceType = this.serviceTypeProvider.getServiceTypeForClass(service.getClass());
        if (serviceType == null) {
            throw new EventRoutingConfigurationException(Messages.getMessage("EDAERBCE0027", service.getClass()));
        }
        
        return serviceType.getServiceName(service);
    }
    
        
    /**
     * Holds an in-memory and an on-disk capacity, each paired with a flag saying whether the
     * runtime default applies; both flags start true. Setting a value clears its flag, while
     * setting the default keeps the last value. retrieveEventTypeAssignments uses this to store
     * the current default number and then mark it as default.
     */
    public static class EventTypeAssignmentImpl implements EventTypeAssignment {
        private boolean onDiskCapacityDefault = true;
        private long onDiskCapacity;
        
        private boolean inMemoryCapacityDefault = true;
        private long inMemoryCapacity;
      
        @Override
        public void setOnDiskCapacityDefault() {
            // Leaves onDiskCapacity untouched, so readers must check the flag before treating the
            // number as an explicit setting.
            onDiskCapacityDefault = true;
        }

        @Override
        public void setOnDiskCapacity(long onDiskCapacity) {
            // Always clears the flag, so call order decides the result: value then default marks
            // it default, and default then value marks it explicit.
            this.onDiskCapacity = onDiskCapacity;
            onDiskCapacityDefault = false;
        }

        @Override
        public void setInMemoryCapacityDefault() {
            inMemoryCapacityDefault = true;
        }

        @Override
        public void setInMemoryCapacity(long inMemoryCapacity) {
            // Same rule as the on-disk setter: the value is kept and the in-memory default flag is
            // cleared.
            this.inMemoryCapacity = inMemoryCapacity;
            inMemoryCapacityDefault = false;
        }     
        
        @Override
        public boolean isOnDiskCapacityDefault() {
            return onDiskCapacityDefault;
        }

        @Override
        public boolean isInMemoryCapacityDefault() {
            return inMemoryCapacityDefault;
        }
        
        @Override
        public long getOnDiskCapacity() {
            return onDiskCapacity;
        }
        
        @Override
        public long getInMemoryCapacity() {
            return inMemoryCapacity;
        }
    }
    
    /**
     * Throws if no event type settings are stored. Every store event type first gets the runtime
     * defaults with both flags set. Each persisted setting then replaces its entry, and persisted
     * types the store does not list are included as well.
     */
    @Override
    public Map<QName, EventTypeAssignment> retrieveEventTypeAssignments()
    throws EventRoutingConfigurationException {
        Map<QName, EventTypeAssignment> eventTypeAssignments = new HashMap<>();
       
        if (!this.persistedConfiguration.isEventTypesStored()) {
            throw new EventRoutingConfigurationException(Messages.getMessage("EDAERBCE0035"));
        }
        
        EventTypes pcEventTypes;
        RuntimeConfiguration runtimeConfiguration;
        try {
            pcEventTypes = this.persistedConfiguration.getEventTypes();
            runtimeConfiguration = this.persistedConfiguration.getRuntimeConfiguration();
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
                
        // Set defaults
        try {
            // Each event type the store lists gets its own assignment object, so a change made
            // through one of them does not reach the others.
            for (EDAEventTypeID id : eventTypeStore.listEventTypeIDs(null)) {
                // Get initial capacities
                EventTypeAssignment assignment = new EventTypeAssignmentImpl();
                // For example, with runtime defaults of 1000 in memory and 5000 on disk, every
                // store type reports 1000 and 5000, both flagged as default.
                assignment.setInMemoryCapacity(runtimeConfiguration.getDefaultInMemoryCapacityAsLong());
                assignment.setInMemoryCapacityDefault();
                assignment.setOnDiskCapacity(runtimeConfiguration.getDefaultOnDiskCapacityAsLong());
                assignment.setOnDiskCapacityDefault();
                eventTypeAssignments.put(new QName(id.getNamespace(), id.getName()), assignment);
            }
        } catch (EDAEventTypeStoreException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
        
        // Overwrite with assigned.
        for (QName qname : pcEventTypes.getEventTypes()) {            
            EventTypeSettings settings = pcEventTypes.getEventTypeSettings(qname);            
            EventTypeAssignmentImpl eta = new EventTypeAssignmentImpl();
            // A null setting means the capacity was stored as default, so the current runtime
            // default is reported with the flag set. For example, settings of 200 in memory and
            // none on disk, with defaults 1000 and 5000, give 200 explicit and 5000 default.
            if (settings.getInMemoryCapacity() == null) {
                eta.setInMemoryCapacity(runtimeConfiguration.getDefaultInMemoryCapacityAsLong());
                eta.setInMemoryCapacityDefault();
            }
            else {
                eta.setInMemoryCapacity(settings.getInMemoryCapacityAsLong());
            }
            
            if (settings.getOnDiskCapacity() == null) {
                eta.setOnDiskCapacity(runtimeConfiguration.getDefaultOnDiskCapacityAsLong());
                eta.setOnDiskCapacityDefault();
            }
            else {
                eta.setOnDiskCapacity(settings.getOnDiskCapacityAsLong());
            }
            
            eventTypeAssignments.put(qname, eta);  
        }

        return eventTypeAssignments;
    }
    
    
    /**
     * Validates every entry before changing the model: both capacities go through Capacity with
     * their default flags, and each type is checked against the store's list. Capacity messages
     * are returned rather than thrown, so they do not block the save. The store membership check
     * adds nothing to the returned messages.
     */
    @Override
    public Collection<ValidationMessage> storeEventTypeAssignments(final Map<QName, EventTypeAssignment> assignments)
    throws EventRoutingConfigurationException {
        
        Collection<ValidationMessage> validationMessages = new ArrayList<>();
        
        EventTypes pcEventTypes;
        try {
            // Validate the assignments
            Collection<EDAEventTypeID> eventTypeList = this.eventTypeStore.listEventTypeIDs(null);
            for (Map.Entry<QName, EventTypeAssignment> entry : assignments.entrySet()) {
                
                // Check the values of the assignment object
                EventTypeAssignment currentValue = entry.getValue();
                validationMessages.addAll(new Capacity(currentValue.getInMemoryCapacity(), currentValue.isInMemoryCapacityDefault()).check());
                validationMessages.addAll(new Capacity(currentValue.getOnDiskCapacity(), currentValue.isOnDiskCapacityDefault()).check());
                
                // If this event type is not in the event type store, report an error
                ServiceGroupAssignValidator.checkEventTypeInEventTypeStore(entry.getKey(), eventTypeList);
            }
            
            // Read inside the same try block, so a read failure is reported before any entry is
            // changed.
            pcEventTypes = persistedConfiguration.getEventTypes();
        } catch (PersistedConfigurationException | RoutingException | EDAEventTypeStoreException e) {
            log.debug("", e);
            throw new EventRoutingConfigurationException(e);
        }
        
        // Set data
        for (Map.Entry<QName, EventTypeAssignment> entry : assignments.entrySet()) {
            
            // Set data (minus validation)
            EventTypeAssignment currentValue = entry.getValue();
            // With both capacities at default the stored settings are removed, and retrieval then
            // reports the runtime defaults for that type.
            if (currentValue.isInMemoryCapacityDefault() && currentValue.isOnDiskCapacityDefault()) {  // Nothing to assign.
                pcEventTypes.removeEventTypeSettings(entry.getKey());
                continue;
            }

            EventTypeSettings settings = pcEventTypes.createEventTypeSettings();     
            // A defaulted capacity is stored as null, which retrieveEventTypeAssignments reads
            // back as default. For example, an explicit in-memory 300 with a default on-disk value
            // stores "300" and null.
            settings.setInMemoryCapacity(currentValue.isInMemoryCapacityDefault() ? null : String.valueOf(currentValue.getInMemoryCapacity()));
            settings.setOnDiskCapacity(currentValue.isOnDiskCapacityDefault() ? null : String.valueOf(currentValue.getOnDiskCapacity()));
            // Only types present in the passed map change; settings for every other stored type
            // are left as they were.
            pcEventTypes.addEventTypeSettings(entry.getKey(), settings);
        }
        
        // Everything set, update data in file
        try {
            // A single save writes all changes, so a failure here loses every edit made by this
            // call.
            persistedConfiguration.saveEventTypes();
            return validationMessages;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
    
    
    /**
     * A plain value holder filled by retrieveRuntimeConfiguration. isDefaultStorageLocation starts
     * false and is set only by setDefaultStorageLocation; setStorageLocation never clears it.
     */
    static class RuntimeConfigurationImpl implements com.zallador.event.routing.basic.configuration.RuntimeConfiguration {
        private Path storageLocation;
        private boolean isDefaultStorageLocation;
        
        private long defaultInMemoryCapacity;
        private long defaultOnDiskCapacity;
       
        @Override
        public void setStorageLocation(Path storageLocation) {
            this.storageLocation = storageLocation;
        }
        
        @Override
        public void setDefaultStorageLocation() {
            // Clears the path, so getStorageLocation returns null whenever the default location is
            // in use.
            this.storageLocation = null;
            this.isDefaultStorageLocation = true;
        }
        
        @Override
        public void setDefaultInMemoryCapacity(long inMemoryCapacity) {
            this.defaultInMemoryCapacity = inMemoryCapacity;
        }
        
        @Override
        public void setDefaultOnDiskCapacity(long onDiskCapacity) {
            this.defaultOnDiskCapacity = onDiskCapacity;
        }
        
        @Override
        public boolean isDefaultStorageLocation() {
            return isDefaultStorageLocation;
        }

        @Override
        public Path getStorageLocation() {
            return storageLocation;
        }

        @Override
        public long getDefaultOnDiskCapacity() {
            return defaultOnDiskCapacity;
        }

        @Override
        public long getDefaultInMemoryCapacity() {
            return defaultInMemoryCapacity;
        }  
    }
}
