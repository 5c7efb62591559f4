/*
 * Describes a certificate store by location, type and password. In XML these are the elements
 * Location, Type and Password in that order. In JSON they use keys of the same names, and null or
 * empty values are left out. Keystore extends this class, so renaming an element or key also
 * changes the key store format.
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
 * Truststore of the trusted certificates: its location, type and password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Truststore", propOrder = {
    "location",
    "type",
    "password"
})
@JsonPropertyOrder({
    "Location",
    "Type",
    "Password"})
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class Truststore {

    // The only required element, so XML without a Location fails schema validation; type and
    // password may be absent.
    @XmlElement(name = "Location", required = true)
    protected String location;
    @XmlElement(name = "Type")
    protected String type;
    // Kept as the setter receives it; this class applies no encryption of its own.
    @XmlElement(name = "Password")
    protected String password;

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
}
