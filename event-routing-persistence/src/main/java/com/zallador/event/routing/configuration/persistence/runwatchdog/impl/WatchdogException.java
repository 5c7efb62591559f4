package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

/**
 * Checked exception used for errors in watchdogs.
 */
public class WatchdogException extends Exception {
	/**
	 * Fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -4375469608211500355L;

	/**
	 * Constructor.
	 *
	 * @param message message
	 */
	public WatchdogException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param e exception
	 */
	public WatchdogException(Exception e) {
		// Keeps e as the cause.
		super(e);
	}
}
