/*
 * Checks two validators that callers run on their forms. ServiceGroupAssignValidator checks a form
 * of event type assignments against an event type store and a persisted configuration.
 * RuntimeValidator checks storage location and capacity changes against the state of a runtime
 * component. assignValidator writes a single schema into a temporary store folder, so only Order
 * and Refund in urn:orders exist. runtime stubs RuntimeValidationManager with a fixed status and
 * id. severities reduces returned messages to their severities, in order, so tests can compare
 * them.
 */
package com.zallador.event.routing.configuration.validation.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.eda.store.api.factory.EventTypeStoreFactory;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.Severity;
import com.zallador.event.routing.configuration.ValidationMessage;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The validators that callers run on their own forms.
 */
class FormValidatorsTest {

    private static final String NS = "urn:orders";

    @TempDir
    Path folder;

    private ServiceGroupAssignValidator assignValidator() throws Exception {
        Path store = Files.createDirectories(folder.resolve("store"));
        Files.writeString(store.resolve("orders.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS
                + "'><xs:element name='Order'/><xs:element name='Refund'/></xs:schema>");
        ServiceGroupAssignValidator validator = new ServiceGroupAssignValidator();
        validator.setEventTypeStore(EventTypeStoreFactory.createEventTypeStore(store.toString()));
        return validator;
    }

    private static JaxbServiceGroupAssignment form(JaxbEventTypeAssignment... types) {
        JaxbServiceGroupAssignment form = new JaxbServiceGroupAssignment();
        // List.of rejects null elements, so every assignment passed in must be non-null. The copy
        // gives the form a modifiable list.
        form.setTypes(new ArrayList<>(List.of(types)));
        return form;
    }

    @Test
    void serviceGroupAssignmentFormIsChecked() throws Exception {
        ServiceGroupAssignValidator validator = assignValidator();
        // The configuration lives in a config subfolder of the same temporary folder, apart from
        // the store.
        PersistedConfiguration configuration = PersistedConfigurationFactory.createFilePersistedConfiguration(folder.resolve("config"));

        // A call that returns without throwing means the form is valid. Both default and Default
        // in the fourth argument pass, as do "Default", "", "2K" and "1G" in the last two
        // arguments.
        validator.validateExistingServiceGroups(configuration, form(
                new JaxbEventTypeAssignment("Order", NS, NS, "default", "Default", ""),
                new JaxbEventTypeAssignment("Refund", NS, NS, "Default", "2K", "1G")));

        // Assigning the same event type twice in one form is refused.
        assertThrows(RoutingException.class, () -> validator.validateExistingServiceGroups(configuration, form(
                new JaxbEventTypeAssignment("Order", NS, NS, "Default", null, null),
                new JaxbEventTypeAssignment("Order", NS, NS, "Default", null, null))));
        // Unknown in the fourth argument is refused where Default passes.
        assertThrows(RoutingException.class, () -> validator.validateExistingServiceGroups(configuration, form(
                new JaxbEventTypeAssignment("Order", NS, NS, "Unknown", null, null))));
        // Invoice is not an element of the schema written to the store, so it is refused.
        assertThrows(RoutingException.class, () -> validator.validateExistingServiceGroups(configuration, form(
                new JaxbEventTypeAssignment("Invoice", NS, NS, "Default", null, null))));
        // "0" in the fifth argument is refused, which matches Capacity's refusal of zero.
        assertThrows(RoutingException.class, () -> validator.validateExistingServiceGroups(configuration, form(
                new JaxbEventTypeAssignment("Order", NS, NS, "Default", "0", null))));
    }

    private static RuntimeValidationManager runtime(RuntimeComponentStatus status, String id) {
        return new RuntimeValidationManager() {
            @Override
            public RuntimeComponentStatus getRuntimeComponentStatus() {
                return status;
            }

            @Override
            public String getRuntimeComponentId() {
                return id;
            }
        };
    }

    private static List<Severity> severities(Collection<ValidationMessage> messages) {
        List<Severity> severities = new ArrayList<>();
        messages.forEach(message -> severities.add(message.getSeverity()));
        return severities;
    }

    @Test
    void storageLocationChangeDependsOnTheRuntimeStatus() throws Exception {
        RuntimeValidator validator = new RuntimeValidator();
        StorageLocation old = new StorageLocation(folder, (Object[]) null);
        StorageLocation changed = new StorageLocation(folder.resolve("new"), (Object[]) null);

        // An unchanged path gives no messages, even while the runtime is online.
        assertTrue(validator.checkRuntimeStatusForPathChanged(new StorageLocation(folder, (Object[]) null), old,
                runtime(RuntimeComponentStatus.ONLINE, "Server")).isEmpty());
        // With the status UNKNOWN, a changed path gives only a warning.
        assertEquals(List.of(Severity.WARNING), severities(validator.checkRuntimeStatusForPathChanged(changed, old,
                runtime(RuntimeComponentStatus.UNKNOWN, "Server"))));
        // Online with id OSGI-SPM-1 gives a warning followed by an info message, while the same
        // status with id Server throws. The result therefore depends on the id as well as on the
        // status.
        assertEquals(List.of(Severity.WARNING, Severity.INFO), severities(validator.checkRuntimeStatusForPathChanged(changed, old,
                runtime(RuntimeComponentStatus.ONLINE, "OSGI-SPM-1"))));
        assertThrows(RoutingException.class, () -> validator.checkRuntimeStatusForPathChanged(changed, old,
                runtime(RuntimeComponentStatus.ONLINE, "Server")));
        // A stopped runtime turns the changed path into a single info message.
        assertEquals(List.of(Severity.INFO), severities(validator.checkRuntimeStatusForPathChanged(changed, old,
                runtime(RuntimeComponentStatus.STOPPED, "Server"))));
    }

    @Test
    void runtimeConfigurationDataChecksLocationAndCapacities() throws Exception {
        RuntimeValidator validator = new RuntimeValidator();
        // The arguments are the location followed by the two capacities, and valid values give an
        // empty collection.
        assertTrue(validator.checkRuntimeConfigurationData(new StorageLocation(folder, (Object[]) null),
                new Capacity("1K"), new Capacity("1M")).isEmpty());
        // A capacity given as the text "none" is refused by throwing.
        assertThrows(RoutingException.class, () -> validator.checkRuntimeConfigurationData(
                new StorageLocation(folder, (Object[]) null), new Capacity("1K"), new Capacity("none")));
    }
}
