package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.impl.ConfigFileReader;
import com.zallador.event.routing.configuration.persistence.impl.Messages;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific implementation of {@link WatchdogHandler} which contains folder-specific change handling and
 * notifies {@link FolderWatchdogListener} due to changes
 */
public class FolderWatchdogHandler implements WatchdogHandler {
	private FolderWatchdogListener listener;
	private RunWatchdog runWatchdog;
	/**
	 * Path of the folder to be watched
	 */
	private Path path;

	/**
	 * Map of files in folder with file path and content
	 */
	private Map<Path, byte[]> filesInFolder = new HashMap<Path, byte[]>();

	private boolean reactOnExistingFolderFiles = false;
	
	private String filePatternString;
	private Pattern pattern;

	private static Logger log = LoggerFactory.getLogger(FolderWatchdogHandler.class);

	private boolean watchedFileIsJson;

	/**
	 * WatchdogHandler for folder
	 */
	public FolderWatchdogHandler(RunWatchdog runWatchdog, Path folder) {
		this.runWatchdog = runWatchdog;
		
		if (folder == null) {
			throw new IllegalArgumentException(Messages.getMessage("EDAERCPE0018"));
		}

		this.path = folder;

		if (log.isDebugEnabled()) {
			log.debug("FolderWatchdogHandler created for folder=" + folder);
		}
	}

	private FolderWatchdogHandler(RunWatchdog runWatchdog, Path folder, boolean reactOnExistingFolderFiles) {
		this(runWatchdog, folder);
		this.reactOnExistingFolderFiles = reactOnExistingFolderFiles;
		
		if (log.isDebugEnabled()) {
			log.debug("FolderWatchdogHandler created for reactOnExistingFolderFiles=" + reactOnExistingFolderFiles);
		}
	}

	/**
	 * WatchdogHandler for folder with an optional file name pattern.
	 *
	 * @param runWatchdog specific runWatchdog used for this watching daemon
	 * @param folder folder Path specification
	 * @param patternString regular expression the file names must match, or null for all files
	 * @param reactOnExistingFolderFiles true if it should react on existing folder files
	 * @param watchedFileIsJson true if the watched files are JSON files
	 */
	public FolderWatchdogHandler(RunWatchdog runWatchdog, Path folder, String patternString, boolean reactOnExistingFolderFiles, boolean watchedFileIsJson) {

		this(runWatchdog, folder, reactOnExistingFolderFiles);
		this.filePatternString = patternString;
		if (this.filePatternString != null) {
			// The pattern is compiled once; it stays null when no pattern string is given.
			this.pattern = Pattern.compile(patternString);
		}
		
		this.watchedFileIsJson = watchedFileIsJson;

		if (log.isDebugEnabled()) {
			log.debug("FolderWatchdogHandler created for patternString=" + patternString);
		}
	}

	/**
	 * Start watchdog: read the files of the folder and register the folder
	 * for create, modify and delete events
	 * 
	 * @throws WatchdogException
	 *             If an IOException is thrown an WatchdogException will be thrown
	 */
	@Override
	public synchronized WatchKey init(WatchService watchService) throws WatchdogException {

		try {
			if (this.listener != null) {
				// onFolderInit is called before the folder is scanned.
				this.listener.onFolderInit();
			}

			this.getModifiedFiles();

			// Existing files are reported as CREATE only when reactOnExistingFolderFiles is set.
			// This path calls the listener directly, so a listener must be registered first.
			if (!this.filesInFolder.isEmpty() && this.reactOnExistingFolderFiles) {
				List<FileStatus> folderFiles = new ArrayList<FileStatus>();

				for (Map.Entry<Path, byte[]> pathEntry : this.filesInFolder.entrySet()) {
					Path keyFile = pathEntry.getKey();
					if (this.isValidFileName(keyFile)) {
						folderFiles.add(new FileStatus(keyFile, FileStatus.FileAction.CREATE));
					}
				}
				this.listener.onFolderChange(folderFiles);
			}

			// The folder is watched non-recursively (Path.register does not support recursion)
			return this.path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
		} catch (IOException e) {
			log.error("", e);
			throw new WatchdogException(e);
		}
	}

	/**
	 * Handle change: identify the event type and modified file and then notify
	 * the listener about change
	 * 
	 */
	@Override
	public synchronized void handleChange(List<WatchEvent<?>> events) {
		List<FileStatus> folderFiles = new ArrayList<FileStatus>();

		for (WatchEvent<?> event : events) {

			if (log.isDebugEnabled()) {
				log.debug("An event was found after file modification of kind " + event.kind() + ". The event occurred on file " + event.context() + ".");
			}

			// If event is OVERFLOW it is not concrete enough if it is a FILE_CREATE, MODIFY or DELETE.
			// In this case we are aborting analysing the current event set
			if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
				// Changes collected before the overflow are still passed to the listener below,
				// since filesInFolder was already updated for them.
				break;
			}

			// Get the type of the event
			@SuppressWarnings("unchecked")
			WatchEvent<Path> ev = (WatchEvent<Path>) event;
			Path filename = ev.context();
			Path modifiedFile = this.path.resolve(filename);
			
			// Filter files considered for processing
			Path relativePath = this.getIsolatedFilename(modifiedFile);
			// Here the pattern must match the path relative to the watched folder's parent. For
			// watched folder /data/cfg and file x.json, the string tested is cfg/x.json.
			if (this.filePatternString != null && this.pattern != null && !this.pattern.matcher(relativePath.toString()).matches()) {
				if (log.isDebugEnabled()) {
					log.debug("File " + modifiedFile + " not considered because of filter \"" + this.filePatternString + "\"");
				}
				continue;
			}

			this.detectChangedContent(folderFiles, event.kind(), modifiedFile);
		}

		// Call target listener to handle change
		if (this.listener != null && !folderFiles.isEmpty()) {
			this.listener.onFolderChange(folderFiles);
		}
	}

	/**
	 * Registers the listener; throws a WatchdogException if it is null
	 * 
	 * @param listener
	 *            Registered {@link FolderWatchdogListener}
	 */
	public void registerListener(FolderWatchdogListener listener) throws WatchdogException {
		
		if (log.isDebugEnabled()) {
			log.debug("Register listener");
		}
		
		// The identity check runs before the null check. When no listener is set, passing null
		// returns here without throwing.
		if (this.listener == listener) {
			return;
		}
		
		if (listener == null) {
			throw new WatchdogException(Messages.getMessage("EDAERCPE0019"));
		}

		this.listener = listener;
		
		if (log.isDebugEnabled()) {
			log.debug("Listener registered");
		}
	}

	/**
	 * Unregister the listener.
	 */
	public void unregisterListener() {
		if (log.isDebugEnabled()) {
			log.debug("Unregister listener");
		}
		this.runWatchdog.remove(this);
		this.listener = null;
		if (log.isDebugEnabled()) {
			log.debug("Listener unregistered");
		}
	}

	/**
	 * Go through the folder contained in path and save the file in
	 * filesInFolder with Key= File path and Value= content
	 * 
	 * @throws IOException
	 */
	private void getModifiedFiles() throws IOException {

		// Only direct entries of the folder are read; subfolders are excluded by isValidFileName.
		try (DirectoryStream<Path> pathStream = Files.newDirectoryStream(this.path)) {
			for (Path file : pathStream) {
				if (this.isValidFileName(file)) {
					byte[] fileContent = null;
					
					try {
						fileContent = ConfigFileReader.readConfigFileContent(file, this.watchedFileIsJson);
					}
					catch (FileSystemException fsException) {
						// Try again, maybe another process still holds open the file
						fileContent = this.waitAndReadBytes(file, fileContent);
					}

					this.filesInFolder.put(file, fileContent);
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Files found when watchdog is initialized:" + (this.filesInFolder.isEmpty() ? " (none)" : ""));

			for (Map.Entry<Path, byte[]> pathEntry : this.filesInFolder.entrySet()) {
				log.debug(pathEntry.getKey().toString());
			}
		}
	}

	/**
	 * Check if event saved is really a change in the file content
	 */
	private void detectChangedContent(List<FileStatus> folderFiles, WatchEvent.Kind<?> eventKind, Path modifiedFile) {
		byte[] newContent = null;

		try {
			if (eventKind != StandardWatchEventKinds.ENTRY_DELETE) {
				// events for empty content are ignored; we take only modify with some content

				if (this.isValidFileName(modifiedFile)) {
					newContent = ConfigFileReader.readConfigFileContent(modifiedFile, this.watchedFileIsJson);
				}
				else {
					// Nothing is read or reported when the name fails isValidFileName, such as for a
					// subfolder. The map is left alone.
					if (log.isDebugEnabled()) {
						log.debug("file is not valid: \"" + modifiedFile.toString());
					}
					return;
				}

				if (newContent != null) {
					// Content of zero or one byte, such as a lone newline, counts as empty. The
					// event is dropped and the map is unchanged.
					if (newContent.length <= 1) {
						if (log.isDebugEnabled()) {
							log.debug("The file is empty");
						}
						return;
					}

					// A file whose content could not be read before is treated as new.
					if (this.filesInFolder.get(modifiedFile) != null) {

						if (this.compareContent(this.filesInFolder.get(modifiedFile), newContent)) {
							if (log.isDebugEnabled()) {
								log.debug("Modify event ignored for " + modifiedFile + " because content did not change");
							}
							return;
						}

						// set the new content
						this.filesInFolder.put(modifiedFile, newContent);
					}
					else {
						this.filesInFolder.put(modifiedFile, newContent);
					}
				}
			}
			else {
				// remove the mapping for that file from the map
				this.filesInFolder.remove(modifiedFile);
			}

			// Only CREATE, MODIFY or DELETE can reach this point, because OVERFLOW returned
			// earlier.
			folderFiles.add(new FileStatus(modifiedFile, FileStatus.FileAction.convert(eventKind)));
		} catch (IOException e) {
			// remove the mapping since we could not read the file
			this.filesInFolder.remove(modifiedFile);
			log.error(Messages.getMessage("EDAERCPE0005"), e);
		}

	}

	/**
	 * Uses outer parent folder to identify the relative path of the file to distinguish between full name of file and according folder with possible same structure/folder names
	 * @param modifiedFile
	 * @return the path of the file relative to the parent of the watched folder
	 */
	private Path getIsolatedFilename(Path modifiedFile) {
		Path parent = this.path.getParent();
		Path relativePath = null;
		// A folder without a parent, such as a filesystem root, is matched by its full path.
		if (parent != null) {
			relativePath = parent.relativize(modifiedFile);
		}
		else {
			relativePath = modifiedFile;
			if (log.isDebugEnabled()) {
				log.debug("ATTENTION: Potential problem found while analyzing and extracting the file name for filtering; parent is invalid; relativePath=" + relativePath);
			}
		}
		return relativePath;
	}

	/**
	 * Byte-wise comparison of 2 byte arrays to determine if they are equal
	 * @param oldContent
	 * @param newContent
	 * @return true if both arrays have the same length and bytes
	 */
	private boolean compareContent(byte[] oldContent, byte[] newContent) {

		// Equivalent to Arrays.equals for two non-null arrays.
		int oldLength = oldContent.length; 
		if (oldLength != newContent.length) {
			return false;
		}
		
		for (int i = 0; i < oldLength; i++) {
			if (oldContent[i] != newContent[i]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return "FolderWatchdogHandler [path=" + path + (this.filePatternString != null ? "; filePatternString=\"" + this.filePatternString + "\"" : "") + "]";
	}

	private byte[] waitAndReadBytes(Path file, byte[] fileContent) throws IOException {
		synchronized (this) {
			try {
				// Retry reading once after a short wait
				log.debug(" Exception handled waiting for another OS process to finish for file " + file);
				// wait releases this handler's monitor, which the caller init holds. handleChange
				// can therefore run during the 10 ms pause. The retry reads raw bytes with
				// Files.readAllBytes instead of ConfigFileReader.
				this.wait(10);
				fileContent = Files.readAllBytes(file);
			} catch (InterruptedException interruptedException) {
				// Restores the interrupt flag, so the watchdog thread still sees the interruption.
				Thread.currentThread().interrupt();
				log.debug(" interrupt in retrying to read " + file, interruptedException);
			}
		}
		return fileContent;
	}

	private boolean isValidFileName(Path file) {
		
		// restrict to files only
		if (file.toFile().isDirectory()) {
			return false;
		}

		// no file name patterns defined - treat file as valid
		if (this.filePatternString == null) {
			return true;
		}

		// Filter files considered for processing, on the same path relative to the watched folder's
		// parent as in handleChange
		Matcher matcher = this.pattern.matcher(this.getIsolatedFilename(file).toString());
		return matcher.matches();
	}
}
