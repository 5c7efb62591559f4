package com.zallador.event.routing.configuration.validation.shared;

/**
 * Enumeration for the status of the
 * runtimecomponent that the MWS is connected to.
 * 
 *
 */
public enum RuntimeComponentStatus {
    
    /**
     * Status of a runtime component
     * that cannot be determined.
     */
    UNKNOWN,

    /**
     * Status of a runtime component
     * that is currently reachable.
     */
    ONLINE,
    
    /**
     * Status of a runtime component
     * for which calls have failed.
     */
    FAILED,

    /**
     * Status of a runtime component
     * that is stopped.
     */
    STOPPED
    
}
