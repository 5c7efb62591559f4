package com.zallador.event.routing.configuration.persistence.api.impl;

import com.zallador.event.routing.configuration.persistence.impl.FilePersistedConfiguration;

import java.io.File;
import java.nio.file.Path;

/**
 * Factory for PersistedConfigurations
 */
public class PersistedConfigurationFactory {
	
	/**
	 * Create a PersistedConfiguration instance that stores the configuration in a directory
	 * located by a {@link java.nio.file.Path} instance
	 * 
	 * @param path the location of the persisted configuration
	 * @return Instance of a PersistedConfiguration
	 * @throws PersistedConfigurationException when the configuration area cannot be created
	 */
	public static PersistedConfiguration createFilePersistedConfiguration(Path path) throws PersistedConfigurationException{
		// The path is handed on unchanged. Failure to create the configuration area surfaces here
		// as PersistedConfigurationException.
		return new FilePersistedConfiguration(path);
	}
	
	/**
	 * Create a PersistedConfiguration instance that stores the configuration in a directory
	 * located by a {@link java.io.File} instance
	 * 
	 * @param location File absolute path for the directory where the persisted configuration
	 *                 is located
	 * @return Instance of a PersistedConfiguration
	 * @throws PersistedConfigurationException when the configuration area cannot be created
	 */
	public static PersistedConfiguration createFilePersistedConfiguration(File location) throws PersistedConfigurationException{
		// A null location fails with NullPointerException in toPath before any configuration is
		// created. A relative File stays relative to the working directory.
		return new FilePersistedConfiguration(location.toPath());
	}
	
	/**
	 * Create a PersistedConfiguration instance that stores the configuration in a directory
	 * located by a {@link java.io.File} instance
	 * 
	 * @param location File absolute path for the directory where the persisted configuration
	 *                 is located
	 * @return Instance of a PersistedConfiguration
	 * @throws PersistedConfigurationException when the configuration area cannot be created
	 */
	public PersistedConfiguration createPersistedConfiguration(File location) throws PersistedConfigurationException{
		// currently supports file based configuration
		return createFilePersistedConfiguration(location);
	}

}
