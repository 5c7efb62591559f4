/*
 * Stand-in for the event type store of the event platform, which is not available here.
 */
package com.zallador.eda.store.api;

/**
 * Raised when the event type store cannot be opened or read.
 */
public class EDAEventTypeStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public EDAEventTypeStoreException(String message) {
		super(message);
	}

	public EDAEventTypeStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
