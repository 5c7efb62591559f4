/*
 * Checks the XML UI binding that AbstractServiceType builds from HostServiceType's property names,
 * metadata, display name and column names, and checks that it refuses an empty or null list. Each
 * assertion passes the whole binding as its message, so a failure prints the generated XML.
 */
package com.zallador.event.routing.configuration;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The UI binding that AbstractServiceType builds from a caller's own service type.
 */
class AbstractServiceTypeTest {

    @Test
    void uiBindingListsThePropertiesAndColumnsOfTheServiceType() throws Exception {
        String binding = new HostServiceType(true, true).getWebUiBinding();

        assertTrue(binding.startsWith("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n<uiBinding>\n  <groupDef name='serviceGroup'>\n"), binding);
        // The metadata value "TRUE" in upper case still yields required='true'.
        assertTrue(binding.contains("    <property name='serviceGroup-host' value='#{host}' required='true' label='Host' type='TextBox' />\n"), binding);
        // port has no metadata, so it gets an empty label and required='false'.
        assertTrue(binding.contains("    <property name='serviceGroup-port' value='#{port}' required='false' label='' type='TextBox' />\n"), binding);
        // The secure flag in password's metadata selects the PasswordTextBox widget.
        assertTrue(binding.contains("    <property name='serviceGroup-password' value='#{password}' required='false' label='Password' type='PasswordTextBox' />\n"), binding);
        // The action label comes from getDisplayName.
        assertTrue(binding.contains("      <actionParameter name='CreateService' configurationDataViewName='ServiceView' label='Host Service' />\n"), binding);
        assertTrue(binding.contains("    <column value='#{host}' label='Host' sort='enabled' configurationDataView='enabled' />\n"), binding);
        assertTrue(binding.contains("  <configurationDataView name='ServiceView' columnValue='#{host}' value='*'>\n"), binding);
        assertTrue(binding.endsWith("  </configurationDataView>\n</uiBinding>\n"), binding);
    }

    @Test
    void uiBindingRefusesEmptyLists() {
        HostServiceType noColumns = new HostServiceType(true, true);
        // An emptied column list and a null property list both make getWebUiBinding throw instead
        // of returning XML.
        noColumns.columnNames.clear();
        assertThrows(RoutingException.class, noColumns::getWebUiBinding);
        HostServiceType noProperties = new HostServiceType(true, true);
        noProperties.propertyNames = null;
        assertThrows(RoutingException.class, noProperties::getWebUiBinding);
    }
}
