/*
 * Test service type with fixed answers, used by the UI binding and validator tests. Its property
 * and column lists are public and mutable, so a test can empty them or set them to null before
 * building the binding. The two constructor flags decide whether the type can act as a source and
 * whether it supports reliable delivery, and best effort is always supported. Configuration
 * objects are strings whose service name is their own text, and encrypt returns them unchanged.
 */
package com.zallador.event.routing.configuration;

import com.zallador.event.routing.encryption.NervTextEncryptor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A caller's service type with a host, a port without display name and a secure password; its
 * configuration objects are strings that are their own service names.
 */
public class HostServiceType extends AbstractServiceType {
    private final boolean source;
    private final boolean reliable;
    public List<String> propertyNames = new ArrayList<>(List.of("host", "port", "password"));
    public List<String> columnNames = new ArrayList<>(List.of("host"));

    public HostServiceType(boolean source, boolean reliable) {
        this.source = source;
        this.reliable = reliable;
    }

    @Override
    public List<String> getPropertyNames() {
        return propertyNames;
    }

    @Override
    public List<String> getInstancesViewColumnNames() {
        return columnNames;
    }

    @Override
    public Map<PropertyOption, String> getMetaData(String propertyName) {
        // A new EnumMap is built on each call. Only host and password get entries, so port gets an
        // empty map and ends up with no label and not required. host marks required with "TRUE",
        // and password marks secure with "true".
        Map<PropertyOption, String> metaData = new EnumMap<>(PropertyOption.class);
        // propertyName must not be null, because equals is called on it.
        if (propertyName.equals("host")) {
            metaData.put(PropertyOption.PROPERTY_DISPLAYNAME, "Host");
            metaData.put(PropertyOption.PROPERTY_IS_REQUIRED, "TRUE");
        } else if (propertyName.equals("password")) {
            metaData.put(PropertyOption.PROPERTY_DISPLAYNAME, "Password");
            metaData.put(PropertyOption.PROPERTY_IS_SECURE, "true");
        }
        return metaData;
    }

    @Override
    public String getDisplayName() {
        return "Host Service";
    }

    @Override
    public boolean supportsReliable() {
        return reliable;
    }

    @Override
    public boolean supportsBestEffort() {
        return true;
    }

    @Override
    public boolean isExternallyConfigured() {
        return false;
    }

    @Override
    public boolean canActAsSource() {
        return source;
    }

    @Override
    public String getName() {
        return "Host";
    }

    @Override
    public Class<?> getServiceConfigurationObjectClass() {
        return String.class;
    }

    @Override
    public ConfigurationTypeData getConfigurationTypeData() {
        return null;
    }

    @Override
    public String getServiceName(Object object) {
        // String.valueOf turns a null object into the text "null" instead of throwing.
        return String.valueOf(object);
    }

    @Override
    public String getServiceDescription(Object object) {
        return null;
    }

    @Override
    public Object encrypt(Object serviceConfigurationObject, NervTextEncryptor encryptor) {
        return serviceConfigurationObject;
    }
}
