package com.zallador.event.routing.configuration.persistence.api.impl;

/**
 * Configuration settings for an event type
 */
public interface EventTypeSettings {

	/**
	 * @return on disk capacity as configured
	 */
	public String getOnDiskCapacity();
	
	/**
	 * @return on disk capacity in bytes
	 */
	public long getOnDiskCapacityAsLong();
	
	/**
	 * @param onDiskCapacity on disk capacity in human readable format
	 */
	public void setOnDiskCapacity(String onDiskCapacity);
	
	/**
	 * @return in memory capacity as configured
	 */
	public String getInMemoryCapacity();
	
	/**
	 * @return in memory capacity in bytes
	 */
	public long getInMemoryCapacityAsLong();
	
	/**
	 * @param inMemoryCapacity in memory capacity in human readable format
	 */
	public void setInMemoryCapacity(String inMemoryCapacity);
	
}
