package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

/**
 * Generic watchdog.
 */
public interface WatchdogHandler {
	/**
	 * Performs initialization.
	 *
	 * @param watchService watchService
	 * @return WatchKey WatchKey
	 * @throws WatchdogException WatchdogException
	 */
	WatchKey init(WatchService watchService) throws WatchdogException;

	/**
	 * Handles change to monitored resource.
	 *
	 * @param events list with events
	 */
	void handleChange(List<WatchEvent<?>> events);
}
