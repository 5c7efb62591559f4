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
 * Keystore of the client certificate: its location, type, password and the key to use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Keystore", propOrder = {
    "location",
    "type",
    "password",
    "key"
})
@JsonPropertyOrder({
    "Location",
    "Type",
    "Password",
    "Key"})
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class Keystore {

    @XmlElement(name = "Location", required = true)
    protected String location;
    @XmlElement(name = "Type")
    protected String type;
    @XmlElement(name = "Password")
    protected String password;
    @XmlElement(name = "Key")
    protected Key key;

    @JsonGetter("Location")
    public String getLocation() {
        return location;
    }

    @JsonSetter("Location")
    public void setLocation(String value) {
        this.location = value;
    }

    @JsonGetter("Type")
    public String getType() {
        return type;
    }

    @JsonSetter("Type")
    public void setType(String value) {
        this.type = value;
    }

    @JsonGetter("Password")
    public String getPassword() {
        return password;
    }

    @JsonSetter("Password")
    public void setPassword(String value) {
        this.password = value;
    }

    @JsonGetter("Key")
    public Key getKey() {
        return key;
    }

    @JsonSetter("Key")
    public void setKey(Key value) {
        this.key = value;
    }
}
