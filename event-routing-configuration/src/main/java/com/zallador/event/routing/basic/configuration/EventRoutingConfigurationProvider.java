package com.zallador.event.routing.basic.configuration;

import com.zallador.eda.store.api.EDAEventTypeStore;
import com.zallador.eda.store.api.factory.EventTypeStoreFactory;
import com.zallador.event.routing.basic.configuration.impl.EventRoutingConfigurationImpl;
import com.zallador.event.routing.encryption.NervTextEncryptor;
import com.zallador.event.routing.encryption.NervTextEncryptorFactory;
import com.zallador.event.routing.servicetype.provider.impl.ServiceTypeProviderImpl;

/**
 * Event Routing configuration provider class. On runtime will attempt to load optional system properties and pass their values to
 * Event Routing Configuration class responsible for creation of the Event Routing configuration object.
 */
public class EventRoutingConfigurationProvider
{
    /**
     * These property names repeat the constants in ConfigurationHelper; keep both classes in step
     * when renaming.
     */
    public static final String CONFIGURATION_DIRECTORY = "com.zallador.event.routing.configuration.directory";
    public static final String EVENT_TYPE_STORE_LOCATION = "com.zallador.event.routing.eventtypestore.location";
    public static final String SECURITY_FILE_LOCATION = "com.zallador.event.routing.security.file.location";

    /**
     * Creates a new Event Routing configuration object.
     *
     * @return a new Event Routing configuration object.
     * @throws EventRoutingConfigurationException
     */
    public static EventRoutingConfiguration getEventRoutingConfiguration() throws EventRoutingConfigurationException {
        // Locations are read straight from system properties, so an unset property hands null to
        // the factory. The deprecated property names that ConfigurationHelper falls back to are
        // not consulted here.
        try {
            // retrieve Event Type Store configuration
            EDAEventTypeStore eventTypeStore = EventTypeStoreFactory.createEventTypeStore(System.getProperty(EVENT_TYPE_STORE_LOCATION));

            EventRoutingConfigurationImpl eventRoutingConfiguration = new EventRoutingConfigurationImpl();
            eventRoutingConfiguration.setEventTypeStore(eventTypeStore);

            ServiceTypeProviderImpl serviceTypeProvider = new ServiceTypeProviderImpl();
            // The provider is initialized before it is handed over, so the configuration object
            // only ever receives an initialized instance.
            serviceTypeProvider.init();
            eventRoutingConfiguration.setServiceTypeProvider(serviceTypeProvider);

            NervTextEncryptor textEncryptor = NervTextEncryptorFactory.createTextEncryptor(System.getProperty(SECURITY_FILE_LOCATION));
            eventRoutingConfiguration.setTextEncryptor(textEncryptor);

            return eventRoutingConfiguration;
        } catch (Exception e) {
            // Any failure from store, service type provider or encryptor setup, runtime exceptions
            // included, is wrapped so callers only see the checked configuration exception.
            throw new EventRoutingConfigurationException(e);
        }
    }
}
