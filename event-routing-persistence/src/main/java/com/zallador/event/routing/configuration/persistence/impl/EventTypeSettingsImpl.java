/*
 * Holds one event type's on-disk and in-memory capacity strings under the JSON field names given
 * by the two constants. It converts each string to a byte count through
 * ConversionHelper.convertToLong, falling back to -1. Equality and hashing use these converted
 * numbers, not the raw strings.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeSettings;

/**
 * NON_EMPTY makes Jackson omit null or empty capacity strings when writing JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventTypeSettingsImpl implements EventTypeSettings {

	/**
	 * Default capacity value
	 */
	private static final int DEFAULT_CAPACITY = -1;

	public static final String TYPE_ON_DISK_CAPACITY = "on-disk-capacity";
	private String onDiskCapacity;

	public static final String TYPE_IN_MEMORY_CAPACITY = "in-memory-capacity";
	private String inMemoryCapacity;
	

	@Override
	@JsonGetter(TYPE_ON_DISK_CAPACITY)
	public String getOnDiskCapacity() {
		return onDiskCapacity;
	}

	@Override
	@JsonSetter(TYPE_ON_DISK_CAPACITY)
	public void setOnDiskCapacity(String onDiskCapacity) {
		this.onDiskCapacity = onDiskCapacity;
	}

	@Override
	@JsonGetter(TYPE_IN_MEMORY_CAPACITY)
	public String getInMemoryCapacity() {
		return inMemoryCapacity;
	}

	@Override
	@JsonSetter(TYPE_IN_MEMORY_CAPACITY)
	public void setInMemoryCapacity(String inMemoryCapacity) {
		this.inMemoryCapacity = inMemoryCapacity;
	}
	
	@Override
	@JsonIgnore
	public long getOnDiskCapacityAsLong() {
		return ConversionHelper.convertToLong(onDiskCapacity, DEFAULT_CAPACITY);
	}
	
	@Override
	@JsonIgnore
	public long getInMemoryCapacityAsLong() {
		return ConversionHelper.convertToLong(inMemoryCapacity, DEFAULT_CAPACITY);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing the converted values keeps this consistent with equals, so "1K" and "1024" hash
		// alike. Each long folds its high 32 bits into the low ones before the cast to int.
		long inMemoryCapacityAsLong = this.getInMemoryCapacityAsLong();
		long onDiskCapacityAsLong = this.getOnDiskCapacityAsLong();
		result = prime * result + (int) (inMemoryCapacityAsLong ^ (inMemoryCapacityAsLong >>> 32));
		result = prime * result + (int) (onDiskCapacityAsLong ^ (onDiskCapacityAsLong >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		EventTypeSettingsImpl other = (EventTypeSettingsImpl) obj;
		// Compares parsed byte counts. For example, "1k" equals "1024", and null equals "0"
		// because both become -1.
		return (this.getInMemoryCapacityAsLong() == other.getInMemoryCapacityAsLong()) && 
			   (this.getOnDiskCapacityAsLong() == other.getOnDiskCapacityAsLong());
	}
}
