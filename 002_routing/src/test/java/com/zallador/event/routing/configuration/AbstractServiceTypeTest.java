package com.zallador.event.routing.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.event.routing.encryption.NervTextEncryptor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Job 13: the UI binding that AbstractServiceType builds from a caller's own service type.
 */
class AbstractServiceTypeTest {

    /** A caller's service type with a host, a port without display name and a secure password. */
    private static class HostServiceType extends AbstractServiceType {
        List<String> propertyNames = new ArrayList<>(List.of("host", "port", "password"));
        List<String> columnNames = new ArrayList<>(List.of("host"));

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
            Map<PropertyOption, String> metaData = new EnumMap<>(PropertyOption.class);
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
            return false;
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
            return false;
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

    @Test
    void uiBindingListsThePropertiesAndColumnsOfTheServiceType() throws Exception {
        String binding = new HostServiceType().getWebUiBinding();

        assertTrue(binding.startsWith("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n<uiBinding>\n  <groupDef name='serviceGroup'>\n"), binding);
        assertTrue(binding.contains("    <property name='serviceGroup-host' value='#{host}' required='true' label='Host' type='TextBox' />\n"), binding);
        assertTrue(binding.contains("    <property name='serviceGroup-port' value='#{port}' required='false' label='' type='TextBox' />\n"), binding);
        assertTrue(binding.contains("    <property name='serviceGroup-password' value='#{password}' required='false' label='Password' type='PasswordTextBox' />\n"), binding);
        assertTrue(binding.contains("      <actionParameter name='CreateService' configurationDataViewName='ServiceView' label='Host Service' />\n"), binding);
        assertTrue(binding.contains("    <column value='#{host}' label='Host' sort='enabled' configurationDataView='enabled' />\n"), binding);
        assertTrue(binding.contains("  <configurationDataView name='ServiceView' columnValue='#{host}' value='*'>\n"), binding);
        assertTrue(binding.endsWith("  </configurationDataView>\n</uiBinding>\n"), binding);
    }

    @Test
    void uiBindingRefusesEmptyLists() {
        HostServiceType noColumns = new HostServiceType();
        noColumns.columnNames.clear();
        assertThrows(RoutingException.class, noColumns::getWebUiBinding);
        HostServiceType noProperties = new HostServiceType();
        noProperties.propertyNames = null;
        assertThrows(RoutingException.class, noProperties::getWebUiBinding);
    }
}
