package com.zallador.event.routing.configuration;

/**
 * <p>Specifies the severity of {@code ValidationMessage} returned by 
 * {@link com.zallador.event.routing.configuration.ServiceType#validateConfigurationValues(Object, String, String) ServiceType.validateConfigurationValues()}</p>
 */
public enum Severity {
    /**
     * <p>The message is informational
     */
    INFO,

    /**
     * <p>The message describes a condition that the administrator should correct
     */
    WARNING,
    /**
     * <p>The message describes an error in the condition being validated
     */
    ERROR
}
