package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

/**
 * Represents a listener to watchdog file events like changing file content.
 */
public interface FileWatchdogListener {

	/**
	 * Generic file byte-wise content change monitoring
	 * 
	 * @param previousContent
	 *            Previous file content (could be null ONLY if it is the first
	 *            time)
	 * @param currentContent
	 *            Current file content (could not be null).
	 */
	void onFileContentChange(byte[] previousContent, byte[] currentContent);


	/**
	 * Generic file delete monitoring
	 */
	void onFileDelete(byte[] previousContent);
}
