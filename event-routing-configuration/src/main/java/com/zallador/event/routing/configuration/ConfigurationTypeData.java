package com.zallador.event.routing.configuration;

/**
 * <p>Defines the contract which the {@link com.zallador.event.routing.configuration.ServiceType#getConfigurationTypeData() ServiceType.getConfigurationTypeData()} method needs to return.
 */
public interface ConfigurationTypeData {

    /**
     * <p>Returns the unique identifier of the configuration type; it must match the {@code getName()} value
     * of the {@code ServiceType}
     */
    String getConfigurationTypeId();

    /**
     * <p>Returns the display name of the configuration type; it must match the {@code getDisplayName()} value
     * of the {@code ServiceType}
     */
    String getConfigurationTypeDisplayName();

    /**
     * <p>Returns a description of what the configuration is about
     */
    String getConfigurationTypeDescription();

    /**
     * <p>Returns the unique identifier of the configuration category.
     */
    String getConfigurationTypeCategoryId();

    /**
     * <p>Returns the display name of the configuration category.
     */
    String getConfigurationTypeCategoryDisplayName();

    /**
     * <p>Returns the MIME type or {@code null}
     */
    String getMimeType();

}
