/*
 * Finds service types in the OSGi service registry instead of keeping its own copy. Each lookup
 * opens a fresh ServiceTracker filtered on the ServiceType object class, reads a snapshot of the
 * tracked services and closes the tracker in a finally block. setBundleContext must be called
 * before any lookup. Lookup by name polls for up to 30 seconds, while the list and class lookups
 * read the registry once. Any exception is wrapped in EventRoutingConfigurationException, and
 * registering a callback has no effect.
 */
package com.zallador.event.routing.servicetype.provider.impl;

import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.servicetype.provider.api.impl.ServiceTypeProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi implementation of {@link ServiceTypeProvider}. Looks up service types in the OSGi service registry.
 */
public class ServiceTypeProviderOSGiImpl implements ServiceTypeProvider {

    private final static Logger log = LoggerFactory.getLogger(ServiceTypeProviderOSGiImpl.class);

    /** Timeout (in ms) for waiting for OSGi service to become available. */
    private static final int WAIT_FOR_SERVICE_TIMEOUT = 30000;

    /**
     * If this is still null, createServiceTracker throws inside each lookup's try block, and the
     * error reaches the caller wrapped in EventRoutingConfigurationException.
     */
    private BundleContext bundleContext;

    /**
     * Injects OSGi bundle context.
     * @param bundleContext OSGi bundle context.
     */
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /** {@inheritDoc} */
    public Collection<ServiceType> getServiceTypes() throws EventRoutingConfigurationException {
        ServiceTracker<ServiceType, Object> tracker = null;
        Collection<ServiceType> serviceTypes = new ArrayList<>();

        try {
            tracker = createServiceTracker();

            // getServices() returns null when nothing is tracked; in that case the method returns
            // an empty list.
            Object[] services = tracker.getServices();
            if (services != null) {
                for (Object service : services) {
                    // Tracked objects that are not ServiceType instances are skipped instead of
                    // being cast.
                    if (ServiceType.class.isInstance(service)) {
                        serviceTypes.add(ServiceType.class.cast(service));
                    }
                }
            }

        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        } finally {
            if (tracker != null) {
                tracker.close();
            }
        }

        return serviceTypes;
    }

    /**
     * {@inheritDoc}
     * 
     * <p>Polls the OSGi service registry until a matching service type is found or
     * {@link #WAIT_FOR_SERVICE_TIMEOUT} ms have passed.</p>
     */
    public ServiceType getServiceTypeForName(String serviceTypeName) throws EventRoutingConfigurationException {
        if (log.isDebugEnabled()) log.debug("Looking up an OSGi service for a service type with name '{}'...",
                serviceTypeName);

        ServiceTracker<ServiceType, Object> tracker = null;
        ServiceType serviceType = null;

        try {
            tracker = createServiceTracker();
            long startTime = System.currentTimeMillis();
            // For example, a start of 1000 ms gives an end of 31000 ms. Because the loop tests
            // with <=, a final pass can still run at exactly the deadline.
            long endTime = startTime + WAIT_FOR_SERVICE_TIMEOUT;

            // Each pass re-reads the tracker snapshot, so services registered while the loop waits
            // are found. With 50 ms sleeps, that allows at most about 600 passes.
            while (System.currentTimeMillis() <= endTime) {
                Object[] services = tracker.getServices();
                if (services != null) {
                    for (Object service : services) {
                        if (ServiceType.class.isInstance(service)) {
                            ServiceType tempServiceType = ServiceType.class.cast(service);

                            // A null serviceTypeName throws here, and that exception is wrapped by
                            // the generic catch.
                            if (serviceTypeName.equals(tempServiceType.getName())) {
                                if (log.isDebugEnabled()) log.debug("Found an OSGi service for service type with name '{}'.",
                                        serviceTypeName);
                                serviceType = tempServiceType;
                                break;
                            }
                        }
                    }
                    // The inner break leaves only the for loop; this one also leaves the while
                    // loop, so there is no extra sleep after a match.
                    if (serviceType != null) break;
                }
                // The sleep also runs when getServices() returned null, which keeps the loop from
                // spinning while the registry is empty.
                Thread.sleep(50);
            }
            
            if (log.isDebugEnabled()) log.debug("Found service: {}; time taken: {} ms", serviceType,
                    System.currentTimeMillis() - startTime);
            
            // Null here means the deadline passed without a match; the finally block still closes
            // the tracker.
            return serviceType;

        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new EventRoutingConfigurationException(e);
        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        } finally {
            if (tracker != null) {
                tracker.close();
            }
        }

    }

    /** {@inheritDoc} */
    public ServiceType getServiceTypeForClass(Class<? extends Object> serviceConfigurationObjectClass)
            throws EventRoutingConfigurationException {
        ServiceTracker<ServiceType, Object> tracker = null;
        ServiceType serviceType = null;

        try {
            tracker = createServiceTracker();

            Object[] services = tracker.getServices();
            if (services != null) {
                for (Object service : services) {
                    if (ServiceType.class.isInstance(service)) {
                        ServiceType tempServiceType = ServiceType.class.cast(service);

                        // Exact class equality: a subclass of a registered configuration class
                        // does not match, and a null argument throws and is wrapped.
                        if (serviceConfigurationObjectClass.equals(tempServiceType.getServiceConfigurationObjectClass())) {
                            if (log.isDebugEnabled()) log.debug("Found an OSGi service for service type with name '{}'.",
                                    serviceConfigurationObjectClass.getName());
                            serviceType = tempServiceType;
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        } finally {
            if (tracker != null) {
                tracker.close();
            }
        }

        return serviceType;
    }

    /** {@inheritDoc} */
    public void registerCallback(ServiceTypeCallback serviceTypeCallback) {
        // no-op: service types are looked up in the OSGi service registry on demand
    }

    /**
     * Filters on objectClass equal to ServiceType's fully qualified name, and the null customizer
     * keeps default tracking. open() must be called before getServices() will report anything.
     */
    private ServiceTracker<ServiceType, Object> createServiceTracker() throws InvalidSyntaxException {
        ServiceTracker<ServiceType, Object> tracker = new ServiceTracker<ServiceType, Object>(bundleContext,
                bundleContext.createFilter("(objectClass=" + ServiceType.class.getName() + ")"),
                null);
        tracker.open();
        return tracker;
    }

}
