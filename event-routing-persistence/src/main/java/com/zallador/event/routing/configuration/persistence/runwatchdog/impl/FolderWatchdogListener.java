package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import java.util.List;

/** 
 * Listener interface for getting callbacks of changes observed by the Service- & Matcher Watchdog.
 */
public interface FolderWatchdogListener {
	
	/**
	 * Handling of a changed files in an observed folder of the filesystem.
	 * 
	 * @param folderFiles
	 *            the changed files, each with whether it has been modified, created or deleted.
	 */
	public void onFolderChange(List<FileStatus> folderFiles);

	/**
	 * Implementation is supposed to load the initial configuration information from a folder. 
	 * This is because the watchdog entity of kind FolderChangeListener will report only changes and no initial value at all.
	 */
	public void onFolderInit();

}
