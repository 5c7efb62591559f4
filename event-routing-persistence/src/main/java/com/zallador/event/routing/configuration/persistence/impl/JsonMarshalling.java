package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience methods for marshalling/unmarshalling Java objects from/to JSON.
 * 
 */
public final class JsonMarshalling {
	/**
	 * One lock is shared by every caller in the JVM. Marshalling takes the write lock, so writes
	 * run one at a time and never overlap a parse. Unmarshalling takes the read lock, so parses
	 * may run together.
	 */
	private static final ReentrantReadWriteLock configurationLock = new ReentrantReadWriteLock();
	private static Logger log = LoggerFactory.getLogger(JsonMarshalling.class);

	/**
	 * A single mapper serves every call, so any change to its configuration affects all
	 * marshalling and unmarshalling.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();

	private JsonMarshalling() {
	}

	/**
	 * Writes the given object's JSON representation to the given file.
	 * 
	 * @param toBeMarshalled
	 *            this object will be written
	 * @param file
	 *            the file to write to
	 * @throws PersistedConfigurationException
	 *             on marshalling problems
	 */
	public static void marshal(Object toBeMarshalled, File file) throws PersistedConfigurationException {
		if (log.isDebugEnabled()) {
			log.debug("marshal to file \"{}\"", file);
		}
		// Try-with-resources closes the file stream on every path. I/O failures, including a
		// failure to open the file, surface as PersistedConfigurationException.
		try (OutputStream out = new FileOutputStream(file)) {
			marshal(toBeMarshalled, out);
		} catch (IOException e) {
			throw new PersistedConfigurationException(e);
		}
	}
	
	/**
	 * Writes the given object's JSON representation to the given output stream.
	 * 
	 * @param toBeMarshalled
	 *            this object will be written
	 * @param out
	 *            the stream to write to
	 * @throws PersistedConfigurationException
	 *             on marshalling problems
	 */
	public static void marshal(Object toBeMarshalled, OutputStream out) throws PersistedConfigurationException {
		// The lock is taken before the try so that the finally block only unlocks a lock this
		// thread holds.
		configurationLock.writeLock().lock();

		try {
			objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, toBeMarshalled);
		} catch (IOException e) {
			throw new PersistedConfigurationException(e);
		} finally {
			configurationLock.writeLock().unlock();
		}
	}

	/**
	 * Generates a new object, based on the JSON data found in the given file.
	 * 
	 * @return the newly created object. The return value is supposed to be casted by the caller to some particular subtype.
	 * @param file
	 *            the file, from which the JSON data will be read
	 * @param clazz
	 *            the {@link Class} object of the expected root class 
	 * @throws PersistedConfigurationException
	 *             on unmarshalling problems
	 */
	public static Object unmarshal(File file, Class<?> clazz) throws PersistedConfigurationException {
		try {
			// The whole file is read into memory first. File I/O therefore happens outside the
			// lock, and only parsing holds the read lock.
			byte [] fileContents = ConfigFileReader.readConfigFileContent(file.toPath(), true);
			return unmarshallFromByteArray(fileContents, clazz);
		} catch (IOException e) {
			throw new PersistedConfigurationException(e);
		}
	}
	
	/**
	 * Generates a new object, based on the JSON data found in the given input stream.
	 * 
	 * @return the newly created object. The return value is supposed to be casted by the caller to some particular subtype.
	 * @param inputStream
	 *            the input stream, from which the JSON data will be read
	 * @param clazz
	 *            the {@link Class} object of the expected root class 
	 * @throws PersistedConfigurationException
	 *             on unmarshalling problems
	 */
	public static Object unmarshall(InputStream inputStream, Class<?> clazz) throws PersistedConfigurationException {
		configurationLock.readLock().lock();

		try {
			// The result is an instance of clazz. Malformed JSON or a type mismatch arrives as an
			// IOException and is wrapped.
			return objectMapper.readValue(inputStream, clazz);
		} catch (IOException e) {
			throw new PersistedConfigurationException(e);
		} finally {
			configurationLock.readLock().unlock();
		}
	}
	
	/**
	 * Generates a new object, based on the JSON data found in the given byte array.
	 * 
	 * @return the newly created object. The return value is supposed to be casted by the caller to some particular subtype.
	 * @param content
	 *            the byte array, from which the JSON data will be read
	 * @param clazz
	 *            the {@link Class} object of the expected root class 
	 * @throws PersistedConfigurationException
	 *             on unmarshalling problems
	 */
	public static Object unmarshallFromByteArray(byte [] content, Class<?> clazz) throws PersistedConfigurationException {
		// The array is not copied, so callers must not change it while it is parsed.
		InputStream inputStream = new ByteArrayInputStream(content);
		return unmarshall(inputStream, clazz);
	}	
}
