/*
 * Adds an optional Key element to the store's location, type and password fields that it inherits.
 * JAXB writes the inherited fields before the Key element, which is why propOrder names only the
 * key, while the JSON order lists all four keys.
 */
package com.zallador.event.routing.configuration.messagingsettings;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Keystore of the client certificate: a store's location, type and password, and the key to use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Keystore", propOrder = {
    "key"
})
@JsonPropertyOrder({
    "Location",
    "Type",
    "Password",
    "Key"})
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class Keystore extends Truststore {

    // Not required in XML, and the NON_EMPTY rule leaves it out of JSON while it is null.
    @XmlElement(name = "Key")
    protected Key key;

    @JsonGetter("Key")
    public Key getKey() {
        return key;
    }

    @JsonSetter("Key")
    public void setKey(Key value) {
        this.key = value;
    }
}
