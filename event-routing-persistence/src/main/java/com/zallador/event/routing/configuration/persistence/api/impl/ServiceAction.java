package com.zallador.event.routing.configuration.persistence.api.impl;

import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.FileStatus;

/**
 * Enum for possible actions to be taken for a persisted service description
 *
 */
public enum ServiceAction {
	
	/**
	 * To signal that the service description will be created
	 */
	CREATE,
	
	/**
	 * To signal that the service description will be modified
	 */
	MODIFY,
	
	/**
	 * To signal that the service description will be deleted
	 */
	DELETE;
	
	/**
	 * Convert a {@link FileStatus.FileAction} constant into a ServiceAction constant
	 * 
	 * @param fileAction the FileAction to convert
	 * @return the converted ServiceAction
	 */
	public static ServiceAction convert(FileStatus.FileAction fileAction) {
		// A null fileAction throws NullPointerException at this switch.
		switch (fileAction) {
		case CREATE:
			return CREATE;
		// The file-level CHANGE is named MODIFY at service level.
		case CHANGE:
			return MODIFY;
		case DELETE:
			return DELETE;
		default:
			// Any FileAction constant not listed above maps to null, so callers must handle a null
			// action.
			return null;
		}
	}
	
}
