/*
 * Binds the messaging configuration document to Java objects in two forms: XML, through JAXB
 * annotations on the fields, and JSON, through Jackson annotations on the accessors. The tree runs
 * from MessagingSettings to Messaging to Provider, and from Provider to Auth and Encryption. The
 * Jackson names repeat the XML element names, and attributes are written as "@alias" and "@type",
 * so one configuration reads alike in either form. The classes hold no logic beyond accessors,
 * except that getExtendedProperties creates its list on first access.
 * UniversalMessagingServiceType reads alias and description from Messaging and rewrites Auth's
 * password when it encrypts.
 */
package com.zallador.event.routing.configuration.messagingsettings;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the fields directly, so the getters and setters serve
 * only Jackson and Java callers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messaging"
})
@XmlRootElement(name = "MessagingSettings")
public class MessagingSettings {

    // Marked required for the XML binding, but nothing here checks it; a document without
    // Messaging leaves this field null.
    @XmlElement(name = "Messaging", required = true)
    protected Messaging messaging;

    @JsonGetter("Messaging")
    public Messaging getMessaging() {
        return messaging;
    }

    @JsonSetter("Messaging")
    public void setMessaging(Messaging value) {
        this.messaging = value;
    }

    // NON_EMPTY drops null values, empty strings and empty collections from the JSON output. The
    // property order puts "@alias" first, where the attribute sits on the opening tag.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "description",
        "clientPrefix",
        "shareClientPrefix",
        "enabled",
        "provider",
        "extendedProperties"})
    @JsonPropertyOrder({
        "@alias",
        "description",
        "clientPrefix",
        "shareClientPrefix",
        "enabled",
        "provider",
        "extendedProperties"})
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public static class Messaging {

        @XmlElement(name = "Description")
        protected String description;
        @XmlElement(name = "ClientPrefix")
        protected String clientPrefix;
        // Boolean wrappers keep "absent" apart from false, and the getters return them as they
        // are, so unboxing a null value into a boolean throws NullPointerException.
        @XmlElement(name = "ShareClientPrefix", defaultValue = "false")
        protected Boolean shareClientPrefix;
        @XmlElement(name = "Enabled", defaultValue = "false")
        protected Boolean enabled;
        // Required only in the XML schema sense; UniversalMessagingServiceType.encrypt skips
        // encryption when the provider is null.
        @XmlElement(name = "Provider", required = true) 
        protected Messaging.Provider provider;
        // No setter exists for this list, so content is added through the list that
        // getExtendedProperties returns.
        @XmlElement(name = "ExtendedProperties")
        protected List<ExtendedProperties> extendedProperties;
        // The alias is what UniversalMessagingServiceType.getServiceName reports as the service
        // name.
        @XmlAttribute(name = "alias", required = true)
        protected String alias;

        @JsonGetter("Description")
        public String getDescription() {
            return description;
        }

        @JsonSetter("Description")
        public void setDescription(String value) {
            this.description = value;
        }

        @JsonGetter("ClientPrefix")
        public String getClientPrefix() {
            return clientPrefix;
        }

        @JsonSetter("ClientPrefix")
        public void setClientPrefix(String value) {
            this.clientPrefix = value;
        }

        // The getter returns Boolean, not boolean, so the is prefix alone would not expose it as a
        // bean property; the @JsonGetter annotation is what maps it for Jackson.
        @JsonGetter("ShareClientPrefix")
        public Boolean isShareClientPrefix() {
            return shareClientPrefix;
        }

        @JsonSetter("ShareClientPrefix")
        public void setShareClientPrefix(Boolean value) {
            this.shareClientPrefix = value;
        }

        @JsonGetter("Enabled")
        public Boolean isEnabled() {
            return enabled;
        }

        @JsonSetter("Enabled")
        public void setEnabled(Boolean value) {
            this.enabled = value;
        }

        @JsonGetter("Provider")
        public Messaging.Provider getProvider() {
            return provider;
        }

        @JsonSetter("Provider")
        public void setProvider(Messaging.Provider value) {
            this.provider = value;
        }

        @JsonGetter("ExtendedProperties")
        public List<ExtendedProperties> getExtendedProperties() {
            // Creates and stores an empty ArrayList on the first call, so the result is never null
            // and changes to it change this object. Under NON_EMPTY, a list that stays empty is
            // still left out of the JSON.
            if (extendedProperties == null) {
                extendedProperties = new ArrayList<>();
            }
            return this.extendedProperties;
        }

        @JsonGetter("@alias")
        public String getAlias() {
            return alias;
        }

        @JsonSetter("@alias")
        public void setAlias(String value) {
            this.alias = value;
        }

        // Follows the same pattern as Messaging: elements are ordered by propOrder, the type
        // attribute comes first in JSON as "@type", and empty values are omitted.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "url",
            "maxRetryAttempts",
            "retryInterval",
            "clientGroup",
            "auth",
            "encryption"
        })
        @JsonPropertyOrder({
            "@type",
            "url",
            "maxRetryAttempts",
            "retryInterval",
            "clientGroup",
            "auth",
            "encryption"})
        @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
        public static class Provider {

            // Jackson would derive "url" from getURL by default; the annotations keep the JSON
            // name "URL", matching the XML element.
            @XmlElement(name = "URL", required = true)
            protected String url;
            // BigInteger accepts an unbounded integer, and nothing here limits its sign or size,
            // so negative or very large values pass through unchanged.
            @XmlElement(name = "MaxRetryAttempts")
            protected BigInteger maxRetryAttempts;
            @XmlElement(name = "RetryInterval")
            protected BigInteger retryInterval;
            @XmlElement(name = "ClientGroup")
            protected String clientGroup;
            @XmlElement(name = "Auth")
            protected Messaging.Provider.Auth auth;
            @XmlElement(name = "Encryption")
            protected Messaging.Provider.Encryption encryption;
            // Bound as an attribute rather than an element, which is why it is absent from
            // propOrder.
            @XmlAttribute(name = "type")
            protected String type;

            @JsonGetter("URL")
            public String getURL() {
                return url;
            }

            @JsonSetter("URL")
            public void setURL(String value) {
                this.url = value;
            }

            @JsonGetter("MaxRetryAttempts")
            public BigInteger getMaxRetryAttempts() {
                return maxRetryAttempts;
            }

            @JsonSetter("MaxRetryAttempts")
            public void setMaxRetryAttempts(BigInteger value) {
                this.maxRetryAttempts = value;
            }

            @JsonGetter("RetryInterval")
            public BigInteger getRetryInterval() {
                return retryInterval;
            }

            @JsonSetter("RetryInterval")
            public void setRetryInterval(BigInteger value) {
                this.retryInterval = value;
            }

            @JsonGetter("ClientGroup")
            public String getClientGroup() {
                return clientGroup;
            }

            @JsonSetter("ClientGroup")
            public void setClientGroup(String value) {
                this.clientGroup = value;
            }

            @JsonGetter("Auth")
            public Messaging.Provider.Auth getAuth() {
                return auth;
            }

            @JsonSetter("Auth")
            public void setAuth(Messaging.Provider.Auth value) {
                this.auth = value;
            }

            @JsonGetter("Encryption")
            public Messaging.Provider.Encryption getEncryption() {
                return encryption;
            }

            @JsonSetter("Encryption")
            public void setEncryption(Messaging.Provider.Encryption value) {
                this.encryption = value;
            }

            @JsonGetter("@type")
            public String getType() {
                return type;
            }

            @JsonSetter("@type")
            public void setType(String value) {
                this.type = value;
            }

            // Credentials for the provider: a user, a password and a keystore definition, each
            // optional, plus the type attribute of this element.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "user",
                "password",
                "keystoreDefinition"
            })
            @JsonPropertyOrder({
                "@type",
                "user",
                "password",
                "keystoreDefinition"})
            @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
            public static class Auth {

                @XmlElement(name = "User")
                protected String user;
                // Holds the password exactly as given until UniversalMessagingServiceType.encrypt
                // replaces a non-empty value with the encryptor's output. The same field therefore
                // holds plain or encrypted text depending on when it is read.
                @XmlElement(name = "Password")
                protected String password;
                @XmlElement(name = "KeystoreDefinition")
                protected Keystore keystoreDefinition;
                @XmlAttribute(name = "type")
                protected String type;

                @JsonGetter("User")
                public String getUser() {
                    return user;
                }

                @JsonSetter("User")
                public void setUser(String value) {
                    this.user = value;
                }

                @JsonGetter("Password")
                public String getPassword() {
                    return password;
                }

                @JsonSetter("Password")
                public void setPassword(String value) {
                    this.password = value;
                }

                @JsonGetter("KeystoreDefinition")
                public Keystore getKeystoreDefinition() {
                    return keystoreDefinition;
                }

                @JsonSetter("KeystoreDefinition")
                public void setKeystoreDefinition(Keystore value) {
                    this.keystoreDefinition = value;
                }

                @JsonGetter("@type")
                public String getType() {
                    return type;
                }

                @JsonSetter("@type")
                public void setType(String value) {
                    this.type = value;
                }

            }

            // Carries only a required truststore definition; with a single property, no JSON order
            // is declared.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "truststoreDefinition"
            })
            @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
            public static class Encryption {

                @XmlElement(name = "TruststoreDefinition", required = true)
                protected Truststore truststoreDefinition;

                @JsonGetter("TruststoreDefinition")
                public Truststore getTruststoreDefinition() {
                    return truststoreDefinition;
                }

                @JsonSetter("TruststoreDefinition")
                public void setTruststoreDefinition(Truststore value) {
                    this.truststoreDefinition = value;
                }

            }

        }

    }

}
