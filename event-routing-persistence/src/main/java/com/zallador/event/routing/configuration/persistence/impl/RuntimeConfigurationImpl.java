/*
 * Holds the runtime settings as a Jackson-mapped bean: each JSON key such as "storage-location" or
 * "sync-timeout" is bound through an annotated getter/setter pair, while the @JsonIgnore accessors
 * give typed views of the same fields. Capacities are kept as the raw strings read from JSON and
 * are turned into numbers only when the AsLong getters are called. The storage location is one
 * string shared by the string accessors and the Path accessors.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;

@JsonInclude(JsonInclude.Include.NON_EMPTY) // by default, null or empty properties are not included in JSON representation
public class RuntimeConfigurationImpl implements RuntimeConfiguration {
	private static final int DEFAULT_IN_MEM_CAPACITY = 1000;
	private static final int DEFAULT_ON_DISK_CAPACITY = 1000000;
	/**
	 * The string defaults mirror the numeric ones, so an untouched instance holds "1000000" and
	 * "1000" as text, and the numeric fallbacks passed to ConversionHelper stay in step with them.
	 */
	private static final String DEFAULT_ON_DISK_STRING = String.valueOf(DEFAULT_ON_DISK_CAPACITY);
	private static final String DEFAULT_IN_MEM_STRING = String.valueOf(DEFAULT_IN_MEM_CAPACITY);
	private String storageLocation = "C:/storage/location";
	private String defaultOnDiskCapacity = DEFAULT_ON_DISK_STRING;
	private String defaultInMemoryCapacity = DEFAULT_IN_MEM_STRING;
	private long syncBatchSize = 100;
	private long syncTimeout = 500;

	public RuntimeConfigurationImpl() {
	}

	public String getStorageLocation() {
		return storageLocation;
	}

	public void setStorageLocation(String storageLocation) {
		this.storageLocation = storageLocation;
	}

	@JsonGetter("storage-location")
	public String getStorageLocationString() {
		return storageLocation;
	}

	@JsonSetter("storage-location")
	public void setStorageLocationString(String location) {
		this.storageLocation = location;
	}

	@JsonIgnore
	@Override
	public Path getStorageLocationPath() {
		// The interface's DEFAULT_STORAGE_LOCATION marker maps to null here, and
		// setStorageLocationPath(null) stores that marker, so a null path survives a round trip;
		// any other string goes to Paths.get, which throws InvalidPathException if the text is not
		// a valid path.
		return DEFAULT_STORAGE_LOCATION.equals(storageLocation) ? null : Paths.get(storageLocation);
	}

	@JsonIgnore
	@Override
	public void setStorageLocationPath(Path location) {
		this.storageLocation = (location == null) ? DEFAULT_STORAGE_LOCATION : location.toString();
	}

	@Override
	@JsonSetter("default-on-disk-capacity")
	public void setDefaultOnDiskCapacity(String capacity) {
		this.defaultOnDiskCapacity = capacity;
	}

	@Override
	@JsonGetter("default-on-disk-capacity")
	public String getDefaultOnDiskCapacity() {
		return defaultOnDiskCapacity;
	}
	
	@Override
	@JsonIgnore
	public long getDefaultOnDiskCapacityAsLong() {
		// Hands the stored text and the numeric default to ConversionHelper, so what a non-numeric
		// value yields is decided there, not here.
		return ConversionHelper.convertToLong(defaultOnDiskCapacity, DEFAULT_ON_DISK_CAPACITY);
	}

	@Override
	@JsonSetter("default-in-memory-capacity")
	public void setDefaultInMemoryCapacity(String capacity) {
		this.defaultInMemoryCapacity = capacity;
	}

	@Override
	@JsonGetter("default-in-memory-capacity")
	public String getDefaultInMemoryCapacity() {
		return defaultInMemoryCapacity;
	}
	
	@Override
	@JsonIgnore
	public long getDefaultInMemoryCapacityAsLong() {
		return ConversionHelper.convertToLong(defaultInMemoryCapacity, DEFAULT_IN_MEM_CAPACITY);
	}

	@Override
	@JsonGetter("sync-batch-size")
	public long getSyncBatchSize() {
		return syncBatchSize;
	}

	@Override
	@JsonSetter("sync-batch-size")
	public void setSyncBatchSize(long size) {
		this.syncBatchSize = size;
	}

	@Override
	@JsonGetter("sync-timeout")
	public long getSyncTimeout() {
		return syncTimeout;
	}

	@Override
	@JsonSetter("sync-timeout")
	public void setSyncTimeout(long timeout) {
		this.syncTimeout = timeout;
	}
}
