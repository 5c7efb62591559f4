package com.zallador.event.routing.configuration;

import com.zallador.event.routing.encryption.NervTextEncryptor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Contract for a routing service type. AbstractServiceType supplies defaults for event formats,
 * the web UI binding and validation. Implementations supply the names, the metadata and the
 * configuration handling. getPropertyNames and getInstancesViewColumnNames must both return
 * non-empty lists, or the default getWebUiBinding throws. getMetaData must return a map for every
 * name in either list.
 */
public interface ServiceType {

    /**
     * Keys of the map returned by getMetaData. All values are strings. The default binding reads
     * the two flag options as true only when the value is "true" in any case, so a missing or
     * other value gives false.
     */
    enum PropertyOption {
        /**
         * A missing PROPERTY_DISPLAYNAME yields an empty label in the default binding.
         * PROPERTY_IS_SECURE switches the field to a password box. PROPERTY_IS_REQUIRED is written
         * into the required attribute.
         */
        PROPERTY_IS_SECURE, PROPERTY_IS_REQUIRED, PROPERTY_DISPLAYNAME;

    }

    /**
     * Returns true if destinations of this type support reliable delivery.
     * 
     * @return True if destinations of this type support reliable delivery.
     */
    boolean supportsReliable();

    /**
     * Returns true if destinations of this type support best-effort delivery.
     * 
     * @return True if destinations of this type support best-effort delivery.
     */
    boolean supportsBestEffort();

    /**
     * Returns true if instances of this service type are externally configurable.
     * 
     * @return True if instances of this service type are externally configurable.
     */
    boolean isExternallyConfigured();

    /**
     * Returns true if services of this type may act as a source.
     * 
     * @return True if services of this type may act as a source.
     */
    boolean canActAsSource();

    /**
     * Returns a list of event formats that services of this type support as an input.
     * 
     * @return A list of event formats that services of this type support as an input.
     */
    List<String> listAcceptedEventFormats();

    /**
     * Returns a list of event formats that services of this type output the events in.
     * 
     * @return A list of event formats that services of this type output the events in.
     */
    List<String> listEventFormats();

    /**
     * Symbolic name of this <code>ServiceType</code>
     * 
     * @return Symbolic name
     */
    String getName();

    /**
     * Returns the name that will be used to identify the service type in the UI.
     * 
     * @return A name that identifies a service type in the UI, can be the same as getName().
     */
    String getDisplayName();

    /**
     * Returns the {@link Class} of the configuration object, where the configuration attributes are defined. So the
     * configuration object is an instance of this {@link Class}.
     * 
     * @return the {@link Class} of the configuration object, where the configuration attributes are defined.
     */
    Class<?> getServiceConfigurationObjectClass();

    /**
     * Verifies the configuration values and returns messages (warnings or errors).
     * 
     * @param serviceConfigurationObject
     *            the configuration object which should be verified
     * @param runtimeComponentId
     *            id of the runtime component
     * @param instanceId
     *            id of the instance
     * @return A collection of messages of the configuration values of the serviceConfigurationObject
     * @throws RoutingException
     *             if an internal error occurs when the configuration is validated
     */
    Collection<ValidationMessage> validateConfigurationValues(final Object serviceConfigurationObject, final String runtimeComponentId,
            final String instanceId) throws RoutingException;

    /**
     * <p>Returns the {@code ConfigurationTypeData} that must be used to register this service type to the Configuration Repository.
     * <p>The returned object must obey a certain contract. Refer to its javadoc for details.
     * 
     * @return the {@code ConfigurationTypeData} object that must be used to register this service type to the Configuration Repository
     */
    ConfigurationTypeData getConfigurationTypeData();

    /**
     * Returns the name identifying the service instance
     * 
     * @param object
     *            The service configuration object.
     * @return the name identifying the service instance
     */
    String getServiceName(final Object object);

    /**
     * Returns the description identifying the service instance
     * 
     * @param object
     *            The service configuration object.
     * @return the description identifying the service instance
     */
    String getServiceDescription(final Object object);

    /**
     * <p>
     * Returns the names of all properties of this instance
     * 
     * @return name of all properties of this instance
     */
    List<String> getPropertyNames();

    /**
     * <p>
     * Returns the names of all columns of the the instance view
     * 
     * @return names of all columns of the the instance view
     */
    List<String> getInstancesViewColumnNames();

    /**
     * <p>
     * Returns the following meta data for the defined property:
     * <ul>
     * <li>A secure flag,</li>
     * <li>A required flag,</li>
     * <li>A display name</li>
     * </ul>
     * 
     * @param propertyName
     *            of the property <b>not</b> null
     * @return meta information of property
     */
    Map<PropertyOption, String> getMetaData(String propertyName);

    /**
     * <p>
     * Return the User interface binding as a xml string. If the user interface binding can`t be created cause a problem with the service type an {@code RoutingException} will be thrown.
     * 
     * @return string with the XML binding
     * @throws RoutingException
     *             if createUiBinding can`t create the binding
     */
    String getWebUiBinding() throws RoutingException;

    /**
     * <p>
     * Encrypt password of configuration
     * 
     * @param serviceConfigurationObject
     *            object to be encrypted, <b>not</b> null
     * @param encryptor
     *            to encrypt passwords
     * @return encrypted configuration object
     * @throws RoutingException
     *             if password is no valid encrypted string
     */
    Object encrypt(Object serviceConfigurationObject, NervTextEncryptor encryptor) throws RoutingException;

}
