package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.impl.Messages;

import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

/**
 * Persistence object for file processing
 */
public class FileStatus {
	public static enum FileAction {
		CREATE,
		CHANGE,
		DELETE;

		/**
		 * Convert a {@link WatchEvent.Kind} into {@link FileAction}
		 * 
		 * @param event
		 *            {@link WatchEvent.Kind} to convert
		 * @return converted {@link FileAction}
		 */
		public static FileAction convert(WatchEvent.Kind<?> event) {
			if (event.equals(StandardWatchEventKinds.ENTRY_CREATE)) return CREATE;
			if (event.equals(StandardWatchEventKinds.ENTRY_MODIFY)) return CHANGE;
			if (event.equals(StandardWatchEventKinds.ENTRY_DELETE)) return DELETE;
			// OVERFLOW means events were lost but at least one change happened, so it counts as a
			// change and the caller rereads the content.
			if (event.equals(StandardWatchEventKinds.OVERFLOW)) return CHANGE;
			// Any other kind is rejected rather than mapped to a default.
			throw new IllegalArgumentException(Messages.getMessage("EDAERCPE0017", event));
		}
	};

	/**
	 * File that has been changed.
	 */
	private Path file = null;

	/**
	 * Last file processing action on that file
	 */
	private FileAction status = null;

	public FileStatus(Path file, FileAction status) {
		this.file = file;
		this.status = status;
	}

	/**
	 * @return The file that has been changed.
	 */
	public Path getFile() {
		return file;
	}

	/**
	 * @return The last file processing action on that file
	 */
	public FileAction getFileAction() {
		return status;
	}

	@Override
	public String toString() {
		return "FileStatus [file=" + file + ", status=" + status + "]";
	}

}
