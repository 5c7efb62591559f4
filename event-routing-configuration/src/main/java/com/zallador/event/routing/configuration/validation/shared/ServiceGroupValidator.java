/*
 * Validates service group definitions before they are created, changed or deleted, using the
 * inherited BasicValidator checks together with lookups in a PersistedConfiguration. Creation runs
 * name checks first and then the shared commonChecks sequence, and updates only forbid a rename
 * before running the same sequence. Fatal problems are reported through throwCVE, while non-fatal
 * ones are collected as WARNING ValidationMessages and returned. One check also changes the group
 * it inspects: it can rewrite the usage of the built-in in-process connector entry to
 * SOURCE_AND_DESTINATION, and later checks read that updated usage.
 */
package com.zallador.event.routing.configuration.validation.shared;

import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationException;
import com.zallador.event.routing.basic.configuration.ServiceEntry;
import com.zallador.event.routing.basic.configuration.ServiceGroup;
import com.zallador.event.routing.basic.configuration.ServiceUsage;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.configuration.Severity;
import com.zallador.event.routing.configuration.ValidationMessage;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies validations for service groups.
 */
@SuppressWarnings("javadoc")
public class ServiceGroupValidator extends BasicValidator {
    /**
     * Passed to every inherited helper and every throwCVE call, so messages are attributed to this
     * validator.
     */
    private static final Logger logger = LoggerFactory.getLogger(ServiceGroupValidator.class);


    /**
     * Checks run in a fixed order: empty name, then clashes with reserved instance names, then
     * clashes with existing group names. Only after all three does it reach the structural
     * commonChecks, whose warnings it returns.
     */
    public Collection<ValidationMessage> validateNewServiceGroup(ServiceGroup newGroup, PersistedConfiguration pc,
            Map<String, ServiceType> serviceTypeMap)
            throws PersistedConfigurationException, RoutingException, EventRoutingConfigurationException {

        ServiceGroups serviceGroups = pc.getServiceGroups();

        String groupName = newGroup.getName();

        String errorMessage = Messages.getMessage("EDAERBCE0000");
        checkEmptyName(groupName, errorMessage, logger);

        // The second argument is the quoted list of reserved names that is inserted into the error
        // text. It does not drive the check itself.
        errorMessage = Messages.getMessage("EDAERBCE0021", groupName, "\"In-Process\", \"RuntimeConfiguration\", \"EventTypeAssociations\"");
        checkEventRoutingUniqueInstanceName(pc, groupName, errorMessage, logger);

        List<String> presentGroupNames = serviceGroups.listServiceGroupNames();
        errorMessage = Messages.getMessage("EDAERBCE0001", groupName);
        checkUniqueName(groupName, presentGroupNames, errorMessage, logger);

        return commonChecks(newGroup, pc, serviceTypeMap);
    }

    /**
     * Shared by creation and update. The order matters because checkUniqueSourceFlag may rewrite
     * the in-process entry's usage before checkIpService and checkSourceAndReliableFlags read it.
     * The returned list is empty when nothing produced a warning.
     */
    Collection<ValidationMessage> commonChecks(ServiceGroup serviceGroup, PersistedConfiguration persistedConfiguration,
            Map<String, ServiceType> serviceTypeMap)
            throws PersistedConfigurationException, RoutingException {

        Collection<ValidationMessage> warnings = new ArrayList<>();

        checkDuplicateServiceNames(serviceGroup);
        checkServiceReferencePresent(serviceGroup);
        checkReferencedServicesExist(serviceGroup, persistedConfiguration);
        checkUniqueSourceFlag(serviceGroup, warnings);
        checkValidName(serviceGroup.getName(), logger);
        checkIpService(serviceGroup);
        checkSourceAndReliableFlags(serviceGroup, persistedConfiguration, serviceTypeMap, warnings);

        return warnings;
    }

    /**
     * A null entry list is skipped here, because checkServiceReferencePresent reports it next.
     */
    private void checkDuplicateServiceNames(ServiceGroup serviceGroup) throws RoutingException {
        Collection<ServiceEntry> serviceList = serviceGroup.getServiceEntries();

        if (serviceList != null) {
            Collection<String> nameSet = new HashSet<>();
            for (ServiceEntry s : serviceList) {
                String serviceName = s.getServiceName();
                // Names are compared lower-cased with Locale.ENGLISH, so "Orders" and "orders"
                // count as duplicates.
                boolean added = nameSet.add(serviceName.toLowerCase(Locale.ENGLISH));
                if (!added) {
                    throwCVE(Messages.getMessage("EDAERBCE0008", serviceGroup.getName(), serviceName), logger);
                }
            }
        }
    }

    private void checkServiceReferencePresent(ServiceGroup serviceGroup) throws RoutingException {
        Collection<ServiceEntry> serviceList = serviceGroup.getServiceEntries();

        if (serviceList == null || serviceList.isEmpty()) {
            throwCVE(Messages.getMessage("EDAERBCE0009", serviceGroup.getName()), logger);
        }
    }

    /**
     * Entries naming IP_SERVICE_NAME in any letter case are exempt. Every other entry must match
     * some persisted service name, ignoring case.
     */
    private void checkReferencedServicesExist(ServiceGroup newGroup, PersistedConfiguration persistedConfiguration) throws PersistedConfigurationException, RoutingException {
        Collection<ServiceEntry> serviceList = newGroup.getServiceEntries();

        if (serviceList != null) {
            List<String> existingNames = persistedConfiguration.listServiceNames();
            services:
            for (ServiceEntry service : serviceList) {
                String serviceReference = service.getServiceName();

                if (PersistedConfiguration.IP_SERVICE_NAME.equalsIgnoreCase(serviceReference))
                    continue;

                for (String existingName : existingNames) {
                    if (existingName.equalsIgnoreCase(serviceReference)) {
                        // The labelled continue moves on to the next entry as soon as a match is
                        // found. Only an entry that matches nothing reaches the error below.
                        continue services;
                    }
                }
                throwCVE(Messages.getMessage("EDAERBCE0010", serviceReference), logger);
            }
        }
    }

    /**
     * Allows at most one source entry per group. A second one is reported as soon as it is seen.
     */
    private void checkUniqueSourceFlag(ServiceGroup newGroup, Collection<ValidationMessage> warnings) throws RoutingException {
        Collection<ServiceEntry> serviceList = newGroup.getServiceEntries();

        if (serviceList != null) {
            boolean sourceFound = false;
            ServiceEntry ipService = null;
            for (ServiceEntry service : serviceList) {
                if (PersistedConfiguration.IP_SERVICE_NAME.equals(service.getServiceName()))
                    ipService = service;
                if (service.getServiceUsage().isSource()) {
                    if (sourceFound)
                        throwCVE(Messages.getMessage("EDAERBCE0011", newGroup.getName()), logger);
                    sourceFound = true;
                }
            }

            // Worked cases: an in-process entry marked SOURCE_ONLY is always widened. One marked
            // DESTINATION_ONLY is widened only when no entry in the group is a source. In either
            // case the change is recorded as a warning rather than rejected.
            if (ipService != null && ipService.getServiceUsage() != ServiceUsage.SOURCE_AND_DESTINATION) {
                if (ipService.getServiceUsage() == ServiceUsage.SOURCE_ONLY || (ipService.getServiceUsage() == ServiceUsage.DESTINATION_ONLY && !sourceFound)) {
                    // overwrite service usage for built-in in-process connector service
                    ipService.setServiceUsage(ServiceUsage.SOURCE_AND_DESTINATION);

                    String message = Messages.getMessage("EDAERBCW0034", ipService.getServiceName());
                    logger.warn(Messages.getMessage("EDAERBCW0055", message));
                    ValidationMessage warning = ValidationMessage.Factory.create(Severity.WARNING, message, "");
                    warnings.add(warning);
                }
            }
        }
    }

    /**
     * Only entries that act as a source or are marked reliable need their service type, which is
     * resolved by name through the persisted configuration and then through serviceTypeMap.
     */
    private void checkSourceAndReliableFlags(ServiceGroup serviceGroup, PersistedConfiguration persistedConfiguration,
            Map<String, ServiceType> serviceTypeMap, Collection<ValidationMessage> warnings) throws PersistedConfigurationException, RoutingException {
        Collection<ServiceEntry> serviceList = serviceGroup.getServiceEntries();
        String groupName = serviceGroup.getName();

        if (serviceList != null) {
            for (ServiceEntry service : serviceList) {
                String serviceName = service.getServiceName();
                if (PersistedConfiguration.IP_SERVICE_NAME.equalsIgnoreCase(serviceName))
                    continue;

                // Pure best-effort destination entries skip the type lookup entirely.
                if (service.getServiceUsage().isSource() || service.isServiceReliable()) {
                    String serviceTypeName = persistedConfiguration.getServiceTypeName(serviceName);
                    if (serviceTypeName == null)
                        throwCVE(Messages.getMessage("EDAERBCE0012", serviceName, groupName), logger);

                    ServiceType serviceType = serviceTypeMap.get(serviceTypeName);
                    if (serviceType == null)
                        throwCVE(Messages.getMessage("EDAERBCE0013", serviceName, groupName), logger);

                    if (service.getServiceUsage().isSource() && !serviceType.canActAsSource())
                        throwCVE(Messages.getMessage("EDAERBCE0014", serviceName, serviceTypeName), logger);

                    if (service.isServiceReliable()) {
                        if (!serviceType.supportsReliable())
                            throwCVE(Messages.getMessage("EDAERBCE0015", serviceName, serviceTypeName), logger);

                        // A reliable entry whose type supports reliable delivery is still
                        // accepted. When the type also supports best effort and is externally
                        // configured, a warning is added instead of an error.
                        if (serviceType.supportsBestEffort() && serviceType.isExternallyConfigured()) {
                            String message = Messages.getMessage("EDAERBCW0016", serviceTypeName);
                            logger.warn(Messages.getMessage("EDAERBCW0055", message));
                            ValidationMessage warning = ValidationMessage.Factory.create(Severity.WARNING, message, "");
                            warnings.add(warning);
                        }
                    }
                }
            }
        }
    }


    /**
     * Every entry flagged as in-process must use SOURCE_AND_DESTINATION. This runs after
     * checkUniqueSourceFlag, which may already have widened such an entry.
     */
    private void checkIpService(ServiceGroup serviceGroup) throws RoutingException {
        Collection<ServiceEntry> services = serviceGroup.getServiceEntries();

        if (services != null) {
            for (ServiceEntry service : services) {
                if (service.isInProcess() && ServiceUsage.SOURCE_AND_DESTINATION != service.getServiceUsage()) {
                    throwCVE(Messages.getMessage("EDAERBCE0032", service.getServiceName()), logger);
                }
            }
        }
    }

    /**
     * A rename is reported before any structural check runs. Name emptiness and uniqueness are not
     * rechecked, since the name must stay as it was.
     */
    public Collection<ValidationMessage> validateExistingServiceGroup(ServiceGroup oldServiceGroup, ServiceGroup newServiceGroup,
            PersistedConfiguration pc, Map<String, ServiceType> serviceTypeMap)
            throws PersistedConfigurationException, RoutingException {

        String newName = newServiceGroup.getName();
        String oldName = oldServiceGroup.getName();

        if (nameChanged(oldName, newName)) {
            throwCVE(Messages.getMessage("EDAERBCE0028"), logger);
        }

        return commonChecks(newServiceGroup, pc, serviceTypeMap);
    }

    /**
     * The default group can never be deleted. When skipEventTypeCheck is true, associations with
     * event types are not examined.
     */
    public void validateDeleteServiceGroup(ServiceGroup serviceGroup, PersistedConfiguration pc,
            boolean skipEventTypeCheck) throws PersistedConfigurationException, RoutingException {
        String nameToBeDeleted = serviceGroup.getName();

        if (serviceGroup.isDefault())
            throwCVE(Messages.getMessage("EDAERBCE0004"), logger);

        if (!skipEventTypeCheck)
            checkServiceGroupInUse(nameToBeDeleted, pc);

    }

    /**
     * Finds the persisted group matching the name, ignoring case, and rejects deletion while it
     * still has event types. Only the first event type's local name appears in the message.
     */
    private void checkServiceGroupInUse(String nameToBeDeleted, PersistedConfiguration persistedConfiguration)
            throws PersistedConfigurationException, RoutingException {

        ServiceGroups serviceGroups = persistedConfiguration.getServiceGroups();

        for (String sgName : serviceGroups.listServiceGroupNames()) {
            if (sgName.equalsIgnoreCase(nameToBeDeleted)) {
                // Fully qualified because the imported ServiceGroup is the basic configuration
                // type, not this persisted one.
                com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup sg = serviceGroups.getServiceGroup(sgName);
                List<QName> listEventTypes = sg.listEventTypes();

                if (!listEventTypes.isEmpty()) {
                    QName qname = listEventTypes.get(0);
                    throwCVE(Messages.getMessage("EDAERBCE0007", nameToBeDeleted, qname.getLocalPart()), logger);
                }
            }
        }
    }
}
