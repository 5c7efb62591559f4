package com.zallador.event.routing.configuration.persistence.api.impl;

/**
 * Exception to declare that a problem occurred in the persisted configuration.
 */
public class PersistedConfigurationException extends Exception {

	/**
	 * generated serial version UID
	 */
	private static final long serialVersionUID = 7545785846617045713L;

	/**
	 * Create an exception with cause
	 * @param cause the root cause exception
	 */
	public PersistedConfigurationException(Exception cause) {
		// Checked, so callers must handle storage failures. With only a cause, the detail message
		// becomes cause.toString().
		super(cause);
	}

	/**
	 * Create an exception with message
	 * @param message detail message
	 */
	public PersistedConfigurationException(String message) {
		super(message);
	}

	/**
	 * Create an exception with message and cause
	 * @param message detail message
	 * @param cause the root cause exception
	 */
	public PersistedConfigurationException(String message, Exception cause) {
		super(message, cause);
	}

}
