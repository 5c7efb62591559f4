/*
 * Feeds hand-made watch event batches straight into the file and folder watchdog handlers, so
 * their rules are checked without waiting for the file system to report anything. The file handler
 * test records each callback as a string and compares the whole sequence, and the folder handler
 * test collects file statuses. The last test lets a real watchdog thread run.
 */
package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The watchdog handlers' rules, fed with watch events directly.
 */
class WatchdogHandlerTest {

	@TempDir
	Path folder;

	/**
	 * Builds a one-event batch with the given kind and file name; a null name gives a null
	 * context, as an overflow event has.
	 */
	private static List<WatchEvent<?>> event(WatchEvent.Kind<?> kind, String name) {
		List<WatchEvent<?>> events = new ArrayList<>();
		events.add(new WatchEvent<Path>() {
			@SuppressWarnings("unchecked")
			@Override
			public Kind<Path> kind() {
				return (Kind<Path>) kind;
			}

			@Override
			public int count() {
				return 1;
			}

			@Override
			public Path context() {
				return name == null ? null : Path.of(name);
			}
		});
		return events;
	}

	private static String text(byte[] content) {
		// Null content stays null, so a recorded string shows which side was missing.
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	@Test
	void fileHandlerReportsOnlyRealContentChanges() throws Exception {
		Path file = folder.resolve("watched.json");
		Files.writeString(file, "{\"v\":1}");
		List<String> calls = new ArrayList<>();
		FileWatchdogHandler handler = new FileWatchdogHandler(new RunWatchdog(), file.toFile(), true);
		handler.registerListener(new FileWatchdogListener() {
			@Override
			public void onFileContentChange(byte[] previousContent, byte[] currentContent) {
				calls.add("change " + text(previousContent) + " -> " + text(currentContent));
			}

			@Override
			public void onFileDelete(byte[] previousContent) {
				calls.add("delete " + text(previousContent));
			}
		});

		// Nothing changed since the handler was created, so this modify adds no call.
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "watched.json"));
		Files.writeString(folder.resolve("other.json"), "{\"v\":9}");
		// An event for another file name is ignored.
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "other.json"));
		Files.writeString(file, "{\"v\":2}");
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "watched.json"));
		Files.writeString(file, "");
		// Emptying the file adds no call, and the stored content stays {"v":2}, as the later
		// delete report shows.
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "watched.json"));
		Files.delete(file);
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_DELETE, "watched.json"));
		// A second delete of a file already reported as deleted adds no call.
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_DELETE, "watched.json"));
		Files.writeString(file, "{\"v\":3}");
		// After the delete, the previous content is still {"v":2}, so the new file is reported as
		// a change from it.
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "watched.json"));
		Files.writeString(file, "{\"v\":4}");
		// An overflow names no file, yet the handler still picks up the change to {"v":4}.
		handler.handleChange(event(StandardWatchEventKinds.OVERFLOW, null));

		assertEquals(List.of("change {\"v\":1} -> {\"v\":2}", "delete {\"v\":2}", "change {\"v\":2} -> {\"v\":3}",
				"change {\"v\":3} -> {\"v\":4}"), calls);
	}

	@Test
	void folderHandlerFiltersByPatternAndIgnoresEmptyFiles() throws Exception {
		Path watched = Files.createDirectories(folder.resolve("watched"));
		List<FileStatus> reported = new ArrayList<>();
		FolderWatchdogHandler handler = new FolderWatchdogHandler(new RunWatchdog(), watched, "watched/.*\\.json", false, false);
		handler.registerListener(new FolderWatchdogListener() {
			@Override
			public void onFolderChange(List<FileStatus> folderFiles) {
				reported.addAll(folderFiles);
			}

			@Override
			public void onFolderInit() {
			}
		});

		Files.writeString(watched.resolve("a.json"), "{\"v\":1}");
		Files.writeString(watched.resolve("b.txt"), "{\"v\":1}");
		Files.writeString(watched.resolve("c.json"), "\n");
		// Of these three, b.txt fails the pattern and c.json holds only a line break, so only
		// a.json is reported.
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "a.json"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "b.txt"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "c.json"));
		// a.json is unchanged, so this modify adds no status.
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "a.json"));
		Files.delete(watched.resolve("a.json"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_DELETE, "a.json"));
		// changes before an overflow in the same batch are still reported
		Files.writeString(watched.resolve("d.json"), "{\"v\":1}");
		List<WatchEvent<?>> batch = event(StandardWatchEventKinds.ENTRY_CREATE, "d.json");
		batch.addAll(event(StandardWatchEventKinds.OVERFLOW, null));
		handler.handleChange(batch);

		// Three statuses: a.json created, a.json deleted, and d.json from the batch that ends in
		// an overflow.
		assertEquals(3, reported.size(), reported.toString());
		assertEquals(watched.resolve("a.json"), reported.get(0).getFile());
		assertEquals(FileStatus.FileAction.CREATE, reported.get(0).getFileAction());
		assertEquals(FileStatus.FileAction.DELETE, reported.get(1).getFileAction());
		assertTrue(reported.subList(0, 2).stream().allMatch(status -> status.getFile().endsWith("a.json")));
		assertEquals(watched.resolve("d.json"), reported.get(2).getFile());
	}

	@Test
	void watchdogStartsAgainAfterItsThreadEnded() throws Exception {
		RunWatchdog watchdog = new RunWatchdog();
		// a handler whose folder is missing fails its init, which ends the watchdog thread
		watchdog.add(new FileWatchdogHandler(watchdog, folder.resolve("missing/watched.json").toFile(), true));

		Path file = folder.resolve("watched.json");
		Files.writeString(file, "{\"v\":1}");
		BlockingQueue<String> changes = new LinkedBlockingQueue<>();
		// A second handler on the same watchdog, for a file that does exist.
		FileWatchdogHandler handler = new FileWatchdogHandler(watchdog, file.toFile(), true);
		handler.registerListener(new FileWatchdogListener() {
			@Override
			public void onFileContentChange(byte[] previousContent, byte[] currentContent) {
				changes.add(text(currentContent));
			}

			@Override
			public void onFileDelete(byte[] previousContent) {
			}
		});
		watchdog.add(handler);
		Files.writeString(file, "{\"v\":2}");
		// Receiving the change shows that the watchdog thread ran again after the failing handler
		// ended it; waitUntilThreadIsStarted(100) then confirms it is up.
		assertEquals("{\"v\":2}", changes.poll(30, TimeUnit.SECONDS));
		assertTrue(watchdog.waitUntilThreadIsStarted(100));
		// Detaches the listener at the end so no later change reaches the queue.
		handler.unregisterListener();
	}
}
