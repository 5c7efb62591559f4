/*
 * Holds one service's name, reliability flag and usage as a mutable entry, built either directly
 * from values or from a persisted service entry. The persisted-form constructor converts the
 * persisted usage enum through a fixed lookup table. isInProcess compares the name against the
 * persisted configuration's in-process service name.
 */
package com.zallador.event.routing.basic.configuration.impl;

import com.zallador.event.routing.basic.configuration.ServiceEntry;
import com.zallador.event.routing.basic.configuration.ServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;

import java.util.EnumMap;
import java.util.Map;

public class ServiceEntryImpl implements ServiceEntry {
    private String name;
    private boolean reliable;
    private ServiceUsage usage;
    /**
     * Lookup from persisted usage values to this package's usage values; a persisted usage that is
     * not one of the three keys, or is null, maps to a null usage.
     */
    private final static Map<EServiceUsage, ServiceUsage> MAP_USAGE_FROM_PC = new EnumMap<>(EServiceUsage.class);

    static {
        MAP_USAGE_FROM_PC.put(EServiceUsage.DESTINATION_ONLY, ServiceUsage.DESTINATION_ONLY);
        MAP_USAGE_FROM_PC.put(EServiceUsage.SOURCE_AND_DESTINATION, ServiceUsage.SOURCE_AND_DESTINATION);
        MAP_USAGE_FROM_PC.put(EServiceUsage.SOURCE_ONLY, ServiceUsage.SOURCE_ONLY);
    }

    public ServiceEntryImpl(final String serviceName, final boolean reliable, final ServiceUsage usage) {
        this.name = serviceName;
        this.reliable = reliable;
        this.usage = usage;
    }

    public ServiceEntryImpl(final com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry serviceEntry) {
        name = serviceEntry.getServiceName();
        reliable = serviceEntry.isReliable();
        usage = MAP_USAGE_FROM_PC.get(serviceEntry.getUsage());
    }

    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public boolean isInProcess() {
        // Exact, case-sensitive string match, so a name that differs only by case or whitespace
        // does not count as in process.
        return PersistedConfiguration.IP_SERVICE_NAME.equals(name);
    }

    @Override
    public boolean isServiceReliable() {
        return reliable;
    }

    @Override
    public void setServiceReliable(final boolean reliable) {
        this.reliable = reliable;
    }

    @Override
    public ServiceUsage getServiceUsage() {
        return usage;
    }

    @Override
    public void setServiceUsage(final ServiceUsage usage) {
        this.usage = usage;
    }
}
