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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The watchdog handlers' rules, fed with watch events directly.
 */
class WatchdogHandlerTest {

	@TempDir
	Path folder;

	private static List<WatchEvent<?>> event(WatchEvent.Kind<Path> kind, String name) {
		List<WatchEvent<?>> events = new ArrayList<>();
		events.add(new WatchEvent<Path>() {
			@Override
			public Kind<Path> kind() {
				return kind;
			}

			@Override
			public int count() {
				return 1;
			}

			@Override
			public Path context() {
				return Path.of(name);
			}
		});
		return events;
	}

	private static String text(byte[] content) {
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

		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "watched.json"));
		Files.writeString(folder.resolve("other.json"), "{\"v\":9}");
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "other.json"));
		Files.writeString(file, "{\"v\":2}");
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "watched.json"));
		Files.writeString(file, "");
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "watched.json"));
		Files.delete(file);
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_DELETE, "watched.json"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_DELETE, "watched.json"));
		Files.writeString(file, "{\"v\":3}");
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "watched.json"));

		assertEquals(List.of("change {\"v\":1} -> {\"v\":2}", "delete {\"v\":2}", "change {\"v\":2} -> {\"v\":3}"), calls);
	}

	@Test
	void folderHandlerFiltersByPatternAndIgnoresEmptyFiles() throws Exception {
		Path watched = Files.createDirectories(folder.resolve("watched"));
		List<FileStatus> reported = new ArrayList<>();
		FolderWatchdogHandler handler = new FolderWatchdogHandler(new RunWatchdog(), watched, ".*\\.json", false, false);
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
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "a.json"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "b.txt"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_CREATE, "c.json"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_MODIFY, "a.json"));
		Files.delete(watched.resolve("a.json"));
		handler.handleChange(event(StandardWatchEventKinds.ENTRY_DELETE, "a.json"));

		assertEquals(2, reported.size(), reported.toString());
		assertEquals(watched.resolve("a.json"), reported.get(0).getFile());
		assertEquals(FileStatus.FileAction.CREATE, reported.get(0).getFileAction());
		assertEquals(FileStatus.FileAction.DELETE, reported.get(1).getFileAction());
		assertTrue(reported.stream().allMatch(status -> status.getFile().endsWith("a.json")));
	}
}
