/*
 * Reports a runtime component's id and status, which RuntimeValidator reads when a storage
 * location changes.
 */
package com.zallador.event.routing.configuration.validation.shared;

import java.io.IOException;

public interface RuntimeValidationManager {
    
    public RuntimeComponentStatus getRuntimeComponentStatus() throws IOException;

    public String getRuntimeComponentId();

}
