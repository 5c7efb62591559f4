/*
 * Supplies default behaviour for service types: XML as the only event format in and out, no
 * validation messages, and a generated web UI binding document. getWebUiBinding reads the
 * subclass's instance-view column names and property names and turns each into a
 * PropertyDefinition using the subclass's getMetaData. It passes both lists, together with
 * getDisplayName, to createUiBindingXml, which joins a group definition, an instances view and a
 * data view into one uiBinding XML string. Subclasses must supply the lists, metadata and display
 * name this path depends on.
 */
package com.zallador.event.routing.configuration;

import com.zallador.event.routing.configuration.impl.PropertyDefinition;
import com.zallador.event.routing.configuration.validation.shared.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides a default implementation for {@code ServiceType}.
 */
public abstract class AbstractServiceType implements ServiceType {
    protected static final String EVENT_ROUTING_INTERFACE_NAME = "com.zallador.event.routing.EventRouting";
    protected static final String COMPONENT_INTERFACE_NAME = "com.zallador.event.routing.Component";

    protected static final String EVENT_ROUTING_REF_NAME = "eventRouting";

    /**
     * Used as the groupDef name, as the prefix of every property name and as the data view's
     * groupRef, so these three stay consistent.
     */
    private static final String SERVICE_GROUP = "serviceGroup";

    /**
     * Default implementation returns list with {@code "XML"} as Value.
     * 
     * @return Default implementation returns list with {@code "XML"} as Value.
     */
    @Override
    public List<String> listAcceptedEventFormats() {
        // A new ArrayList is built on every call, so a caller may modify the returned list without
        // affecting later calls.
        List<String> acceptedEventFormats = new ArrayList<>();
        acceptedEventFormats.add("XML");
        return acceptedEventFormats;
    }

    /**
     * Default implementation returns list with {@code "XML"} as Value.
     * 
     * @return Default implementation returns list with {@code "XML"} as Value.
     */
    @Override
    public List<String> listEventFormats() {
        List<String> eventFormats = new ArrayList<>();
        eventFormats.add("XML");
        return eventFormats;
    }

    /**
     * Returns the Web UI binding XML code with the values of {@code getInstancesViewColumnNames()}, {@code getPropertyNames()}, {@code getMetaData()} and the {@code getDisplayName()}.
     * 
     * @return Web UI binding XML code with the values of {@code getInstancesViewColumnNames()}, {@code getPropertyNames()}, {@code getMetaData()} and the {@code getDisplayName()}
     * @throws RoutingException
     *             if the number of instance column values is empty or if the number of properties is empty
     */
    @Override
    public String getWebUiBinding() throws RoutingException {
        List<String> instancesViewColumnNames = getInstancesViewColumnNames();
        List<String> propertyNames = getPropertyNames();
        // Both lists must be non-empty. The data view takes the first column via get(0), and an
        // empty property list would give an empty group definition.
        if (instancesViewColumnNames == null || instancesViewColumnNames.isEmpty()) {
            throw new RoutingException(Messages.getMessage("EDAERBCE0043"));
        }
        if (propertyNames == null || propertyNames.isEmpty()) {
            throw new RoutingException(Messages.getMessage("EDAERBCE0044"));
        }

        List<PropertyDefinition> instancesViewColumnList = new ArrayList<PropertyDefinition>();
        for (String propertyName : instancesViewColumnNames) {
            // getMetaData must return a non-null map for every listed name. A missing display name
            // becomes an empty label, and each flag is true only for a case-insensitive "true", so
            // "TRUE" counts but "yes" or a missing entry does not.
            Map<PropertyOption, String> metaData = this.getMetaData(propertyName);
            String displayName = metaData.get(PropertyOption.PROPERTY_DISPLAYNAME);
            if (displayName == null) {
                displayName = "";
            }
            boolean isRequired = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_REQUIRED));
            boolean isSecure = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_SECURE));
            PropertyDefinition pd = new PropertyDefinition(propertyName, displayName, isRequired, isSecure);
            instancesViewColumnList.add(pd);
        }

        List<PropertyDefinition> propertyList = new ArrayList<PropertyDefinition>();
        // Same conversion as for the columns; a name present in both lists yields two equal
        // definitions built independently.
        for (String propertyName : propertyNames) {
            Map<PropertyOption, String> metaData = this.getMetaData(propertyName);
            String displayName = metaData.get(PropertyOption.PROPERTY_DISPLAYNAME);
            if (displayName == null) {
                displayName = "";
            }
            boolean isRequired = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_REQUIRED));
            boolean isSecure = "true".equalsIgnoreCase(metaData.get(PropertyOption.PROPERTY_IS_SECURE));
            PropertyDefinition pd = new PropertyDefinition(propertyName, displayName, isRequired, isSecure);
            propertyList.add(pd);
        }

        return createUiBindingXml(getDisplayName(), propertyList, instancesViewColumnList);
    }

    private String createUiBindingXml(final String serviceTypeDisplayName, final List<PropertyDefinition> propertyList,
            final List<PropertyDefinition> instancesViewColumnList) {
        // The capacity arguments here and below are only initial sizes; StringBuilder grows as
        // needed.
        StringBuilder xml = new StringBuilder(90);
        // Only the column list feeds the two views; the property list is used solely for the group
        // definition.
        xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n<uiBinding>\n")
                .append(createGroupDef(propertyList))
                .append(createConfigurationInstancesView(serviceTypeDisplayName, instancesViewColumnList))
                .append(createConfigurationDataView(serviceTypeDisplayName, instancesViewColumnList))
                .append("</uiBinding>\n");
        return xml.toString();
    }

    private StringBuilder createGroupDef(final List<PropertyDefinition> propertyList) {
        StringBuilder xml = new StringBuilder(110);
        xml.append("  <groupDef name='").append(SERVICE_GROUP).append("'>\n");
        for (PropertyDefinition pd : propertyList) {
            // For a property host labelled Host, required and not secure, this appends <property
            // name='serviceGroup-host' value='#{host}' required='true' label='Host' type='TextBox'
            // />.
            xml.append("    <property name='").append(SERVICE_GROUP).append('-').append(pd.getName()).append('\'')
                    .append(" value='#{").append(pd.getName()).append("}' required='")
                    .append(pd.isRequired()).append('\'')
                    .append(" label='").append(pd.getDisplayName()).append('\'').append(" type='")
                    .append(getBoxName(pd.isSecured())).append("' />\n");
        }
        xml.append("  </groupDef>\n");
        return xml;
    }

    private String getBoxName(final boolean isSecured) {
        // Secure properties get a masked input box, and all others a plain text box.
        return isSecured ? "PasswordTextBox" : "TextBox";
    }

    private StringBuilder createConfigurationInstancesView(final String serviceTypeDisplayName,
            final List<PropertyDefinition> columnList) {
        StringBuilder xml = new StringBuilder(500);
        // The create action points at configurationDataViewName='ServiceView', which is the name
        // the data view below is given, so the two strings must match.
        xml.append("  <configurationInstancesView>\n").append("    <createAction  label='Create'>\n")
                .append("      <actionParameter name='CreateService' configurationDataViewName='ServiceView'")
                .append(" label='").append(serviceTypeDisplayName).append("' />\n")
                .append("    </createAction>\n")
                .append("    <deleteAction  label='Delete' />\n");

        for (PropertyDefinition pd : columnList) {
            // Each column binds its value expression to the property name and enables sorting and
            // opening the data view.
            xml.append("    <column")
                    .append(" value='#{").append(pd.getName()).append("}'")
                    .append(" label='").append(pd.getDisplayName()).append('\'')
                    .append(" sort='enabled'")
                    .append(" configurationDataView='enabled' />\n");
        }
        xml.append("  </configurationInstancesView>\n");
        return xml;
    }

    private StringBuilder createConfigurationDataView(final String serviceTypeDisplayName,
            final List<PropertyDefinition> columnList) {
        // The first instance-view column supplies the data view's columnValue; getWebUiBinding
        // ensures the list is non-empty before this runs.
        PropertyDefinition firstColumn = columnList.get(0);
        StringBuilder xml = new StringBuilder(250);
        xml.append("  <configurationDataView name='ServiceView'")
                .append(" columnValue='#{").append(firstColumn.getName()).append("}'")
                .append(" value='*'>\n")
                .append("    <editAction label='edit' />\n")
                .append("    <group name='serviceGroupName' groupRef='").append(SERVICE_GROUP).append('\'')
                .append(" label='").append(serviceTypeDisplayName).append("' />\n")
                .append("  </configurationDataView>\n");

        return xml;
    }

    /**
     * Returns an empty Collection-instance.
     * 
     * @return an empty Collection-instance.
     * @throws RoutingException
     *             never thrown by this default implementation
     */
    @Override
    public Collection<ValidationMessage> validateConfigurationValues(Object configurationObject, String runtimeComponentId,
            String instanceId) throws RoutingException {
        // The returned list is immutable, so a caller that tries to add messages to it gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

}
