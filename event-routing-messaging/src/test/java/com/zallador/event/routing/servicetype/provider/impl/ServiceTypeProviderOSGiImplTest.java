/*
 * Starts an embedded Felix framework with its storage in a temporary folder, registers one service
 * type under the ServiceType interface, and checks what ServiceTypeProviderOSGiImpl finds in it.
 * The provider must be able to list the type and find it by name and by its settings class, and it
 * returns null for a class no type handles. The framework is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.zallador.event.routing.servicetype.provider.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.configuration.messagingsettings.MessagingSettings;
import com.zallador.event.routing.service.configuration.um.UniversalMessagingServiceType;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;

/**
 * Service types registered as OSGi services, found in an embedded Felix framework.
 */
class ServiceTypeProviderOSGiImplTest {

    @TempDir
    Path storage;

    @Test
    void findsServiceTypesRegisteredInTheFramework() throws Exception {
        Map<String, Object> frameworkConfiguration = new HashMap<>();
        frameworkConfiguration.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        // Storage is cleaned on first init, so no bundles from an earlier run are loaded.
        frameworkConfiguration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The system bundle exports the configuration package from the class path, so the
        // framework can resolve the ServiceType interface it is registered under.
        frameworkConfiguration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.zallador.event.routing.configuration");
        Felix framework = new Felix(frameworkConfiguration);
        framework.start();
        try {
            UniversalMessagingServiceType serviceType = new UniversalMessagingServiceType();
            framework.getBundleContext().registerService(ServiceType.class, serviceType, null);
            ServiceTypeProviderOSGiImpl provider = new ServiceTypeProviderOSGiImpl();
            // The provider looks types up through this bundle context, so it must be set before
            // any lookup.
            provider.setBundleContext(framework.getBundleContext());

            assertEquals(List.of(serviceType), List.copyOf(provider.getServiceTypes()));
            assertSame(serviceType, provider.getServiceTypeForName("UniversalMessaging"));
            assertSame(serviceType, provider.getServiceTypeForClass(MessagingSettings.class));
            assertNull(provider.getServiceTypeForClass(String.class));
        } finally {
            framework.stop();
            // Waits up to 10 seconds for the stop to finish, so the framework releases its storage
            // before the temporary folder is removed.
            framework.waitForStop(10000);
        }
    }
}
