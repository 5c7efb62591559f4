/*
 * Checks ServiceGroupValidator and ServiceValidator against a file-backed persisted configuration,
 * rebuilt before each test. Groups are built as ServiceGroupImpl with ServiceEntryImpl entries.
 * validateNew passes a group, the configuration and the types map to the new-group check. Accepted
 * input returns a collection of messages, empty when nothing is reported, and refused input throws
 * RoutingException.
 */
package com.zallador.event.routing.configuration.validation.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.event.routing.basic.configuration.ServiceGroup;
import com.zallador.event.routing.basic.configuration.ServiceUsage;
import com.zallador.event.routing.basic.configuration.impl.ServiceEntryImpl;
import com.zallador.event.routing.basic.configuration.impl.ServiceGroupImpl;
import com.zallador.event.routing.configuration.HostServiceType;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.configuration.Severity;
import com.zallador.event.routing.configuration.ValidationMessage;
import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationFactory;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that storing services and service groups rest on, over a persisted configuration
 * holding a service "Source" of a type that can be a reliable source and a service "Sink" of a
 * type that can be neither.
 */
class ServiceAndGroupValidatorTest {

    @TempDir
    Path folder;

    private PersistedConfiguration configuration;
    private final ServiceType hostType = new HostServiceType(true, true);
    /**
     * The keys match the second argument of saveService in open, so Source resolves to the Host
     * type and Sink to the Sink type.
     */
    private final Map<String, ServiceType> types = Map.of("Host", hostType, "Sink", new HostServiceType(false, false));
    private final ServiceGroupValidator groupValidator = new ServiceGroupValidator();
    private final ServiceValidator serviceValidator = new ServiceValidator();

    @BeforeEach
    void open() throws Exception {
        // @TempDir gives each test a new folder, so services and groups saved in one test never
        // reach another.
        configuration = PersistedConfigurationFactory.createFilePersistedConfiguration(folder.toFile());
        configuration.saveService("Source", "Host", "Source");
        configuration.saveService("Sink", "Sink", "Sink");
    }

    private static ServiceGroup group(String name, ServiceEntryImpl... entries) {
        ServiceGroupImpl group = new ServiceGroupImpl(name);
        group.addServiceEntry(entries);
        return group;
    }

    private static ServiceEntryImpl entry(String name, boolean reliable, ServiceUsage usage) {
        return new ServiceEntryImpl(name, reliable, usage);
    }

    private Collection<ValidationMessage> validateNew(ServiceGroup group) throws Exception {
        return groupValidator.validateNewServiceGroup(group, configuration, types);
    }

    @Test
    void groupValidatorAcceptsAValidGroup() throws Exception {
        // This group is valid. It holds a reliable, source-only entry on a type that supports
        // both, and a best-effort, destination-only entry on Sink.
        assertTrue(validateNew(group("Orders", entry("Source", true, ServiceUsage.SOURCE_ONLY),
                entry("Sink", false, ServiceUsage.DESTINATION_ONLY))).isEmpty());
    }

    @Test
    void groupValidatorRefusesInvalidGroups() {
        ServiceEntryImpl source = entry("Source", false, ServiceUsage.SOURCE_ONLY);
        // An entry named SOURCE, which differs from Source only in case, is refused alongside it.
        assertThrows(RoutingException.class, () -> validateNew(group("Orders", source, entry("SOURCE", false, ServiceUsage.DESTINATION_ONLY))));
        // A group with no entries is refused, and so is a service that is absent from the
        // configuration.
        assertThrows(RoutingException.class, () -> validateNew(group("Orders")));
        assertThrows(RoutingException.class, () -> validateNew(group("Orders", entry("Unknown", false, ServiceUsage.DESTINATION_ONLY))));
        // Sink's type cannot act as a source, so both SOURCE_AND_DESTINATION and SOURCE_ONLY are
        // refused for it.
        assertThrows(RoutingException.class, () -> validateNew(group("Orders", source, entry("Sink", false, ServiceUsage.SOURCE_AND_DESTINATION))));
        // In-Process as a destination-only entry is refused. Asked as source-only, it is widened
        // with a warning in a later test instead.
        assertThrows(RoutingException.class, () -> validateNew(group("Orders", source, entry("In-Process", false, ServiceUsage.DESTINATION_ONLY))));
        assertThrows(RoutingException.class, () -> validateNew(group("Orders", entry("Sink", false, ServiceUsage.SOURCE_ONLY))));
        // Sink's type does not support reliable delivery, so a reliable entry on it is refused.
        assertThrows(RoutingException.class, () -> validateNew(group("Orders", entry("Sink", true, ServiceUsage.DESTINATION_ONLY))));
        // Group names that are empty, equal to Default or In-Process, or start with a digit are
        // all refused.
        assertThrows(RoutingException.class, () -> validateNew(group("", source)));
        assertThrows(RoutingException.class, () -> validateNew(group("Default", source)));
        assertThrows(RoutingException.class, () -> validateNew(group("In-Process", source)));
        assertThrows(RoutingException.class, () -> validateNew(group("1Orders", source)));
        // Passing groups with different names, Orders and Invoices, to the existing-group check is
        // refused.
        assertThrows(RoutingException.class, () -> groupValidator.validateExistingServiceGroup(group("Orders", source),
                group("Invoices", source), configuration, types));
    }

    @Test
    void groupValidatorWidensInProcessWithAWarning() throws Exception {
        // The validator changes this entry itself to SOURCE_AND_DESTINATION and reports one
        // warning, instead of refusing the group.
        ServiceEntryImpl inProcess = entry("In-Process", false, ServiceUsage.SOURCE_ONLY);
        Collection<ValidationMessage> warnings = validateNew(group("Orders", inProcess, entry("Sink", false, ServiceUsage.DESTINATION_ONLY)));
        assertEquals(ServiceUsage.SOURCE_AND_DESTINATION, inProcess.getServiceUsage());
        assertEquals(1, warnings.size());
        assertEquals(Severity.WARNING, warnings.iterator().next().getSeverity());
    }

    @Test
    void groupValidatorRefusesDeletingDefaultOrAGroupHoldingEventTypes() throws Exception {
        // Orders is built in the persisted model with Source as a source and one event type. It is
        // saved, so the validator reads it back from the configuration.
        com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup orders = configuration.createServiceGroup("Orders");
        orders.addService("Source", false, EServiceUsage.SOURCE_ONLY);
        orders.addEventType(new javax.xml.namespace.QName("urn:orders", "Order"));
        configuration.getServiceGroups().addServiceGroup(orders);
        configuration.saveServiceGroups();

        // Default cannot be deleted, even with the third argument true.
        assertThrows(RoutingException.class, () -> groupValidator.validateDeleteServiceGroup(group("Default"), configuration, true));
        // With false, deleting Orders, which holds an event type, is refused. With true, the same
        // deletion returns without throwing.
        assertThrows(RoutingException.class, () -> groupValidator.validateDeleteServiceGroup(group("Orders"), configuration, false));
        groupValidator.validateDeleteServiceGroup(group("Orders"), configuration, true);
    }

    @Test
    void serviceValidatorRefusesReservedInvalidDuplicateAndRenamedServices() throws Exception {
        // Other is a new, valid name. The last two arguments are empty strings throughout.
        assertTrue(serviceValidator.validateNewService("Other", configuration, hostType, "", "").isEmpty());
        // Each of these is refused as a new name: an empty name, RuntimeConfiguration, in-process
        // whatever its case, source as a case-only variant of the stored Source, a name with a
        // space, and Default. The name is passed as the assertion message, so a failure shows
        // which one it was.
        for (String name : List.of("", "RuntimeConfiguration", "in-process", "source", "Bad Name", "Default")) {
            assertThrows(RoutingException.class, () -> serviceValidator.validateNewService(name, configuration, hostType, "", ""), name);
        }
        // Renaming Source to source passes, so a case-only change counts as the same service.
        // Renaming it to Other is refused.
        assertTrue(serviceValidator.validateExistingService("Source", "source", hostType, "", "").isEmpty());
        assertThrows(RoutingException.class, () -> serviceValidator.validateExistingService("Source", "Other", hostType, "", ""));
    }

    @Test
    void serviceValidatorRefusesDeletingAServiceInUse() throws Exception {
        com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup orders = configuration.createServiceGroup("Orders");
        // Orders refers to the service in lower case as source.
        orders.addService("source", false, EServiceUsage.SOURCE_ONLY);
        configuration.getServiceGroups().addServiceGroup(orders);
        configuration.saveServiceGroups();

        // Deleting Source is still refused, so the use is found regardless of case. Sink, which no
        // group uses, can be deleted.
        assertThrows(RoutingException.class, () -> serviceValidator.validateServiceDeletion("Source", configuration, hostType, "", ""));
        assertTrue(serviceValidator.validateServiceDeletion("Sink", configuration, hostType, "", "").isEmpty());
    }
}
