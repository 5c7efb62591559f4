package com.zallador.event.routing.configuration.persistence.api.impl;

/**
 * Listener for persisted configuration change events
 */
public interface RuntimeConfigurationListener {

	/**
	 * Gets called when the runtime configuration changes.
	 * 
	 * @param oldSettings the old configuration settings
	 * @param newSettings the new configuration settings
	 */
	void onConfigurationChanged(RuntimeConfiguration oldSettings, RuntimeConfiguration newSettings);

}
