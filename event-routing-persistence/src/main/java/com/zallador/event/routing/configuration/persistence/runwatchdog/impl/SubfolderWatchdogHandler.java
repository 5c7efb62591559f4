package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.impl.Messages;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watchdog handler to check if new subfolders exist in a folder.
 */
public class SubfolderWatchdogHandler implements WatchdogHandler {
	private FolderWatchdogListener listener;
	private RunWatchdog runWatchdog;
	private Path path;
	private Map<Path, byte[]> filesInFolder = new HashMap<>();
	private static final Logger log = LoggerFactory.getLogger(SubfolderWatchdogHandler.class);
	// Concurrent, so removeHandlers can iterate it while handleChange adds to it.
	private final Map<Path, FolderWatchdogHandler> folderWatchdogHandlerMap = new ConcurrentHashMap<>();
	private String folderPatternString;
	private String filePatternString;
	private Pattern folderPattern;
	private boolean watchedFilesAreJson;

	/**
	 * Constructor.
	 *
	 * @param runWatchdog runWatchdog
	 * @param folder folder to be watched
	 */
    public SubfolderWatchdogHandler(RunWatchdog runWatchdog, Path folder) {
        this.runWatchdog = runWatchdog;
        if (this.runWatchdog == null) {
            throw new IllegalArgumentException(Messages.getMessage("EDAERCPE0028"));
        }

        if (folder == null) {
			throw new IllegalArgumentException(Messages.getMessage("EDAERCPE0018"));
		}
        path = folder;
	}

    /**
     * Constructor.
     *
     * @param runWatchdog         RunWatchdog
     * @param folder              path to be monitored
     * @param folderPatternString will be used as filter for folder names
     * @param filePatternString   will be used as filter for file names
     * @param watchedFilesAreJson true if file to be watched contain json and not "run configurations"
     */
    public SubfolderWatchdogHandler(RunWatchdog runWatchdog,
                                    Path folder,
                                    String folderPatternString,
                                    String filePatternString,
                                    boolean watchedFilesAreJson) {
        this(runWatchdog, folder);
        this.folderPatternString = folderPatternString;
        // A null pattern string means no folder filter. An invalid expression throws
        // PatternSyntaxException from this constructor.
        if (this.folderPatternString != null) {
            folderPattern = Pattern.compile(this.folderPatternString);
        }
        this.filePatternString = filePatternString;
        this.watchedFilesAreJson = watchedFilesAreJson;
    }

    /**
     * Performs initialization.
     *
     * Subfolders which exist when the watchdog is initialized are registered without
     * reacting on the files already in them.
     *
     * @param watchService WatchService
     * @throws WatchdogException WatchdogException
     */
    @Override
	public synchronized WatchKey init(WatchService watchService) throws WatchdogException {
        try {
            // Handlers for existing subfolders are created before this folder is registered with
            // the watch service.
            addFolderToBeWatched(false); // no reaction on folders which exist in folder when the watchdog is initialized

            if (log.isDebugEnabled()) {
                // notify folders found when initializing the watchdog
                log.debug("Files found when watchdog is initialized:" + (filesInFolder.isEmpty() ? " (none)" : ""));
                for (Map.Entry<Path, byte[]> pathEntry : filesInFolder.entrySet()) {
                    log.debug(pathEntry.getKey().toString());
                }
            }
            // Only direct children of this folder raise events here. The contents of each
            // subfolder are watched by its own FolderWatchdogHandler.
            return path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        } catch (final IOException e) {
            log.error("", e);
            throw new WatchdogException(e);
        }
    }

    /**
     * Handles change in the file system.
     *
     * If new folders are created they are also registered
     * to be watched.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized void handleChange(List<WatchEvent<?>> events) {
        for (final WatchEvent<?> event : events) {
            if (log.isDebugEnabled()) {
                log.debug("An event was found after folder modification of kind " +
                        event.kind() + ". The event occurred on folder " + event.context() + ".");
            }

            // Returning, rather than continuing, also drops every later event in this list.
            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                return; // We lost some events but there's nothing we can do about it.
            }

            // The filename is the context of the event.
            WatchEvent<Path> ev = (WatchEvent<Path>) event;
            Path path = ev.context();
            // The event context is a name relative to the watched folder, so it is resolved to a
            // full path, which is also the key in folderWatchdogHandlerMap.
            Path modifiedPath = this.path.resolve(path);

            if (folderPatternString != null) { // check filter for folder names
                // Relativizing the resolved path gives back the single name from the event.
                // matches() requires the whole name to fit the pattern, not just a part of it.
                Path relativePath = this.path.relativize(modifiedPath);
                if (!folderPattern.matcher(relativePath.toString()).matches()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Folder " + relativePath.toString() + " not considered because of filter \"" + folderPatternString + "\"");
                    }
                    continue;
                }
            }

            // Create and modify events of folders lead here. containsKey in addFolderWatchdog turns
            // a repeated event for a known folder into a no-op.
            if (event.kind() != StandardWatchEventKinds.ENTRY_DELETE && Files.isDirectory(modifiedPath)) {
                if (log.isDebugEnabled()) {
                    log.debug(">>>>>>>>> Folder last modified: " + modifiedPath.toString());
                }
                try {
                    // Folders that appear after init use true, so files already inside them are
                    // reported to the listener.
                    addFolderWatchdog(modifiedPath, true);
                } catch (WatchdogException e) {
                    log.error(Messages.getMessage("EDAERCPE0014"), e);
                }
            } else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                // A deleted folder's handler is dropped, so a folder created again under its name
                // gets a new one.
                FolderWatchdogHandler folderWatchdogHandler = folderWatchdogHandlerMap.remove(modifiedPath);
                if (folderWatchdogHandler != null) {
                    runWatchdog.remove(folderWatchdogHandler);
                }
            }
        }
    }

    /**
     * Registers a listener to be notified of relevant events.
     *
     * If a listener was already registered,
     * nothing is done.
     *
     * @param listener listener listener to be notified
     * @throws WatchdogException if the listener is null
     */
    public void registerListener(FolderWatchdogListener listener) throws WatchdogException {
        if (log.isDebugEnabled()) {
            log.debug("Register listener");
        }
        if (listener == null) {
			throw new WatchdogException(Messages.getMessage("EDAERCPE0019"));
		}
        // Registering the same instance again changes nothing. A different listener replaces the
        // current one.
        if (this.listener == listener) {
			return;
		}
        this.listener = listener;

        if (log.isDebugEnabled()) {
            log.debug("Listener registered");
        }
    }

    /**
     * Removes a listener previously registered.
     */
    public void unregisterListener() {
        if (log.isDebugEnabled()) {
            log.debug("Unregister listener");
        }
        // Folder handlers are removed from runWatchdog before this handler, and forgotten, so a
        // later registration watches the subfolders again.
        removeHandlers();
        runWatchdog.remove(this);
        listener = null;
        if (log.isDebugEnabled()) {
            log.debug("Listener unregistered");
        }
    }

    /**
     * Removes all active handlers.
     */
    public void removeHandlers() {
        for (Map.Entry<Path, FolderWatchdogHandler> entry : folderWatchdogHandlerMap.entrySet()) {
            FolderWatchdogHandler watchdogHandler = entry.getValue();
            runWatchdog.remove(watchdogHandler);
        }
        folderWatchdogHandlerMap.clear();
    }

    /**
     * Adds the subfolders of the watched folder to be watched.
     *
     * @param reactOnExistingFolderFiles indicates whether changes to existing files should be taken into account
     * @throws IOException        IOException
     * @throws WatchdogException  WatchdogException
     */
	private void addFolderToBeWatched(boolean reactOnExistingFolderFiles) throws IOException, WatchdogException {
	    final Set<Path> folderInFolder = new HashSet<Path>();

	    // With a depth limit of 2 and no options, links are not followed, and only the folder
	    // itself and its direct subfolders reach preVisitDirectory. Deeper directories arrive at
	    // visitFile, which is not overridden, so they are skipped.
	    Files.walkFileTree(path, new HashSet<FileVisitOption>(), 2, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attr) {
				folderInFolder.add(dir);
				return FileVisitResult.CONTINUE;
			}
	    });

	    // preVisitDirectory also reports the watched folder itself; it is removed here so it gets
	    // no FolderWatchdogHandler of its own.
	    folderInFolder.remove(path); // remove parent folder

	    // Walked folders are not filtered here; addFolderWatchdog checks the folder pattern for
	    // each one.
	    for (Path folder : folderInFolder) { // create FolderWatchdogHandler for all subfolders
	        addFolderWatchdog(folder, reactOnExistingFolderFiles);
	    }
	}

    /**
     * Adds new folder to be watched.
     *
     * @param path                       path of folder to be watched
     * @param reactOnExistingFolderFiles true if changes or new files in watched folder should be recognized by listener
     * @throws WatchdogException WatchdogException
     */
    private void addFolderWatchdog(Path path, boolean reactOnExistingFolderFiles) throws WatchdogException {
        boolean folderPatternMatched = true;
        Path fileName = path.getFileName();
        // getFileName() is null for a root path, and then the folder is accepted without
        // filtering.
        if (folderPatternString != null && folderPattern != null && fileName != null) {
            folderPatternMatched = folderPattern.matcher(fileName.toString()).matches();
            if (log.isDebugEnabled()) {
                log.debug("Folder \"" + fileName.toString() + "\" " +
                        (folderPatternMatched ?
                                "will be considered" :
                                "will not be considered because of invalid folder pattern \"" +
                                        folderPatternString + "\"; FolderWatchdogHandler not created"));
            }
        }
        if (folderPatternMatched) {
            // The map allows at most one handler per full path.
            if (!folderWatchdogHandlerMap.containsKey(path)) {
                if (log.isDebugEnabled()) {
                    log.debug("New subfolder detected: " + path);
                }
                FolderWatchdogHandler folderWatchdogHandler =
                        new FolderWatchdogHandler(runWatchdog, path, filePatternString,
                                reactOnExistingFolderFiles, watchedFilesAreJson);
                folderWatchdogHandlerMap.put(path, folderWatchdogHandler);
                // The handler receives the listener current at this moment. A later
                // registerListener call with another listener does not reach handlers that already
                // exist.
                folderWatchdogHandler.registerListener(listener);
                runWatchdog.add(folderWatchdogHandler);
                if (log.isDebugEnabled()) {
                    log.debug("New subfolder added: " + path);
                }
            }
        } else {
            log.debug("Path \"" + path + "\" is not considered because of invalid pattern \"" + folderPatternString + "\"");
        }
    }

    @Override
    public String toString() {
        return "SubfolderWatchdogHandler [path="
                + path
                + (folderPatternString != null ? "; folderePatternString=\"" + folderPatternString + "\""
                        : "")
                + (filePatternString != null ? "; filePatternString=\"" + filePatternString + "\""
                        : "")
                + "]";
    }

}
