package com.zallador.event.routing.configuration.persistence.api.impl;

import java.nio.file.Path;

/**
 * Capacities are kept as human-readable strings such as "512M", and the AsLong getters give bytes.
 * The default capacities apply to every event type that has no setting of its own.
 * DEFAULT_STORAGE_LOCATION is the marker value "Default", not a path.
 */
public interface RuntimeConfiguration {

	/**
	 * Default storage location value
	 */
	public static final String DEFAULT_STORAGE_LOCATION = "Default";

	/**
	 * Get the storage location
	 * @return the storage location
	 */
	Path getStorageLocationPath();
	
	/**
	 * Set the storage location
	 */
	void setStorageLocationPath(Path location);
		
	/**
	 * Set the capacity an event type may use if not explicitly overwritten by an
	 * event type setting
	 * 
	 * @param onDiskCapacity on disk capacity in human readable format
	 */
	void setDefaultOnDiskCapacity(String onDiskCapacity);
	
	/**
	 * @return on disk capacity as configured
	 */
	String getDefaultOnDiskCapacity();
	
	/**
	 * @return on disk capacity in bytes
	 */
	long getDefaultOnDiskCapacityAsLong();
	
	/**
	 * Set the capacity an event type may use if not explicitly overwritten by an
	 * event type setting
	 * 
	 * @param inMemoryCapacity in memory capacity in human readable format
	 */
	void setDefaultInMemoryCapacity(String inMemoryCapacity);
	
	/**
	 * @return in memory capacity as configured
	 */
	String getDefaultInMemoryCapacity();
	
	/**
	 * @return in memory capacity in bytes
	 */
	long getDefaultInMemoryCapacityAsLong();

	/**
	 * Get the synchronous socket send batch size
	 * @return the synchronous socket send batch size
	 */
	long getSyncBatchSize();
	
	/**
	 * Set the synchronous socket send batch size
	 * @param syncBatchSize the synchronous socket send batch size
	 */
	void setSyncBatchSize(long syncBatchSize);
	
	/**
	 * Get the synchronous socket send timeout
	 * @return the synchronous socket send timeout
	 */
	long getSyncTimeout();
	
	/**
	 * Set the synchronous socket send timeout
	 * @param syncTimeout the synchronous socket send timeout
	 */
	void setSyncTimeout(long syncTimeout);
	
}
