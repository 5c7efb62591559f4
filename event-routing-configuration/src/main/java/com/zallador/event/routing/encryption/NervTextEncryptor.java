package com.zallador.event.routing.encryption;

import com.zallador.event.routing.configuration.validation.shared.Messages;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Encrypts configuration values with the password of the security file, in the form that
 * Camel's Jasypt property support decrypts.
 */
public class NervTextEncryptor {

    private final StandardPBEStringEncryptor encryptor;

    /**
     * @param password the encryption password, or null when no security file is configured
     */
    NervTextEncryptor(String password) {
        if (password == null) {
            this.encryptor = null;
        } else {
            this.encryptor = new StandardPBEStringEncryptor();
            this.encryptor.setPassword(password);
        }
    }

    /**
     * @param text the plain text
     * @return the encrypted text as ENC(...)
     * @throws IllegalStateException when no security file is configured
     */
    public String encryptForCamel(String text) {
        if (encryptor == null) {
            throw new IllegalStateException(Messages.getMessage("EDAERBCE0056"));
        }
        return "ENC(" + encryptor.encrypt(text) + ")";
    }
}
