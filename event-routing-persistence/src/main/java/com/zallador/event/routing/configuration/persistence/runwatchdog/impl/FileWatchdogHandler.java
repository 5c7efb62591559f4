package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.impl.ConfigFileReader;
import com.zallador.event.routing.configuration.persistence.impl.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific implementation of {@link WatchdogHandler} which contains file-specific change handling and
 * notifies {@link FileWatchdogListener} due to changes. Listener is notified only for event types
 * CREATE or MODIFY events with a content different to the previous content
 */
public class FileWatchdogHandler implements WatchdogHandler {
	private RunWatchdog runWatchdog;
	/**
	 * Path of file to be watched
	 */
	private Path path;

	/**
	 * File content when initiated or updated
	 */
	private byte[] previousContent = null;

	// Last content of the file that could be read
	private byte[] previousValidContent = null;

	private FileWatchdogListener listener;

	private static Logger log = LoggerFactory.getLogger(FileWatchdogHandler.class);

	private boolean watchedFileIsJson;

	/**
	 * FileWatchdogHandler constructor
	 * 
	 * @throws java.lang.IllegalArgumentException if the file is null
	 */
	public FileWatchdogHandler(RunWatchdog runWatchdog, File file, boolean watchedFileIsJson) {
		this.runWatchdog = runWatchdog;
		
		if (file == null) {
			throw new IllegalArgumentException(Messages.getMessage("EDAERCPE0018"));
		}
		this.path = file.toPath();
		this.watchedFileIsJson = watchedFileIsJson;
	}

	/**
	 * Start watchdog: initiate path for automatic updates on the specified path
	 * as source parent path
	 * 
	 * @throws WatchdogException
	 *             If an IOException is thrown an WatchdogException will be thrown
	 */
	@Override
	public synchronized WatchKey init(WatchService watchService) throws WatchdogException {

		try {
			// The parent folder is watched non-recursively (Path.register does not support recursion);
			// events are filtered for the watched file in handleChange
			return this.path.getParent().register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
		} catch (IOException e) {
			log.error("", e);
			throw new WatchdogException(e);
		}
	}

	/**
	 * Handle change: identify if it is a content update and notify the listener
	 * about change
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void handleChange(List<WatchEvent<?>> events) {

		for (WatchEvent<?> event : events) {

			// Get the type of the event
			WatchEvent<Path> ev = (WatchEvent<Path>) event;
			Path filename = ev.context();
			// Watch event contexts are relative to the registered directory, so the name is
			// resolved against the parent folder before it is compared with the watched path. An
			// overflow has no context and stands for the watched file.
			Path modifiedFile = filename == null ? this.path : this.path.getParent().resolve(filename);

			if (log.isDebugEnabled()) {
				log.debug("handle change: modified file: {} path: {}", filename, path);
			}

			// check if file is the watched file
			if (!modifiedFile.equals(this.path)) {
				// The parent folder may hold other files; their events are skipped.
				continue;
			}

			// Depending on event type (CREATE or MODIFY) identified before, update event list
			if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
				// In case of too many changes are recognized within short time (files getting removed and created,
				// content updated) this case will occur.
				// In this case we consider this scenario as a "content has changed" as there was at least one
				// modification happened during those recognized Filesystem operations.
				if (log.isDebugEnabled()) {
					log.debug("OVERFLOW in Watchdog watch service occurred; too many changes of file " + this.path + "recognized");
				}
				// An overflow goes through the same content comparison, so it only reaches the
				// listener if the bytes actually differ.
				this.handleCreateModify(modifiedFile);
			}
			else {
				this.handleEventsCreateDeleteModify(event, modifiedFile);
			}
		}
	}

	/**
	 * Register only one listener per observed directory.
	 * 
	 * {@link FileWatchdogListener#onFileContentChange(byte[], byte[])} is
	 * called for CREATE or MODIFY events with the current content different to
	 * the file content in cache {@link #previousContent}
	 * 
	 * {@link FileWatchdogListener#onFileDelete(byte[])} is called for DELETE
	 * events only if before the delete there had been a file content in
	 * {@link #previousContent}
	 * 
	 * @param listener
	 *            the {@link FileWatchdogListener} to be registered for file
	 *            events.
	 * @throws WatchdogException
	 *             A {@link WatchdogException} will be thrown if the listener is null or
	 *             the parent path is null or it does not exist
	 */
	public void registerListener(FileWatchdogListener listener) throws WatchdogException {
		if (listener == null) {
			throw new WatchdogException(Messages.getMessage("EDAERCPE0019"));
		}

		// Registering the same listener again returns before the content cache is reread.
		if (this.listener == listener) {
			return;
		}

		this.listener = listener;

		// Initiate content
		this.updateContent();

		this.checkFileDirectory();
	}

	/**
	 * Unregister the listener.
	 */
	public void unregisterListener() {

		if (log.isDebugEnabled()) {
			log.debug("Unregister listener");
			// The stack trace is logged to show which caller unregistered the handler.
			for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
				log.debug(ste.toString());
			}
		}
		this.runWatchdog.remove(this);
		this.listener = null;
		if (log.isDebugEnabled()) {
			log.debug("Listener unregistered");
		}
	}

	/**
	 * Update cache file content {@link #previousContent}
	 * 
	 * If an exception will be caught, set the content in cache to null
	 */
	private final void updateContent() {

		try {
			// On success both caches hold the file. On failure only previousContent is cleared,
			// and previousValidContent keeps the last readable content.
			this.previousValidContent = this.previousContent = getContent(this.path, this.watchedFileIsJson);
		} catch (Exception e) {
			// If the content cannot be read set file content to null
			this.previousContent = null;
		}
	}

	/**
	 * Check whether the provided path for the watched file has got a parent folder
	 * 
	 * @throws WatchdogException If an invalid parent folder exists or cannot be found
	 */
	private void checkFileDirectory() throws WatchdogException {

		// Check if folder exist
		if (this.path.getParent() == null) {
			throw new WatchdogException(Messages.getMessage("EDAERCPE0020", this.path.toAbsolutePath()));
		}

		File parentDir = this.path.getParent().toFile();
		if (!parentDir.exists()) {
			throw new WatchdogException(Messages.getMessage("EDAERCPE0021", parentDir.toString()));
		}
	}

	/**
	 * Get File from the Path as a byte array
	 * 
	 * @param path Path to the file whose file content should be returned
	 * @return byte Returns File content as array of byte.
	 * @throws WatchdogException The file does not exists. If it exists but it
	 *             is not a file - e.g. folder. If the {@link IOException} is
	 *             thrown.
	 * 
	 */
	private static byte[] getContent(Path path, boolean watchedFileIsJson) throws WatchdogException {
		// A missing file or a non-regular file, such as a folder, becomes a WatchdogException
		// instead of an I/O failure.
		if (!path.toFile().exists()) {
			throw new WatchdogException(Messages.getMessage("EDAERCPE0022", path));
		}
		if (!Files.isRegularFile(path)) {
			throw new WatchdogException(Messages.getMessage("EDAERCPE0023", path));
		}

		try {
			return ConfigFileReader.readConfigFileContent(path, watchedFileIsJson);
		} catch (IOException e) {
			throw new WatchdogException(e);
		}
	}

	private void handleEventsCreateDeleteModify(WatchEvent<?> event, Path modifiedFile) {
		if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY || event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
			this.handleCreateModify(modifiedFile);
		}
		else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
			this.handleDelete(modifiedFile);
		}
	}

	// Delete modified file event is delivered one time and inform listener about event immediately
	// Listener is notified only for this files which path is the one under this watchdog observation

	private void handleDelete(Path modifiedFile) {

		if (log.isDebugEnabled()) {
			log.debug("Delete event identified for file: {}", modifiedFile);
		}

		// If not null previousContent is deleted. If previousContent is null (the file did not exist), no file delete is happening
		if (this.previousContent != null) {
			if (log.isDebugEnabled()) {
				log.debug("Call onFileDelete");
			}

			if (this.listener != null) {
				this.listener.onFileDelete(this.previousContent);
			}
		}
		// Clearing the cache means the next readable content is always reported, even when it
		// equals the content before the delete.
		this.previousContent = null;
	}
	
	// Create & modify are handled together.
	
	private void handleCreateModify(Path modifiedFile) {
		
		if (log.isDebugEnabled()) {
			log.debug("Create/Modify event identified for file: {}", modifiedFile);
		}

		// If the file length is empty (0 bytes) there is no event fired.
		if (this.path.toFile().length() == 0L) {
			if (log.isDebugEnabled()) {
				log.debug("File content is empty - so no event fired");
			}
			return;
		}

		byte[] currentContent = null;
		try {
			currentContent = getContent(this.path, this.watchedFileIsJson);
		} catch (WatchdogException e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception while reading content of \"" + this.path + "\"", e);
			}
			// A failed read leaves both caches untouched and reports nothing.
			return;
		}

		// Notify when nothing is cached or when the bytes differ; the length test is a shortcut
		// before the full comparison.
		if ((this.previousContent == null && currentContent != null)
				|| (this.previousContent != null && currentContent != null && (this.previousContent.length != currentContent.length || !Arrays.equals(this.previousContent, currentContent)))) {
			if (log.isDebugEnabled()) {
				log.debug("Call onContentChange");
			}
			
			if (this.listener != null) {
				// The listener receives previousValidContent rather than previousContent. Example:
				// content A, then a delete, then the file is recreated as B. The call is
				// onFileContentChange(A, B), not (null, B).
				this.listener.onFileContentChange(this.previousValidContent, currentContent);
			}
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("Content not changed");
			}
		}

		// previousValidContent only moves forward to non-null content.
		this.previousContent = currentContent;
		if (this.previousContent != null) {
			this.previousValidContent = this.previousContent;
		}
	}

	@Override
	public String toString() {
		return "FileWatchdogHandler [path=" + path + "]";
	}

}
