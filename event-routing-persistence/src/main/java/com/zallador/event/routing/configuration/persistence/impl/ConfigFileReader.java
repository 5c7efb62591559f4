package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Helper for reading configuration files that may be non-existent, unreadable or incomplete.
 */
public class ConfigFileReader {

	/**
	 * Read data from a configuration file.
	 * The data is read into a byte array.
	 * In case the file cannot be read the read attempts are reattempted
	 * for 5 secs.
	 * 
	 * @param modifiedFile file to be read
	 * @param validateJson flag to enable validation of config file as json data
	 * @return byte array with content of file or null if file does not exist
	 * @throws IOException exception occurred during read of file
	 */
	public static byte[] readConfigFileContent(Path modifiedFile, boolean validateJson) throws IOException {
		byte[] newContent = null;
		// Code to poll for 5 secs in 50 ms intervals
		int attemptsLeft = 100;
		ObjectMapper objectMapper = new ObjectMapper();
		while (attemptsLeft > 0) {
			attemptsLeft--;
			try {
				// A missing file and other read errors both fall through to the 50 ms sleep and
				// another attempt.
				newContent = Files.readAllBytes(modifiedFile);
				if (validateJson) {
					// Jackson reports malformed JSON as an IOException, so a half-written file is
					// retried like an unreadable one.
					objectMapper.readValue(newContent, JsonNode.class);
				}
				break;
			} catch (NoSuchFileException nsfe) {
				// A file still missing after all 100 attempts (about 5 s) yields null instead of
				// an exception.
				if (attemptsLeft <= 0) {
					newContent = null;
					break;
				}
				// else we try again
			} catch (IOException e) {
				if (attemptsLeft <= 0) {
					// the last catch block throws the exception
					throw e;
				}
				// else we try again
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and aborts instead of continuing to poll.
				Thread.currentThread().interrupt();
				throw new IOException(Messages.getMessage("EDADERCE0099"), e);
			}
		}
		return newContent;
	}

}
