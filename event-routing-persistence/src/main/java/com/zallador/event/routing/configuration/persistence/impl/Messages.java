/*
 * Resolves message texts by key from a single resource bundle and inserts arguments. getMessage
 * formats through getString, so a key absent from the bundle becomes a marked placeholder instead
 * of an exception.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Messages {

    private static final String BUNDLE_NAME = "OSGI-INF.l10n.ERCPmessages";

    /**
     * Read once when the class initialises, so a missing bundle makes loading the class fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    private static final Logger logger = LoggerFactory.getLogger(Messages.class);


    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException mre) {
        	logger.debug("Failed to locate message '" + key + "' from resource bundle '" + RESOURCE_BUNDLE + "'.", mre);            
            return '!' + key + '!';
        }
    }

    public static String getMessage(String key, Object... parms) {
    	String template = Messages.getString(key);
        // MessageFormat puts parms[0] at {0}, parms[1] at {1}, and so on.
        MessageFormat format = new MessageFormat(template);
        return format.format(parms);
    }

}
