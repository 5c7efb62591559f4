package com.zallador.event.routing.encryption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Creates the text encryptor from the security file.
 */
public final class NervTextEncryptorFactory {

    private NervTextEncryptorFactory() {
    }

    /**
     * @param securityFileLocation the security file holding the encryption password, or null when
     *            none is configured; the encryptor then refuses to encrypt
     * @return the text encryptor
     * @throws IOException when the security file cannot be read
     */
    public static NervTextEncryptor createTextEncryptor(String securityFileLocation) throws IOException {
        if (securityFileLocation == null) {
            return new NervTextEncryptor(null);
        }
        String password = new String(Files.readAllBytes(Paths.get(securityFileLocation)), StandardCharsets.UTF_8).trim();
        return new NervTextEncryptor(password);
    }
}
