/*
 * Validates creation, update and deletion of individual services, whose configuration objects are
 * opaque and are read through the supplied ServiceType. Each path applies its own name or usage
 * checks first, reporting failures through throwCVE. Each path then returns the type's own
 * validation messages, rebuilt as this package's ValidationMessage objects.
 */
package com.zallador.event.routing.configuration.validation.shared;

import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.configuration.Severity;
import com.zallador.event.routing.configuration.ValidationMessage;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public check ends by delegating to validateConfigurationValues, so type-specific warnings
 * reach the caller on every path.
 */
@SuppressWarnings("javadoc")
public class ServiceValidator extends BasicValidator {

    private static final Logger logger = LoggerFactory.getLogger(ServiceValidator.class);

    /**
     * Rejects deletion while any service group still lists the service. Otherwise it still runs
     * the type's value validation on the configuration being removed.
     */
    public Collection<ValidationMessage> validateServiceDeletion(Object configToBeDeleted,
            PersistedConfiguration pc, ServiceType serviceType, String runtimeComponentId, String instanceId)
            throws PersistedConfigurationException, RoutingException {
        String serviceName = serviceType.getServiceName(configToBeDeleted);
        checkServiceInUse(serviceName, pc);

        return validateConfigurationValues(configToBeDeleted, serviceType, runtimeComponentId, instanceId);
    }

    /**
     * Group entries are matched ignoring case. The first group found containing the service is the
     * one named in the error.
     */
    private static void checkServiceInUse(String serviceName, PersistedConfiguration persistedConfiguration)
            throws PersistedConfigurationException, RoutingException {

        for (ServiceGroup sg : persistedConfiguration.getServiceGroups().listServiceGroups()) {
            for (String name : sg.listServiceNames()) {
                if (name.equalsIgnoreCase(serviceName)) {
                    throwCVE(Messages.getMessage("EDAERBCE0019", name, sg.getName()), logger);
                }
            }
        }
    }

    /**
     * Copies each message from the service type into a new ValidationMessage. An empty result from
     * the type yields an empty list.
     */
    private static Collection<ValidationMessage> validateConfigurationValues(Object newConfig, ServiceType serviceType,
            String runtimeComponentId, String instanceId) throws RoutingException {
        Collection<ValidationMessage> resultMessageList = new ArrayList<>();

        Collection<ValidationMessage> validateConfigurationValues = serviceType.validateConfigurationValues(newConfig,
                runtimeComponentId, instanceId);
        for (ValidationMessage validationMessage : validateConfigurationValues) {
            // The severity is mapped by enum constant name, so a severity name with no matching
            // Severity constant makes valueOf throw IllegalArgumentException.
            Severity severity = Severity.valueOf(validationMessage.getSeverity().name());
            resultMessageList.add(ValidationMessage.Factory.create(severity, validationMessage.getMessage(),
                    validationMessage.getDetails()));
        }

        return resultMessageList;
    }

    /**
     * Both names are derived through the service type. A changed name is reported before the new
     * configuration's values are validated.
     */
    public Collection<ValidationMessage> validateExistingService(Object oldConfig, Object newConfig,
            ServiceType serviceType, String runtimeComponentId, String instanceId) throws RoutingException {
        String oldName = serviceType.getServiceName(oldConfig);
        String newName = serviceType.getServiceName(newConfig);

        if (nameChanged(oldName, newName)) {
            throwCVE(Messages.getMessage("EDAERBCE0029"), logger);
        }

        return validateConfigurationValues(newConfig, serviceType, runtimeComponentId, instanceId);
    }

    /**
     * Name checks run in order: empty name, reserved instance names, existing service names,
     * syntactic validity, and finally the built-in in-process name. Only then are the
     * configuration values validated.
     */
    public Collection<ValidationMessage> validateNewService(Object configToBeCreated, PersistedConfiguration pc,
            ServiceType serviceType, String runtimeComponentId, String instanceId)
            throws EventRoutingConfigurationException, RoutingException, PersistedConfigurationException {

        String serviceName = serviceType.getServiceName(configToBeCreated);

        String errorMessage = Messages.getMessage("EDAERBCE0017");
        checkEmptyName(serviceName, errorMessage, logger);

        errorMessage = Messages.getMessage("EDAERBCE0021", serviceName, "\"In-Process\", \"RuntimeConfiguration\", \"EventTypeAssociations\"");
        checkEventRoutingUniqueInstanceName(pc, serviceName, errorMessage, logger);

        List<String> presentNames = pc.listServiceNames();
        errorMessage = Messages.getMessage("EDAERBCE0018", serviceName);
        checkUniqueName(serviceName, presentNames, errorMessage, logger);

        checkValidName(serviceName, logger);

        checkIpService(serviceName);

        return validateConfigurationValues(configToBeCreated, serviceType, runtimeComponentId, instanceId);
    }

    /**
     * Rejects IP_SERVICE_NAME in any letter case, so a differently cased variant of the built-in
     * name is refused too.
     */
    private static void checkIpService(String serviceName) throws RoutingException {
        if (PersistedConfiguration.IP_SERVICE_NAME.equalsIgnoreCase(serviceName)) {
            throwCVE(Messages.getMessage("EDAERBCE0033", PersistedConfiguration.IP_SERVICE_NAME), logger);
        }
    }
}
