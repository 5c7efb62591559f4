package com.zallador.event.routing.configuration.impl;

/**
 * A property of a service type as shown in the UI binding: its name, display name and whether it
 * is required and secured.
 */
public class PropertyDefinition {

    private final String name;
    private final String displayName;
    private final boolean required;
    private final boolean secured;

    public PropertyDefinition(final String name, final String displayName, final boolean required, final boolean secured) {
        this.name = name;
        this.displayName = displayName;
        this.required = required;
        this.secured = secured;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSecured() {
        return secured;
    }
}
