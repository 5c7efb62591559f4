/*
 * Stand-in for a messaging realm server, which cannot be had here. A realm is a folder named
 * after the realm URL under a base folder (system property "realm.stub.folder", by default
 * "realms" in the temporary folder). It keeps its channels in "channels.txt", one name a line,
 * and its JNDI bindings in "jndi.properties", name=topic.
 */
package com.pcbsys.nirvana.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The stored state of one realm.
 */
public class Realm {

	public static final String BASE_FOLDER_PROPERTY = "realm.stub.folder";

	private final Path folder;

	private Realm(Path folder) {
		this.folder = folder;
	}

	/**
	 * @param realmUrl the realm URL, such as nsp://localhost:9000
	 * @return the realm
	 * @throws IOException when the URL names no host and port, as a failed connection would
	 */
	public static Realm connect(String realmUrl) throws IOException {
		URI uri;
		try {
			uri = new URI(realmUrl);
		} catch (URISyntaxException | NullPointerException e) {
			throw new IOException("Cannot connect to realm " + realmUrl, e);
		}
		if (uri.getScheme() == null || uri.getHost() == null || uri.getPort() < 0) {
			throw new IOException("Cannot connect to realm " + realmUrl);
		}
		String base = System.getProperty(BASE_FOLDER_PROPERTY,
				Paths.get(System.getProperty("java.io.tmpdir"), "realms").toString());
		Path folder = Paths.get(base, uri.getScheme() + "_" + uri.getHost() + "_" + uri.getPort());
		Files.createDirectories(folder);
		return new Realm(folder);
	}

	public List<String> getChannelNames() throws IOException {
		Path file = folder.resolve("channels.txt");
		return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
	}

	public void addChannel(String name) throws IOException {
		List<String> names = getChannelNames();
		if (!names.contains(name)) {
			names.add(name);
			Files.write(folder.resolve("channels.txt"), names, StandardCharsets.UTF_8);
		}
	}

	public Properties getBindings() throws IOException {
		Properties bindings = new Properties();
		Path file = folder.resolve("jndi.properties");
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				bindings.load(reader);
			}
		}
		return bindings;
	}

	public void bind(String name, String topicName) throws IOException {
		Properties bindings = getBindings();
		bindings.setProperty(name, topicName);
		try (Writer writer = Files.newBufferedWriter(folder.resolve("jndi.properties"), StandardCharsets.UTF_8)) {
			bindings.store(writer, null);
		}
	}
}
