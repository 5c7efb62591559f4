package com.zallador.event.routing.basic.configuration.helpers.impl;

import com.zallador.event.routing.configuration.validation.shared.Messages;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration helper class for obtaining configuration directory and Event Type Store location.
 */
public class ConfigurationHelper
{
    /**
     * Same property names as in EventRoutingConfigurationProvider; changing one set without the
     * other splits the configuration lookup.
     */
    public static final String CONFIGURATION_DIRECTORY = "com.zallador.event.routing.configuration.directory";
    public static final String EVENT_TYPE_STORE_LOCATION = "com.zallador.event.routing.eventtypestore.location";
    public static final String SECURITY_FILE_LOCATION = "com.zallador.event.routing.security.file.location";

    // OSGi properties
    public static final String ER_CONFIG_DIR_OSGI = "osgi.configuration.area";

    // Deprecated property
    public static final String ER_ETS_LOCATION_OLD = "com.zallador.eda.nerv.eventtypestore.location";
    /**
     * Deprecated names are only read as fallbacks when the current property is unset.
     */
    public static final String ER_SEC_FILE_LOCATION_OLD = "com.zallador.eda.nerv.security.file.location";

    private static final Logger log = LoggerFactory.getLogger(ConfigurationHelper.class);

    /**
     * Retrieve the configuration directory from either the 'osgi.configuration.area' OSGi System Parameter,
     * or from the property specified by the {@link #CONFIGURATION_DIRECTORY} property. If the value starts with "file",
     * it is treated as a URL and converted to a File.
     * This path may be used to store persistence configuration data.
     * Note: this directory may be {@code null} if configured for non-OSGi runtime and does not exist as a configuration
     * property.
     *
     * @return	File of the configuration directory
     */
    public static File getConfigurationDirectory()
    {
        // Attempt to pick up the configuration area OSGi system property
        String rootConfigurationDirectory = System.getProperty(ER_CONFIG_DIR_OSGI);

        // If 'null', then attempt to pick up ER configuration directory as a non-OSGi runtime system property
        if (rootConfigurationDirectory == null) {
            // The OSGi configuration area always wins; the Event Routing property is read only
            // when the OSGi one is absent.
            if (log.isDebugEnabled()) {
                log.debug("Event Routing is running inside a non-OSGi runtime as the '" + ER_CONFIG_DIR_OSGI
                        + "' system property is not configured.");
            }

            rootConfigurationDirectory = System.getProperty(CONFIGURATION_DIRECTORY);
            if (rootConfigurationDirectory == null) {
                // Returns null when neither property is set, so callers must handle a missing
                // configuration directory.
                log.error(Messages.getMessage("EDAERBCE0005", CONFIGURATION_DIRECTORY));
                return null;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(rootConfigurationDirectory + " as specified via the '" + CONFIGURATION_DIRECTORY
                            + "' system property will be used for a root configuration directory of Event Routing.");
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Event Routing is running inside an OSGi runtime as the '" + ER_CONFIG_DIR_OSGI
                        + "' system property is configured. Its value - " + rootConfigurationDirectory
                        + " - will be used as a root configuration directory.");
            }
        }


        // If the configuration property starts with 'file' then retrieve File from URL
        if (rootConfigurationDirectory.startsWith("file")) {
            // Values beginning with "file" are parsed as URLs; any other value is used as a
            // filesystem path as given.
            try {
                // Only spaces are escaped, because URL accepts a raw space but toURI rejects it.
                // For example, "file:/opt/my dir" becomes "file:/opt/my%20dir".
                rootConfigurationDirectory = rootConfigurationDirectory.replace(" ", "%20");
                URL url = new URL(rootConfigurationDirectory);
                return new File(url.toURI());
            } catch (MalformedURLException | URISyntaxException me) {
                // A value that cannot be parsed yields null, the same result as a missing
                // property.
                log.error(Messages.getMessage("EDAERBCE0022"), me);
                return null;
            }
        } else {
            return new File(rootConfigurationDirectory);
        }
    }

    /**
     * Retrieve the location of the Event Type Store.
     *
     * The logic for retrieving the Event Type Store location is as follows:
     *
     * 1.	Any value specified for system property com.zallador.event.routing.eventtypestore.location.
     * 2.	Any value specified for deprecated system property com.zallador.eda.nerv.eventtypestore.location.
     * 3.	In the event that a value is found for property osgi.configuration.area:
     * 	obtain the third parent directory of that directory & append 'common/EventTypeStore'.
     * 4.	In the event that none of the above are satisfied, <code>null</code> is returned.
     *
     * @return	the Event Type Store location
     */
    public static String getEventTypeStoreLocation()
    {
        // first check for the current property
        String etsLocation = System.getProperty(EVENT_TYPE_STORE_LOCATION);
        // Precedence is: current property, then deprecated property, then a location derived from
        // the OSGi configuration area.
        if (etsLocation != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Calculated Event Type Store location '{}' from system property '{}'.", etsLocation, EVENT_TYPE_STORE_LOCATION);
            }
            return etsLocation;
        }
        
        // then check for a previous deprecated property
        etsLocation = System.getProperty(ER_ETS_LOCATION_OLD);
        if (etsLocation != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Calculated Event Type Store location '{}' from system property '{}'.", etsLocation, ER_ETS_LOCATION_OLD);
            }
            return etsLocation;
        }

        // then calculate it from the SAG home install directory
        String profileConfigurationDirectoryPath = System.getProperty(ER_CONFIG_DIR_OSGI);
        if (log.isDebugEnabled())
        {
        	log.debug("Trying to calculate Event Type Store location from system property '{}' with value '{}'.", ER_CONFIG_DIR_OSGI, profileConfigurationDirectoryPath);
        }

        // Without the OSGi configuration area there is nothing to derive a location from.
        if (profileConfigurationDirectoryPath == null)
        {
        	return null;
        }

        File profileConfigurationDirectory = null;
        try
        {
           // Applies the same "file" URL-or-path rule as getConfigurationDirectory.
           profileConfigurationDirectory = convertUrlToFile(profileConfigurationDirectoryPath);
        }
        catch (MalformedURLException | URISyntaxException e)
        {
        	log.error(Messages.getMessage("EDAERBCE0050"), e);
        	return null;
        }

        // Example: an area of "/opt/sag/profiles/IS_default/configuration" has the third parent
        // "/opt/sag", which gives "/opt/sag/common/EventTypeStore".
        String sagHome = getThirdParentAbsolutePath(profileConfigurationDirectory);
        if (sagHome == null)
        {
        	return null;
        }
        // A forward slash is appended whatever the platform separator is.
        return sagHome + "/common/EventTypeStore";
    }

    /**
     * Returns null when the path has fewer than three ancestors, for example the relative path
     * "a/b". A relative path is resolved against the working directory only at the final
     * getAbsolutePath.
     */
    private static String getThirdParentAbsolutePath(final File directory) {
        File firstParent = directory.getParentFile();
        if (firstParent == null) return null;
        File secondParent = firstParent.getParentFile();
        if (secondParent == null) return null;
        File thirdParent = secondParent.getParentFile();
        if (thirdParent == null) return null;
        return thirdParent.getAbsolutePath();
    }

    private static File convertUrlToFile(String url) throws MalformedURLException, URISyntaxException {
        if (url.startsWith("file")) {
            URL tempUrl = new URL(url.replace(" ", "%20"));
            return new File(tempUrl.toURI());
        } else {
            return new File(url);
        }
    }

    /**
     * Falls back to the deprecated property. Unlike the Event Type Store location, nothing is
     * derived, so null is returned when neither property is set.
     */
    public static String getSecurityFileLocation() {
        String secFileLocation = System.getProperty(SECURITY_FILE_LOCATION);
        if (secFileLocation == null) {
            if (log.isDebugEnabled()) {
                log.debug("Property '" + SECURITY_FILE_LOCATION + "' has not been specified.");
            }
            secFileLocation = System.getProperty(ER_SEC_FILE_LOCATION_OLD);
            if (secFileLocation == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Property '" + ER_SEC_FILE_LOCATION_OLD + "' has not been specified.");
                }
            }
        }
        return secFileLocation;
    }
}
