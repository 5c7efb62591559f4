/*
 * Opens the configuration through EventRoutingConfigurationProvider, the way a caller would.
 * Before each test, system properties point it at an empty configuration folder, at an event type
 * store holding one schema with three elements, and at a security file. Each test then works
 * through one area: services, service groups, the runtime configuration, or event type
 * assignments. Together they show the rules the API enforces, such as names that are unique across
 * service types, services in use that cannot be deleted, event types owned by one group, and
 * capacities that must be positive.
 */
package com.zallador.event.routing.basic.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.event.routing.basic.configuration.impl.EventRoutingConfigurationImpl;
import com.zallador.event.routing.configuration.messagingsettings.MessagingSettings;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.xml.namespace.QName;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration API opened through the provider, as a caller opens it.
 */
class EventRoutingConfigurationTest {

    /**
     * The three names match the global elements declared in orders.xsd, so the store yields
     * exactly these event types.
     */
    private static final String NS = "urn:orders";
    private static final QName ORDER = new QName(NS, "Order");
    private static final QName REFUND = new QName(NS, "Refund");
    private static final QName INVOICE = new QName(NS, "Invoice");

    @TempDir
    Path folder;

    private EventRoutingConfiguration configuration;

    @BeforeEach
    void open() throws Exception {
        Path store = Files.createDirectories(folder.resolve("store"));
        // The schema's target namespace is NS, and its three global elements become the store's
        // event types.
        Files.writeString(store.resolve("orders.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS
                + "'><xs:element name='Order'/><xs:element name='Refund'/><xs:element name='Invoice'/></xs:schema>");
        // The decryptor below works with "secret", so the trailing newline is not part of the key
        // read from this file.
        Files.writeString(folder.resolve("security"), "secret\n");
        // The properties must be set before the provider call, because opening reads them; the
        // config folder does not exist yet, and opening creates it.
        System.setProperty(EventRoutingConfigurationProvider.CONFIGURATION_DIRECTORY, folder.resolve("config").toString());
        System.setProperty(EventRoutingConfigurationProvider.EVENT_TYPE_STORE_LOCATION, store.toString());
        System.setProperty(EventRoutingConfigurationProvider.SECURITY_FILE_LOCATION, folder.resolve("security").toString());
        configuration = EventRoutingConfigurationProvider.getEventRoutingConfiguration();
    }

    @AfterEach
    void clearProperties() {
        // Cleared so that other test classes do not open their configuration with this temporary
        // folder.
        System.clearProperty(EventRoutingConfigurationProvider.CONFIGURATION_DIRECTORY);
        System.clearProperty(EventRoutingConfigurationProvider.EVENT_TYPE_STORE_LOCATION);
        System.clearProperty(EventRoutingConfigurationProvider.SECURITY_FILE_LOCATION);
    }

    /**
     * Builds the smallest settings the store accepts; the alias becomes the service name, as the
     * check of getServiceName shows.
     */
    static MessagingSettings messaging(String alias, String password) {
        MessagingSettings settings = new MessagingSettings();
        settings.setMessaging(new MessagingSettings.Messaging());
        settings.getMessaging().setAlias(alias);
        settings.getMessaging().setDescription("Messaging " + alias);
        settings.getMessaging().setProvider(new MessagingSettings.Messaging.Provider());
        settings.getMessaging().getProvider().setURL("nsp://localhost:9000");
        settings.getMessaging().getProvider().setAuth(new MessagingSettings.Messaging.Provider.Auth());
        settings.getMessaging().getProvider().getAuth().setUser("user");
        settings.getMessaging().getProvider().getAuth().setPassword(password);
        return settings;
    }

    private static Set<String> names(ServiceGroup group) {
        return group.getServiceEntries().stream().map(ServiceEntry::getServiceName).collect(Collectors.toSet());
    }

    @Test
    void openingFillsANewFolderAndWiresStoreAndServiceTypes() throws Exception {
        // Opening a new folder writes the service group file at once.
        assertTrue(Files.exists(folder.resolve("config/event/routing/servicegroups/service-groups.json")));
        ServiceGroup defaultGroup = configuration.retrieveDefaultServiceGroup();
        // A fresh default group holds only the in-process service and every event type of the
        // store, and no messaging service is stored yet.
        assertEquals(Set.of("In-Process"), names(defaultGroup));
        assertEquals(Set.of(ORDER, REFUND, INVOICE), Set.copyOf(defaultGroup.getEventTypes()));
        assertTrue(configuration.retrieveServices(MessagingSettings.class).isEmpty());
    }

    @Test
    void servicesAreStoredEncryptedRetrievedAndDeletedWhenUnused() throws Exception {
        MessagingSettings settings = messaging("Orders", "pw");
        // A valid service gives an empty result from storeService.
        assertTrue(configuration.storeService(settings).isEmpty());
        assertEquals("Orders", configuration.getServiceName(settings));

        // The password comes back in its stored "ENC(...)" form, so retrieval does not decrypt it.
        MessagingSettings stored = configuration.retrieveServices(MessagingSettings.class).get("Orders");
        String password = stored.getMessaging().getProvider().getAuth().getPassword();
        assertTrue(password.startsWith("ENC(") && password.endsWith(")"), password);
        StandardPBEStringEncryptor decryptor = new StandardPBEStringEncryptor();
        decryptor.setPassword("secret");
        // Strips the four characters "ENC(" and the closing ")", then decrypts with the security
        // file's password to get "pw" back.
        assertEquals("pw", decryptor.decrypt(password.substring(4, password.length() - 1)));
        assertEquals(Set.of("Orders"), configuration.retrieveServices().keySet());
        // The name "In-Process" is held by the built-in service, so a messaging service of that
        // name is refused.
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.storeService(messaging("In-Process", "pw")));

        // A group that references Orders blocks its deletion; once the group is deleted, the
        // service can go.
        configuration.storeServiceGroups(configuration.createServiceGroup("Group",
                configuration.createServiceEntry("Orders", false, ServiceUsage.DESTINATION_ONLY)));
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.deleteService("Orders"));
        configuration.deleteServiceGroups("Group");
        configuration.deleteService("Orders");
        assertTrue(configuration.retrieveServices().isEmpty());

        // a name held by a service of another type is refused, though this type has a service
        configuration.storeService(messaging("Billing", "pw"));
        // Each service is kept as service-<name>.json in a folder of its type; moving the file
        // makes Billing look like a service of another type.
        Path services = folder.resolve("config/event/routing/services");
        Files.createDirectories(services.resolve("Other"));
        Files.move(services.resolve("UniversalMessaging/service-Billing.json"), services.resolve("Other/service-Billing.json"));
        configuration.storeService(settings);
        // Billing is refused because another type holds the name, and no file for it is written
        // back into this type's folder.
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.storeService(messaging("Billing", "pw")));
        assertFalse(Files.exists(services.resolve("UniversalMessaging/service-Billing.json")));
    }

    @Test
    void serviceGroupsAreStoredRetrievedAndDeleted() throws Exception {
        configuration.storeService(messaging("Orders", "pw"));
        ServiceGroup group = configuration.createServiceGroup("OrderGroup",
                configuration.createServiceEntry("Orders", true, ServiceUsage.SOURCE_ONLY));
        // ORDER moves into the new group, so the default group keeps only REFUND and INVOICE; the
        // count of 2 is Default plus OrderGroup.
        group.addEventType(ORDER);
        assertTrue(configuration.storeServiceGroups(group).isEmpty());

        ServiceGroup stored = configuration.retrieveServiceGroup("OrderGroup");
        ServiceEntry entry = stored.getServiceEntries().iterator().next();
        assertEquals("Orders", entry.getServiceName());
        assertEquals(ServiceUsage.SOURCE_ONLY, entry.getServiceUsage());
        assertTrue(entry.isServiceReliable());
        assertEquals(Set.of(ORDER), Set.copyOf(stored.getEventTypes()));
        assertEquals(Set.of(REFUND, INVOICE), Set.copyOf(configuration.retrieveDefaultServiceGroup().getEventTypes()));
        assertEquals(2, configuration.retrieveServiceGroups().size());

        ServiceGroup other = configuration.createServiceGroup("OtherGroup", configuration.createInProcessServiceEntry(false));
        other.addEventType(ORDER);
        // ORDER already belongs to OrderGroup, so a second group claiming it is refused; the
        // default group itself cannot be deleted.
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.storeServiceGroups(other));
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.deleteServiceGroups("Default"));

        configuration.deleteServiceGroups("OrderGroup");
        assertEquals(null, configuration.retrieveServiceGroup("OrderGroup"));
        // Deleting OrderGroup returns ORDER to the default group, which again holds all 3 event
        // types.
        assertEquals(3, configuration.retrieveDefaultServiceGroup().getEventTypes().size());
    }

    @Test
    void runtimeConfigurationIsCheckedStoredAndRetrieved() throws Exception {
        // A new configuration uses the default storage location and an in-memory capacity of 1000.
        RuntimeConfiguration runtime = configuration.retrieveRuntimeConfiguration();
        assertTrue(runtime.isDefaultStorageLocation());
        assertEquals(1000, runtime.getDefaultInMemoryCapacity());

        runtime.setStorageLocation(folder);
        runtime.setDefaultInMemoryCapacity(2048);
        assertTrue(configuration.storeRuntimeConfiguration(runtime).isEmpty());
        RuntimeConfiguration stored = configuration.retrieveRuntimeConfiguration();
        assertFalse(stored.isDefaultStorageLocation());
        assertEquals(folder, stored.getStorageLocation());
        assertEquals(2048, stored.getDefaultInMemoryCapacity());
        // The on-disk capacity was never set, so it keeps its default of 1000000.
        assertEquals(1000000, stored.getDefaultOnDiskCapacity());

        // A storage location that does not exist is refused, and so is an on-disk capacity of 0.
        runtime.setStorageLocation(folder.resolve("missing"));
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.storeRuntimeConfiguration(runtime));
        runtime.setStorageLocation(folder);
        runtime.setDefaultOnDiskCapacity(0);
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.storeRuntimeConfiguration(runtime));
    }

    @Test
    void eventTypeAssignmentsAreCheckedStoredAndRetrieved() throws Exception {
        // Only the in-memory capacity is set; every other value stays marked as default.
        EventTypeAssignment assignment = new EventRoutingConfigurationImpl.EventTypeAssignmentImpl();
        assignment.setInMemoryCapacity(500);
        assertTrue(configuration.storeEventTypeAssignments(Map.of(ORDER, assignment)).isEmpty());

        Map<QName, EventTypeAssignment> assignments = configuration.retrieveEventTypeAssignments();
        // All three event types are returned although only ORDER was stored; the others carry
        // default flags and the defaults 1000 and 1000000.
        assertEquals(Set.of(ORDER, REFUND, INVOICE), assignments.keySet());
        assertEquals(500, assignments.get(ORDER).getInMemoryCapacity());
        assertFalse(assignments.get(ORDER).isInMemoryCapacityDefault());
        assertTrue(assignments.get(ORDER).isOnDiskCapacityDefault());
        assertEquals(1000000, assignments.get(ORDER).getOnDiskCapacity());
        assertTrue(assignments.get(REFUND).isInMemoryCapacityDefault());
        assertEquals(1000, assignments.get(REFUND).getInMemoryCapacity());

        // a change to one default event type leaves the other default types at their defaults
        assignments.get(REFUND).setInMemoryCapacity(700);
        // The whole retrieved map is stored back with REFUND changed, yet INVOICE still reports
        // default, so values filled in from the defaults are not saved as explicit values.
        configuration.storeEventTypeAssignments(assignments);
        assertEquals(700, configuration.retrieveEventTypeAssignments().get(REFUND).getInMemoryCapacity());
        assertTrue(configuration.retrieveEventTypeAssignments().get(INVOICE).isInMemoryCapacityDefault());

        EventTypeAssignment unknown = new EventRoutingConfigurationImpl.EventTypeAssignmentImpl();
        // An event type missing from the store is refused, and so is an on-disk capacity of 0.
        assertThrows(EventRoutingConfigurationException.class,
                () -> configuration.storeEventTypeAssignments(Map.of(new QName(NS, "Unknown"), unknown)));
        EventTypeAssignment zero = new EventRoutingConfigurationImpl.EventTypeAssignmentImpl();
        zero.setOnDiskCapacity(0);
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.storeEventTypeAssignments(Map.of(ORDER, zero)));
    }

    @Test
    void retrievingBeforeStoringIsRefused() throws Exception {
        // Without the runtime file, both runtime and assignment retrieval fail, while the default
        // service group, kept in another file, still loads.
        Files.delete(folder.resolve("config/event/routing/runtime/configuration.json"));
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.retrieveRuntimeConfiguration());
        assertThrows(EventRoutingConfigurationException.class, () -> configuration.retrieveEventTypeAssignments());
        assertNotNull(configuration.retrieveDefaultServiceGroup());
    }
}
