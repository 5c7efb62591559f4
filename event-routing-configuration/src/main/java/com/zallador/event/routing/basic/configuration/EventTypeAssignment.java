package com.zallador.event.routing.basic.configuration;

/**
 * A simple abstraction that represents a mapping between assigned Nerv memory/disk capacities to Event Type.
 * Memory capacity specifies the amount of events of specified Event Type that can be stored in memory in Nerv.
 * Disk capacity specifies the amount of events of specified Event Type that can be stored on disk in Nerv.
 */
public interface EventTypeAssignment {
	/**
	 * Retrieves assigned memory capacity, that represents the amount of events of specified Event Type
	 * that can be stored in memory in Nerv.
	 * 
     * @return amount of memory dedicated to store events of specified Event Type in Nerv.
	 */
	long getInMemoryCapacity();

	/**
	 * Sets assigned memory capacity (number of events of referenced Event Type to be stored in memory).
	 * 
	 * @param inMemoryCapacity capacity number to be set.
	 */
	void setInMemoryCapacity(long inMemoryCapacity);

	/**
	 * Sets assigned memory capacity to default.
	 */
	void setInMemoryCapacityDefault();

	/**
	 * Retrieves flag indicating that assigned memory capacity is default one.
	 * 
	 * @return true if assigned memory capacity is set to default, false otherwise.
	 */
	boolean isInMemoryCapacityDefault();

    /**
	 * Retrieves assigned disk capacity, that represents the amount of events of specified Event Type
	 * that can be stored on disk in Nerv.
	 *
     * @return disk capacity dedicated to store events of specified Event Type in Nerv.
	 */
	long getOnDiskCapacity();

	/**
	 * Sets assigned disk capacity (number of events of referenced Event Type to be stored on disk).
	 * 
	 * @param onDiskCapacity capacity number to be set.
	 */
	void setOnDiskCapacity(long onDiskCapacity);

	/**
	 * Sets assigned disk capacity to default.
	 */
	void setOnDiskCapacityDefault();

	/**
	 * Retrieves flag indicating that assigned disk capacity is default one.
	 * 
	 * @return true if assigned disk capacity is set to default, false otherwise.
	 */
	boolean isOnDiskCapacityDefault();
}
