/*
 * Checks how ConfigurationHelper finds the configuration folder, the event type store and the
 * security file from system properties. Each test starts with none of the six properties set, then
 * sets them one at a time, so each assertion shows which property wins over those set before it.
 * System properties are JVM-wide, so clearProperties removes all six after every test to keep the
 * tests independent of their order.
 */
package com.zallador.event.routing.basic.configuration.helpers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Where ConfigurationHelper finds folders and files: properties, their precedence and file: URLs.
 */
class ConfigurationHelperTest {

    private static final String[] PROPERTIES = { ConfigurationHelper.ER_CONFIG_DIR_OSGI,
            ConfigurationHelper.CONFIGURATION_DIRECTORY, ConfigurationHelper.EVENT_TYPE_STORE_LOCATION,
            ConfigurationHelper.ER_ETS_LOCATION_OLD, ConfigurationHelper.SECURITY_FILE_LOCATION,
            ConfigurationHelper.ER_SEC_FILE_LOCATION_OLD };

    @AfterEach
    void clearProperties() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    @Test
    void configurationDirectoryPrefersTheOsgiAreaAndReadsFileUrls() {
        assertNull(ConfigurationHelper.getConfigurationDirectory());
        System.setProperty(ConfigurationHelper.CONFIGURATION_DIRECTORY, "/er/config");
        assertEquals(new File("/er/config"), ConfigurationHelper.getConfigurationDirectory());
        // A file: URL is turned into a plain path with the space kept. It overrides the plain
        // configuration directory property, which is still set.
        System.setProperty(ConfigurationHelper.ER_CONFIG_DIR_OSGI, "file:/osgi/my area");
        assertEquals(new File("/osgi/my area"), ConfigurationHelper.getConfigurationDirectory());
        // A URL with a scheme other than file gives null instead of falling back to the plain
        // directory property, even though that property is still set.
        System.setProperty(ConfigurationHelper.ER_CONFIG_DIR_OSGI, "filesystem:/osgi");
        assertNull(ConfigurationHelper.getConfigurationDirectory());
    }

    @Test
    void eventTypeStoreLocationFallsBackToDeprecatedPropertyThenOsgiArea() {
        assertNull(ConfigurationHelper.getEventTypeStoreLocation());
        System.setProperty(ConfigurationHelper.ER_CONFIG_DIR_OSGI, "file:/opt/home/profiles/IS/configuration");
        // With only the OSGi area set, the store is derived from it. Going three levels up from
        // /opt/home/profiles/IS/configuration gives /opt/home, and /common/EventTypeStore is
        // appended to its absolute form.
        assertEquals(new File("/opt/home").getAbsolutePath() + "/common/EventTypeStore", ConfigurationHelper.getEventTypeStoreLocation());
        System.setProperty(ConfigurationHelper.ER_ETS_LOCATION_OLD, "/old/store");
        // The deprecated property overrides the derived location, and the current property, set
        // next, overrides both.
        assertEquals("/old/store", ConfigurationHelper.getEventTypeStoreLocation());
        System.setProperty(ConfigurationHelper.EVENT_TYPE_STORE_LOCATION, "/new/store");
        assertEquals("/new/store", ConfigurationHelper.getEventTypeStoreLocation());
    }

    @Test
    void securityFileLocationFallsBackToDeprecatedProperty() {
        assertNull(ConfigurationHelper.getSecurityFileLocation());
        System.setProperty(ConfigurationHelper.ER_SEC_FILE_LOCATION_OLD, "/old/security");
        assertEquals("/old/security", ConfigurationHelper.getSecurityFileLocation());
        // When both security properties are set, the current one wins over the deprecated one.
        System.setProperty(ConfigurationHelper.SECURITY_FILE_LOCATION, "/new/security");
        assertEquals("/new/security", ConfigurationHelper.getSecurityFileLocation());
    }
}
