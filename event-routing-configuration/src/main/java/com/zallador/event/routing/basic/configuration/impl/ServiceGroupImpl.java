/*
 * Keeps a mutable named group of service entries and event type names, and converts it to and from
 * the persisted configuration's group form. The persisted-form constructor copies the event types
 * first and then wraps each persisted service in a ServiceEntryImpl. toPersistedConfig asks a
 * PersistedConfiguration to create a group under the same name, then copies the description, event
 * types and services back, mapping each usage through a lookup table. The two conversions mirror
 * each other, so a group can round-trip through persistence.
 */
package com.zallador.event.routing.basic.configuration.impl;

import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.basic.configuration.ServiceEntry;
import com.zallador.event.routing.basic.configuration.ServiceGroup;
import com.zallador.event.routing.basic.configuration.ServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class ServiceGroupImpl implements ServiceGroup {
    /**
     * Reverse of the usage lookup in ServiceEntryImpl; an entry whose usage is null yields a null
     * persisted usage.
     */
    private final static Map<ServiceUsage, EServiceUsage> MAP_USAGE_TO_PC = new EnumMap<>(ServiceUsage.class);

    static {
        MAP_USAGE_TO_PC.put(ServiceUsage.DESTINATION_ONLY, EServiceUsage.DESTINATION_ONLY);
        MAP_USAGE_TO_PC.put(ServiceUsage.SOURCE_AND_DESTINATION, EServiceUsage.SOURCE_AND_DESTINATION);
        MAP_USAGE_TO_PC.put(ServiceUsage.SOURCE_ONLY, EServiceUsage.SOURCE_ONLY);
    }

    private String name;

    private String description;

    /**
     * Both lists keep insertion order and allow duplicates. The getters hand out these same lists,
     * so changes a caller makes alter the group directly.
     */
    private List<ServiceEntry> serviceEntries = new ArrayList<>();

    private Collection<QName> eventTypes = new ArrayList<>();

    public ServiceGroupImpl(final String name) {
        this.name = name;
    }

    public ServiceGroupImpl(final com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup group) throws EventRoutingConfigurationException {
        name = group.getName();
        description = group.getDescription();
        for (QName typeName : group.listEventTypes()) {
            addEventType(typeName);
        }
        for (com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry se : group.listServices()) {
            ServiceEntry newServiceEntry = new ServiceEntryImpl(se);
            addServiceEntry(newServiceEntry);
        }
    }

    public ServiceGroupImpl(final String name, final ServiceEntry serviceEntry) {
        this(name);
        addServiceEntry(serviceEntry);
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDefault() {
        return PersistedConfiguration.DEFAULT_SERVICE_GROUP_NAME.equals(this.name);
    }

    @Override
    public void setDescription(final String description) throws EventRoutingConfigurationException {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public final void addServiceEntry(final ServiceEntry... serviceEntries) {
        for (ServiceEntry se : serviceEntries) {
            if (se != null) {
                this.serviceEntries.add(se);
            }
        }
    }

    @Override
    public void removeServiceEntries(final ServiceEntry... serviceEntries) throws EventRoutingConfigurationException {
        for (ServiceEntry se : serviceEntries) {
            // Entries match by service name, not identity, and only the first match per argument
            // is removed. The break also ends the loop right after the removal, so the list is not
            // iterated again after being modified, which would throw
            // ConcurrentModificationException.
            for (ServiceEntry existingSE : this.serviceEntries) {
                if (existingSE.getServiceName().equals(se.getServiceName())) {
                    this.serviceEntries.remove(existingSE);
                    break;
                }
            }
        }
    }

    @Override
    public Collection<ServiceEntry> getServiceEntries() {
        return serviceEntries;
    }

    @Override
    public final void addEventType(final QName... eventTypes) throws EventRoutingConfigurationException {
        // Unlike addServiceEntry, this filters out neither nulls nor duplicates.
        for (QName qn : eventTypes) {
            this.eventTypes.add(qn);
        }
    }

    @Override
    public void removeEventType(final QName... eventType) throws EventRoutingConfigurationException {
        for (QName qn : eventType) {
            // Removes one occurrence per argument, found through QName.equals.
            eventTypes.remove(qn);
        }
    }

    @Override
    public Collection<QName> getEventTypes() {
        return eventTypes;
    }

    public com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup toPersistedConfig(final PersistedConfiguration pc) {
        // The description, event types and services are copied onto the group the configuration
        // creates. For example, an entry named A that is reliable with usage SOURCE_ONLY becomes
        // addService(A, true, EServiceUsage.SOURCE_ONLY).
        final com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup pcGroup = pc.createServiceGroup(name);
        pcGroup.setDescription(description);
        for (QName typeName : getEventTypes()) {
            pcGroup.addEventType(typeName);
        }
        for (ServiceEntry se : getServiceEntries()) {
            pcGroup.addService(se.getServiceName(), se.isServiceReliable(), MAP_USAGE_TO_PC.get(se.getServiceUsage()));
        }
        return pcGroup;
    }

}
