/*
 * Checks UniversalMessagingServiceType directly, without a configuration store. The tests cover
 * its fixed descriptors and type data, the UI binding read from the class path, and password
 * encryption through a NervTextEncryptor built from a security file. A last test round-trips
 * settings with a key store, a trust store and extended properties through JsonMarshalling. The
 * settings helper sets only the alias, description and password, so each test adds only what it
 * needs.
 */
package com.zallador.event.routing.service.configuration.um;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.event.routing.configuration.ConfigurationTypeData;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.messagingsettings.ExtendedProperties;
import com.zallador.event.routing.configuration.messagingsettings.Key;
import com.zallador.event.routing.configuration.messagingsettings.Keystore;
import com.zallador.event.routing.configuration.messagingsettings.MessagingSettings;
import com.zallador.event.routing.configuration.messagingsettings.Truststore;
import com.zallador.event.routing.configuration.persistence.impl.JsonMarshalling;
import com.zallador.event.routing.encryption.NervTextEncryptor;
import com.zallador.event.routing.encryption.NervTextEncryptorFactory;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The messaging service type.
 */
class UniversalMessagingServiceTypeTest {

    private final UniversalMessagingServiceType serviceType = new UniversalMessagingServiceType();

    @TempDir
    Path folder;

    /**
     * Accepts an empty or null password so that encrypt can be checked on both cases.
     */
    private static MessagingSettings settings(String password) {
        MessagingSettings settings = new MessagingSettings();
        settings.setMessaging(new MessagingSettings.Messaging());
        settings.getMessaging().setAlias("Orders");
        settings.getMessaging().setDescription("Order messaging");
        settings.getMessaging().setProvider(new MessagingSettings.Messaging.Provider());
        settings.getMessaging().getProvider().setAuth(new MessagingSettings.Messaging.Provider.Auth());
        settings.getMessaging().getProvider().getAuth().setPassword(password);
        return settings;
    }

    @Test
    void describesItselfAndItsServices() {
        // Name and display name are the same string; the type supports reliable and best-effort
        // delivery, can act as a source, and is configured here rather than externally.
        assertEquals("UniversalMessaging", serviceType.getName());
        assertEquals("UniversalMessaging", serviceType.getDisplayName());
        assertTrue(serviceType.supportsReliable() && serviceType.supportsBestEffort() && serviceType.canActAsSource());
        assertFalse(serviceType.isExternallyConfigured());
        assertSame(MessagingSettings.class, serviceType.getServiceConfigurationObjectClass());
        ConfigurationTypeData typeData = serviceType.getConfigurationTypeData();
        assertEquals("COMMON-WMMESSAGING-ER", typeData.getConfigurationTypeId());
        assertEquals("MESSAGING", typeData.getConfigurationTypeCategoryId());
        assertEquals("application/xml", typeData.getMimeType());
        // The service name is the alias and the description is the settings' description, with no
        // other fields needed.
        assertEquals("Orders", serviceType.getServiceName(settings("pw")));
        assertEquals("Order messaging", serviceType.getServiceDescription(settings("pw")));
    }

    @Test
    void uiBindingIsReadFromTheClasspath() throws Exception {
        // The binding is the resource text as read: an XML header, a password field bound to
        // #{password}, a view keyed by alias, and a final newline.
        String binding = serviceType.getWebUiBinding();
        assertTrue(binding.startsWith("<?xml"), binding);
        assertTrue(binding.contains("<property name='serviceGroup-password' value='#{password}' required='false' label='Password' type='PasswordTextBox' />"), binding);
        assertTrue(binding.contains("<configurationDataView name='ServiceView' columnValue='#{alias}' value='*'>"), binding);
        assertTrue(binding.endsWith("</uiBinding>\n"), binding);
    }

    @Test
    void encryptsThePasswordWithTheSecurityFile() throws Exception {
        Path securityFile = Files.writeString(folder.resolve("security"), "secret");
        NervTextEncryptor encryptor = NervTextEncryptorFactory.createTextEncryptor(securityFile.toString());
        MessagingSettings settings = settings("pw");

        // encrypt changes the given settings in place and returns the same object.
        assertSame(settings, serviceType.encrypt(settings, encryptor));
        String password = settings.getMessaging().getProvider().getAuth().getPassword();
        // The result is jasypt output wrapped in "ENC(...)"; stripping four leading characters and
        // the last one and decrypting with the file content gives "pw".
        assertTrue(password.startsWith("ENC(") && password.endsWith(")"), password);
        StandardPBEStringEncryptor decryptor = new StandardPBEStringEncryptor();
        decryptor.setPassword("secret");
        assertEquals("pw", decryptor.decrypt(password.substring(4, password.length() - 1)));

        // An empty password stays empty and a null password stays null; neither is encrypted.
        MessagingSettings empty = settings("");
        serviceType.encrypt(empty, encryptor);
        assertEquals("", empty.getMessaging().getProvider().getAuth().getPassword());
        MessagingSettings none = settings(null);
        serviceType.encrypt(none, encryptor);
        assertNull(none.getMessaging().getProvider().getAuth().getPassword());
    }

    @Test
    void encryptionFailuresAreRoutingExceptions() throws Exception {
        MessagingSettings settings = settings("pw");
        // An encryptor built without a security file is created without error but fails on use;
        // encrypt turns that failure into a RoutingException and leaves the password as "pw".
        NervTextEncryptor unconfigured = NervTextEncryptorFactory.createTextEncryptor(null);
        assertThrows(RoutingException.class, () -> serviceType.encrypt(settings, unconfigured));
        assertEquals("pw", settings.getMessaging().getProvider().getAuth().getPassword());
        // A security file path that does not exist fails when the encryptor is created, with an
        // IOException.
        assertThrows(java.io.IOException.class, () -> NervTextEncryptorFactory.createTextEncryptor(folder.resolve("missing").toString()));
    }

    @Test
    void settingsWithStoresAndPropertiesRoundTripThroughJson() throws Exception {
        MessagingSettings settings = settings("pw");
        // Builds a key store with a key alias, a trust store with only a location, and one
        // extended property, so nested objects and a list all go through JSON.
        Keystore keystore = new Keystore();
        keystore.setLocation("/keys/client.jks");
        keystore.setType("JKS");
        keystore.setKey(new Key());
        keystore.getKey().setAlias("client");
        settings.getMessaging().getProvider().getAuth().setKeystoreDefinition(keystore);
        settings.getMessaging().getProvider().setEncryption(new MessagingSettings.Messaging.Provider.Encryption());
        Truststore truststore = new Truststore();
        truststore.setLocation("/keys/trust.jks");
        settings.getMessaging().getProvider().getEncryption().setTruststoreDefinition(truststore);
        ExtendedProperties property = new ExtendedProperties();
        property.setName("timeout");
        property.setValue("30");
        settings.getMessaging().getExtendedProperties().add(property);

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // Marshals to bytes and reads them back as MessagingSettings; the values checked below
        // show that the nested stores, the key, and the "@name" key of the property survive.
        JsonMarshalling.marshal(settings, json);
        MessagingSettings read = (MessagingSettings) JsonMarshalling.unmarshallFromByteArray(json.toByteArray(), MessagingSettings.class);

        MessagingSettings.Messaging.Provider provider = read.getMessaging().getProvider();
        assertEquals("JKS", provider.getAuth().getKeystoreDefinition().getType());
        assertEquals("client", provider.getAuth().getKeystoreDefinition().getKey().getAlias());
        assertEquals("/keys/trust.jks", provider.getEncryption().getTruststoreDefinition().getLocation());
        assertEquals("30", read.getMessaging().getExtendedProperties().get(0).getValue());
        assertEquals("timeout", read.getMessaging().getExtendedProperties().get(0).getName());
    }
}
