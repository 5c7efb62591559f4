package com.zallador.event.routing.basic.configuration;

import java.nio.file.Path;

/**
 * A simple abstraction that introduces an ability to specify default and custom settings for Event Routing runtime node.
 */
public interface RuntimeConfiguration
{
    /**
     * Retrieves storage location for storing Nerv file store(s).
     * 
     * @return storage location.
     */
    Path getStorageLocation();

    /**
     * Sets storage location for storing Nerv file store(s) to the specified one.
     * 
     * @param storageLocation   user defined storage location.
     */
    void setStorageLocation(Path storageLocation);

    /**
     * Sets storage location for storing Nerv file store(s) to the default location.
     */
    void setDefaultStorageLocation();

    /**
     * Retrieves flag indicating whether storage location for storing Nerv file store(s) is set to default location.
     * 
     * @return true if storage location is default.
     */
    boolean isDefaultStorageLocation();

    /**
     * Retrieves the amount of events stored on disk in Nerv to be used by default, unless user configured Event Type with specific values.
     * 
     * @return disk capacity used by default for storing events in Nerv.
     */
    long getDefaultOnDiskCapacity();

    /**
     * Sets the amount of events stored on disk in Nerv to be used by default, unless user configured Event Type with specific values.
     * 
     * @param defaultOnDiskCapacity disk capacity to be set.
     */
    void setDefaultOnDiskCapacity(long defaultOnDiskCapacity);

    /**
     * Retrieves the amount of events stored in memory in Nerv to be used by default, unless user configured Event Type with specific values.
     * 
     * @return memory capacity used by default for storing events in Nerv.
     */
    long getDefaultInMemoryCapacity();

    /**
     * Sets the amount of events stored in memory in Nerv to be used by default, unless user configured Event Type with specific values.
     * 
     * @param defaultInMemoryCapacity memory capacity to be set.
     */
    void setDefaultInMemoryCapacity(long defaultInMemoryCapacity);
}
