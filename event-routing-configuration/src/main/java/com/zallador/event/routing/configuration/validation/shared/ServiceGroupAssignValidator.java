/*
 * Validates the event type assignments of a service group assignment form against the persisted
 * configuration and an event type store. validateExistingServiceGroups loads the service group
 * names and the event type ids once. It then runs four checks on each assignment in turn:
 * duplicate type, existing group, type in the store, and valid capacities. The first failing check
 * logs and throws a RoutingException through throwCVE, so no later assignment is checked. The set
 * used to find duplicates lives only for one call.
 */
package com.zallador.event.routing.configuration.validation.shared;

import com.zallador.eda.store.api.EDAEventTypeID;
import com.zallador.eda.store.api.EDAEventTypeStore;
import com.zallador.eda.store.api.EDAEventTypeStoreException;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class validating the content of service groups and service assignments form.
 *
 *
 */
public class ServiceGroupAssignValidator extends BasicValidator {

    /**
     * Must be set through setEventTypeStore before validateExistingServiceGroups runs, which uses
     * it without a null check.
     */
    private EDAEventTypeStore eventTypeStore;

    public static final String DEFAULT_CAPACITY_STRING = "Default";
    private static final String EMPTY_CAPACITY_STRING = "";

    /**
     * Both of these values are used as if they were valid input Capacities, since they are intended as representation of default values.
     * This array defines the strings that in the configuration API toggle the default capacities.
     */
    public static final String[] DEFAULT_CONFIGURATION_STRINGS_FOR_CONFIGURATION_CAPACITY = Capacity
            .defaultValuesAdapter(DEFAULT_CAPACITY_STRING, EMPTY_CAPACITY_STRING);
  
    /**
     * Unlike the public array, this one includes null, so a capacity left out of the form also
     * counts as default. Matching ignores case, so "default" also matches. Capacity gets no
     * default value here, so check() on such a value returns an empty list without parsing
     * anything.
     */
    private final String[] DEFAULT_CONFIGURATION_STRINGS_FOR_CONFIGURATION_API_CAPACITY = Capacity.defaultValuesAdapter(null, DEFAULT_CAPACITY_STRING, EMPTY_CAPACITY_STRING);

    public EDAEventTypeStore getEventTypeStore() {
        return eventTypeStore;
    }

    public void setEventTypeStore(EDAEventTypeStore eventTypeStore) {
        this.eventTypeStore = eventTypeStore;
    }

    /**
     * Validates the event type assignments of the given service group assignment:
     * no duplicate event types, existing service groups, event types present in the event type store
     * and valid capacities.
     * 
     * @param persistedConfiguration
     * @param sga
     * @throws PersistedConfigurationException
     * @throws EDAEventTypeStoreException
     * @throws RoutingException
     */
    public void validateExistingServiceGroups(PersistedConfiguration persistedConfiguration, JaxbServiceGroupAssignment sga) throws PersistedConfigurationException,
            EDAEventTypeStoreException, RoutingException {
        Set<String> eventTypeSet = new HashSet<String>();

        List<String> serviceGroupNames = persistedConfiguration.getServiceGroups().listServiceGroupNames();

        // Fetched once before the loop, so every assignment is checked against the same id
        // collection.
        Collection<EDAEventTypeID> eventTypeIds = eventTypeStore.listEventTypeIDs(null);

        List<JaxbEventTypeAssignment> typeList = sga.getTypes();

        // A null type list means there is nothing to validate, and an empty list passes the same
        // way.
        if (typeList != null) {
            for (JaxbEventTypeAssignment eta : typeList) {
                checkDuplicateEventType(eta, eventTypeSet);
                checkServiceGroupExists(eta.getServiceGroup(), serviceGroupNames);
                checkEventTypeInEventTypeStore(eta, eventTypeIds);
                checkCapacities(eta);
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ServiceGroupAssignValidator.class);

    private void checkDuplicateEventType(JaxbEventTypeAssignment eta, Set<String> eventTypeSet) throws RoutingException {

        // The key is QName.toString(), for example "{urn:a}Order". The namespace and name
        // therefore compare exactly, with case, unlike the service group check.
        String eventTypeName = new QName(eta.getNamespace(), eta.getName()).toString();
        boolean added = eventTypeSet.add(eventTypeName);

        // Set.add returns false when the key is already present, which marks the second assignment
        // of the same event type.
        if (!added) {
            throwCVE(Messages.getMessage("EDAERBCE0025", eventTypeName), logger);
        }
    }

    /**
     * Matches ignoring case and returns on the first hit. A null group name never matches, so it
     * fails with EDAERBCE0026.
     */
    private void checkServiceGroupExists(String serviceGroupName, List<String> serviceGroupNames) throws RoutingException {
        for (String name : serviceGroupNames) {
            if (name.equalsIgnoreCase(serviceGroupName)){
                return;
            }
        }
        throwCVE(Messages.getMessage("EDAERBCE0026", serviceGroupName), logger);
    }

 
    private void checkCapacities(JaxbEventTypeAssignment eta) throws RoutingException {
        
        // "10K" is not a default value, so check() accepts 10 as a positive number within the
        // limit for K. "0" fails the positive-number check, and "abc" fails when parsed as a
        // number.
        new Capacity(eta.getInMemoryCapacity(), DEFAULT_CONFIGURATION_STRINGS_FOR_CONFIGURATION_API_CAPACITY).check();
        new Capacity(eta.getOnDiskCapacity(), DEFAULT_CONFIGURATION_STRINGS_FOR_CONFIGURATION_API_CAPACITY).check();
    }

    /**
     * Public form for callers that hold a QName. It depends on how EDAEventTypeID defines equality
     * for the contains lookup.
     */
    public static void checkEventTypeInEventTypeStore(QName qname,
            Collection<EDAEventTypeID> eventTypeIds) throws RoutingException {

        EDAEventTypeID eventTypeIdToCheck = new EDAEventTypeID(qname.getNamespaceURI(), qname.getLocalPart());
        if (!eventTypeIds.contains(eventTypeIdToCheck)) {
            String eventTypeName = qname.toString();
            throwCVE(Messages.getMessage("EDAERBCE0024", eventTypeName), logger);
        }
    }

    private static void checkEventTypeInEventTypeStore(JaxbEventTypeAssignment eta, Collection<EDAEventTypeID> eventTypeIds) throws RoutingException {

        EDAEventTypeID eventTypeIdToCheck = new EDAEventTypeID(eta.getNamespace(), eta.getName());
        if (!eventTypeIds.contains(eventTypeIdToCheck)) {
            // The QName is built only for the error text and gives the same "{namespace}name" form
            // as the duplicate check.
            String eventTypeName = new QName(eta.getNamespace(), eta.getName()).toString();
            throwCVE(Messages.getMessage("EDAERBCE0024", eventTypeName), logger);
        }
    }
}
