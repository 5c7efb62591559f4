/*
 * Checks how Capacity parses sizes with unit suffixes, when its default handling applies, and
 * which paths StorageLocation accepts. Invalid values make check throw RoutingException, and a
 * valid value gives an empty message collection. An empty capacity string or a disallowed null
 * location string is refused earlier, by the constructor, with IllegalArgumentException.
 */
package com.zallador.event.routing.configuration.validation.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.event.routing.configuration.RoutingException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capacity and storage location rules that the runtime configuration and the assignments
 * rest on.
 */
class CapacityAndStorageLocationTest {

    @TempDir
    Path folder;

    @Test
    void capacityAcceptsUnitsAndRefusesZeroOverflowAndText() throws Exception {
        // K multiplies by 1024 and the suffix ignores case: 3K is 3 × 1024 = 3072, and 2m is 2 ×
        // 1048576 = 2097152.
        assertEquals(3072, new Capacity("3K").getValidCapacityAsLong());
        assertEquals(2097152, new Capacity("2m").getValidCapacityAsLong());
        // 8589934591 × 1073741824 = 2^63 − 2^30, which still fits a signed long. One more,
        // 8589934592G, is exactly 2^63 and overflows, so check throws.
        assertTrue(new Capacity("8589934591G").check().isEmpty());
        assertThrows(RoutingException.class, () -> new Capacity("8589934592G").check());
        assertThrows(RoutingException.class, () -> new Capacity(0).check());
        assertThrows(RoutingException.class, () -> new Capacity("-5K").check());
        // Zero, negative sizes and the two-letter suffix KB are all refused.
        assertThrows(RoutingException.class, () -> new Capacity("4KB").check());
        assertThrows(IllegalArgumentException.class, () -> new Capacity(""));
    }

    @Test
    void defaultCapacityChecksTheDefaultValue() throws Exception {
        // The second argument lists the strings that count as default.
        assertTrue(new Capacity("Default", ServiceGroupAssignValidator.DEFAULT_CONFIGURATION_STRINGS_FOR_CONFIGURATION_CAPACITY).isDefault());
        // A null value counts as default when null is among the default strings, and a default
        // capacity passes check.
        assertTrue(new Capacity((String) null, new String[] { null, "Default" }).check().isEmpty());
        assertTrue(new Capacity(0, true).check().isEmpty());
        // With the default flag set, the capacity resolves to the 1000 passed alongside it, not to
        // the 0.
        assertEquals(1000, new Capacity(0, 1000, true).getValidCapacityAsLong());
        // The default value itself is checked, so a default of -1 fails.
        assertThrows(RoutingException.class, () -> new Capacity(0, -1, true).check());
        // A default capacity without a default value passes check, but asking for its capacity
        // string throws.
        assertThrows(RoutingException.class, () -> new Capacity(0, true).getValidCapacityString());
    }

    @Test
    void storageLocationMustBeAnExistingAbsoluteFolderOrDefault() throws Exception {
        Path file = Files.createFile(folder.resolve("file"));
        assertTrue(new StorageLocation(folder, (Object[]) null).check().isEmpty());
        // A null path, or a string that equals one of the given default strings, is default. This
        // includes a null string when null is among those strings.
        assertTrue(new StorageLocation((Path) null, (Object[]) null).isDefault());
        assertTrue(new StorageLocation((Path) null, (Object[]) null).check().isEmpty());
        assertTrue(new StorageLocation("Default", "Default").isDefault());
        assertTrue(new StorageLocation((Path) null, new Object[] { null }).isDefault());
        assertTrue(new StorageLocation((String) null, "Default", null).isDefault());
        assertThrows(RoutingException.class, () -> new StorageLocation(folder.resolve("missing"), (Object[]) null).check());
        assertThrows(RoutingException.class, () -> new StorageLocation(file, (Object[]) null).check());
        // Path.of(".") exists but is relative, so it is refused.
        assertThrows(RoutingException.class, () -> new StorageLocation(Path.of("."), (Object[]) null).check());
        // A null string with no null among the default strings is refused by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new StorageLocation((String) null, "Default"));
    }
}
