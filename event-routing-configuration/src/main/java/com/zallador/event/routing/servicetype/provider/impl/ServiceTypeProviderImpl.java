/*
 * Loads service types from Spring XML resources on the classpath into a map keyed by type name,
 * then answers lookups by name or by configuration-object class from that map. init() must run
 * first, or lookups see only types added through addServiceType. addServiceType and
 * removeServiceType change the map at runtime, and every access synchronizes on the map itself. A
 * registered callback is replayed over the types already present and is then called for each type
 * added later.
 */
package com.zallador.event.routing.servicetype.provider.impl;

import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.basic.configuration.helpers.impl.ConfigurationHelper;
import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.encryption.NervTextEncryptor;
import com.zallador.event.routing.encryption.NervTextEncryptorFactory;
import com.zallador.event.routing.servicetype.provider.api.impl.ServiceTypeProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Default, non-OSGi implementation of {@link ServiceTypeProvider}.
 */
public class ServiceTypeProviderImpl implements ServiceTypeProvider {

    private static final String RESOURCE_PATH_NONOSGI_SPRING_XML = "META-INF/configuration/service-type-nonosgi.xml";
    private static final String RESOURCE_PATH_OSGI_SPRING_XML = "OSGI-INF/blueprint/service-type-common.xml";
    private static final String[] RESOURCE_PATHS = { 
        RESOURCE_PATH_NONOSGI_SPRING_XML,
        RESOURCE_PATH_OSGI_SPRING_XML 
    };

    private final static Logger log = LoggerFactory.getLogger(ServiceTypeProviderImpl.class);

    /**
     * Keyed by ServiceType.getName(), so a later put with the same name replaces the earlier
     * entry. The map also serves as the lock object for every method.
     */
    private Map<String, ServiceType> serviceTypes = new HashMap<String, ServiceType>();
    /**
     * Holds one callback only; a second registerCallback replaces the first.
     */
    private ServiceTypeCallback serviceTypeCallback = null;

    public void init() throws Exception {
        String secFileLocation = ConfigurationHelper.getSecurityFileLocation();
        if(log.isDebugEnabled()) log.debug("security file path: " + secFileLocation);
        // The encryptor is registered as a singleton at 98, before the XML is loaded, so bean
        // definitions in those files can refer to it by that bean name.
        NervTextEncryptor textEncryptor = NervTextEncryptorFactory.createTextEncryptor(secFileLocation);
        // fetch all service types defined inside the Spring XML resources on the classpath
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.getBeanFactory().registerSingleton("nervTextEncryptor", textEncryptor);
        List<String> springXmlUrls= new ArrayList<>();
        for (String resourcePath : RESOURCE_PATHS) {
            // getResources returns every match on the classpath, so each jar that ships either
            // file adds its definitions.
            Enumeration<URL> e = getClass().getClassLoader().getResources(resourcePath);
            while(e.hasMoreElements()) {
                URL nextUrl = e.nextElement();
                if (log.isDebugEnabled()) log.debug(nextUrl + "|"+nextUrl.toExternalForm());
                springXmlUrls.add(nextUrl.toString());
            }
            
        }
        // Definitions must be loaded before refresh(), which instantiates the beans; the context
        // is closed at 114 once the beans have been copied into the map.
        context.load(springXmlUrls.toArray(new String[0]));
        context.refresh();
        // If two beans report the same name, the one iterated last wins.
        for (ServiceType st : context.getBeansOfType(ServiceType.class).values()) {
            serviceTypes.put(st.getName(), st);
        }
        context.close();
    }

    /**
     * The callback runs while the lock is held, so concurrent lookups wait until it returns.
     */
    public void addServiceType(ServiceType serviceType) {
        synchronized (serviceTypes) {
            serviceTypes.put(serviceType.getName(), serviceType);
            if (serviceTypeCallback != null) {
                serviceTypeCallback.run(serviceType);
            }
        }
        if(log.isDebugEnabled()) log.debug("Added service type " + serviceType.getName());
    }

    public void removeServiceType(ServiceType serviceType) {
        synchronized (serviceTypes) {
            serviceTypes.remove(serviceType.getName());
        }
        if(log.isDebugEnabled()) log.debug("Removed service type " + serviceType.getName());
    }

    public Collection<ServiceType> getServiceTypes() throws EventRoutingConfigurationException {
        // This returns a copy taken under the lock, so later adds and removes do not show through
        // it.
        synchronized (serviceTypes) {
            return new ArrayList<>(serviceTypes.values());
        }
    }

    /**
     * Linear scan comparing exact class equality; returns the first hit in HashMap order, or null
     * when none matches.
     */
    public ServiceType getServiceTypeForClass(Class<? extends Object> clazz) throws EventRoutingConfigurationException {
        synchronized (serviceTypes) {
            for (ServiceType serviceType : serviceTypes.values()) {
                if (serviceType.getServiceConfigurationObjectClass().equals(clazz)) {
                    return serviceType;
                }
            }
        }
        return null;
    }

    public ServiceType getServiceTypeForName(String serviceTypeName) throws EventRoutingConfigurationException {
        synchronized (serviceTypes) {
            return serviceTypes.get(serviceTypeName);
        }
    }

    /**
     * The replay runs under the lock; types added afterwards reach the callback through
     * addServiceType.
     */
    public void registerCallback(ServiceTypeCallback serviceTypeCallback) {
        this.serviceTypeCallback = serviceTypeCallback;
        synchronized (serviceTypes) {
            for (ServiceType st : serviceTypes.values()) {
                serviceTypeCallback.run(st);
            }
        }
    }

}
