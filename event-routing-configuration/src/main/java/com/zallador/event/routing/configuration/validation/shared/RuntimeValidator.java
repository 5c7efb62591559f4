package com.zallador.event.routing.configuration.validation.shared;

import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.Severity;
import com.zallador.event.routing.configuration.ValidationMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *  Utility class to contain runtime component form validation.
 *
 */
public class RuntimeValidator extends BasicValidator {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeValidator.class);
    
    public static final String DEFAULT_STORAGE_LOCATION = "Default";
    
   
    public static final long DEFAULT_IN_MEM_CAPACITY = 1000L;
    public static final long DEFAULT_ON_DISK_CAPACITY = 1000000L;

    public static final String DEFAULT_IN_MEM_STRING = "Default";
    public static final String DEFAULT_ON_DISK_STRING = "Default";
    
    
    /**
     * Checks the runtime component status when the storage location has changed.
     * If the status is null or UNKNOWN, a warning is returned.
     * For an OSGI-SPM runtime component that is ONLINE, a warning is added.
     * Any other runtime component must be FAILED or STOPPED, otherwise an exception is thrown.
     * In the known-status cases an INFO message about the changed location is added as well.
     * @param newStorageLocation
     * @param oldStorageLocation
     * @param validationManager
     * @return the validation messages, empty if the storage location has not changed
     * @throws IOException
     * @throws RoutingException
     */
    public Collection<ValidationMessage> checkRuntimeStatusForPathChanged(
            StorageLocation newStorageLocation, StorageLocation oldStorageLocation, RuntimeValidationManager validationManager) throws IOException, RoutingException {
        
       
    
        // oldStorageLocation must be non-null. Only a real change yields any messages.
        if (!oldStorageLocation.equals(newStorageLocation)) {
            ArrayList<ValidationMessage> collections = new ArrayList<>();
            // The id must be non-null whenever a status is known, because it is searched for
            // "OSGI-SPM".
            String runtimeComponentId = validationManager.getRuntimeComponentId();
            RuntimeComponentStatus runtimeComponentStatus = validationManager.getRuntimeComponentStatus();
            // An unknown status yields only a warning, without the INFO message about the location
            // change.
            if (runtimeComponentStatus == null
                    || runtimeComponentStatus == RuntimeComponentStatus.UNKNOWN) {

                ValidationMessage warning = ValidationMessage.Factory.create(Severity.WARNING,
                    Messages.getMessage("EDAERBCW0037"), "");
                collections.add(warning);
                return collections;
            }


            // For an OSGI-SPM component, any known status is accepted. ONLINE only adds a warning
            // before the INFO message.
            if (runtimeComponentId.contains("OSGI-SPM")) {

                if (runtimeComponentStatus == RuntimeComponentStatus.ONLINE) {
                    
                    ValidationMessage warning = ValidationMessage.Factory.create(Severity.WARNING,
                            Messages.getMessage("EDAERBCW0039", runtimeComponentId, newStorageLocation), "");
                    collections.add(warning);
    
                }
            } else {

                // unless the runtime component reports FAILED or STOPPED, we reject the form as invalid.
                if (runtimeComponentStatus != RuntimeComponentStatus.FAILED && runtimeComponentStatus != RuntimeComponentStatus.STOPPED) {
                    // ONLINE and any other status throw here, so the INFO message below is never
                    // added.
                    throwCVE(Messages.getMessage("EDAERBCE0038", runtimeComponentId), logger);
                }
            }

            ValidationMessage warning = ValidationMessage.Factory.create(Severity.INFO, Messages.getMessage(
                    "EDAERBCI0036", oldStorageLocation, newStorageLocation), "");
            collections.add(warning);
            return collections;
        }
        return Collections.emptyList();
    }

    /**
     * Checks run in order, and the first invalid value throws. The remaining values are then not
     * checked.
     */
    public Collection<ValidationMessage> checkRuntimeConfigurationData(StorageLocation storageLocation, Capacity defaultInMemoryCapacity,
            Capacity defaultOnDiskCapacity) throws RoutingException {
        
        Collection<ValidationMessage> messages = new ArrayList<>();
        messages.addAll(storageLocation.check());
        messages.addAll(defaultInMemoryCapacity.check());
        messages.addAll(defaultOnDiskCapacity.check());
        return messages;
    }
    
}
