package com.zallador.event.routing.configuration.validation.shared;

import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * 
 * Contains common helper methods for validaton.
 *
 */
public class BasicValidator {

    /**
     * Checks if name has changed, ignoring case.
     *
     * @param oldName may be null
     * @param newName may be null
     * @return true if the names are different. false is not changed.
     */
    public boolean nameChanged(String oldName, String newName) {
        // A null old name counts as changed only when a new name is given. Case-only edits such as
        // "Orders" to "orders" are not a change.
        if(oldName == null) {
            return newName != null;
        } else {
            return ! oldName.equalsIgnoreCase(newName);
        }
    }

    /**
     * Checks that the name is neither null nor empty and throws an exception if it is.
     * 
     * @param name the name to check
     * @param errorMessage the error message to use for the exception
     * @param logger a logger for logging the error
     * 
     * @throws RoutingException if the name is null or empty
     */
    public static void checkEmptyName(String name, String errorMessage, Logger logger) throws RoutingException {
        // Only null and "" are rejected. A name of blanks such as " " passes.
        if (name == null || name.isEmpty()) {
            throwCVE(errorMessage, logger);
        }
    }

    /**
     * Always throws. The error is logged first so that it is recorded even if the caller swallows
     * the exception.
     */
    public static void throwCVE(String errorMessage, Logger logger) throws RoutingException {
        logger.error(Messages.getMessage("EDAERBCE0045",errorMessage));
        throw new RoutingException(errorMessage);
    }

    
    /**
     * This is used for validation of user provided service names
     */
    protected static final Pattern URI_FRIENDLY_PATTERN = Pattern.compile("^[a-zA-Z]+[a-zA-Z0-9-\\.]*$");

    public static final String RUNTIME_INSTANCE_ID = "RuntimeConfiguration";
    public static final String SERVICE_GROUP_ASSIGNMENT_INSTANCE_ID = "EventTypeAssociations";

    /**
     * check if the passed string is a valid name
     * 
     * @param serviceName
     * @throws RoutingException
     */
    public static void checkValidName(String serviceName, Logger logger) throws RoutingException {
        
        // A null name is rejected here rather than passed to the matcher. The error message then
        // shows the name as null.
        if((null == serviceName) || !URI_FRIENDLY_PATTERN.matcher(serviceName).matches()) { 
            throwCVE(Messages.getMessage("EDAERBCE0020", serviceName), logger);
        }
    }

    /**
     * Matching ignores case, so "Orders" clashes with an existing "orders". A null nameToCheck
     * never matches. Every element of presentNames must be non-null.
     */
    public static void checkUniqueName(String nameToCheck, List<String> presentNames, String errorMessage, Logger logger) throws RoutingException {
        for (String name : presentNames) {
            if (name.equalsIgnoreCase(nameToCheck)) {
                throwCVE(errorMessage, logger);
            }
        }
    }


    /**
     * Checks the new instance id for uniqueness against the reserved instance ids,
     * the persisted service names and the persisted service group names.
     */
    public static void checkEventRoutingUniqueInstanceName(PersistedConfiguration persistedConfiguration, String newInstanceId, String errorMessage,  Logger logger) 
            throws EventRoutingConfigurationException, PersistedConfigurationException, RoutingException {
        Collection<String> instanceIds = getAllInstanceIds(persistedConfiguration);
        if (instanceIds.contains(newInstanceId)) {
            throwCVE(errorMessage, logger);
        }
    }

    /**
     * A fresh set is built on every call. It merges the reserved ids with service and group names,
     * and duplicates collapse. Changes to it never reach the persisted configuration.
     */
    private static Collection<String> getAllInstanceIds(PersistedConfiguration persistedConfiguration) throws PersistedConfigurationException {

        Collection<String> instanceIds = new HashSet<String>();
        // id of the in-process (localhost) instance
        instanceIds.add(PersistedConfiguration.IP_SERVICE_NAME);
        instanceIds.add(RUNTIME_INSTANCE_ID);
        instanceIds.add(SERVICE_GROUP_ASSIGNMENT_INSTANCE_ID);

        instanceIds.addAll(persistedConfiguration.listServiceNames());
        instanceIds.addAll(persistedConfiguration.getServiceGroups().listServiceGroupNames());
        
        return instanceIds;
    }

}
