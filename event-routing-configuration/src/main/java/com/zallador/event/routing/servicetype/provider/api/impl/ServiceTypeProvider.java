package com.zallador.event.routing.servicetype.provider.api.impl;

import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.configuration.ServiceType;

import java.util.Collection;

/**
 * Service type provider interface; useful to hide differences between OSGi and non-OSGi implementations.
 */
public interface ServiceTypeProvider {

    /**
     * Returns a collection of all available service types.
     * @return a collection of all available service types.
     * @throws EventRoutingConfigurationException if an error occured.
     */
    Collection<ServiceType> getServiceTypes() throws EventRoutingConfigurationException;

    /**
     * Returns a service type object for a service configuration object class.
     * @param serviceConfigurationObjectClass a service configuration object class.
     * @return A service type object or null if the given class is unknown.
     * @throws EventRoutingConfigurationException if an error occured.
     */
    ServiceType getServiceTypeForClass(Class<? extends Object> serviceConfigurationObjectClass) 
            throws EventRoutingConfigurationException;
    
    /**
     * Returns a named service type.
     * @param serviceTypeName a service type name.
     * @return The appropriate service type object or null if it is unknown.
     * @throws EventRoutingConfigurationException if an error occured.
     */
    ServiceType getServiceTypeForName(String serviceTypeName) throws EventRoutingConfigurationException;

    /**
     * Registers a callback that is run on every service type known during registration
     * and on service types added later.
     * @param serviceTypeCallback a callback to register.
     */
    void registerCallback(ServiceTypeCallback serviceTypeCallback);

    /**
     * Interface to implement in order to be notified about service types.
     */
    interface ServiceTypeCallback {
        /**
         * Called once for each service type known when the callback is registered, and again for
         * each type added afterwards. An implementation may do nothing here (the OSGi one does
         * nothing), so callers must not depend on being called back.
         */
        void run(ServiceType st);
    }

}
