/*
 * Holds one name and value pair of a messaging service. JAXB writes it as an element whose
 * required name attribute carries the name and whose text is the value. Jackson writes it as an
 * object with the keys "@name" and "value" and drops empty values.
 */
package com.zallador.event.routing.configuration.messagingsettings;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An extended property of a messaging service: a name and its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedProperties", propOrder = {
    "value"
})
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class ExtendedProperties {

    // Bound as the element's text content and not as a child element, so in XML the value sits
    // directly inside the property element.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    // The "@" prefix mirrors the XML attribute in JSON; a change of this key breaks reading JSON
    // written earlier.
    @JsonGetter("@name")
    public String getName() {
        return name;
    }

    @JsonSetter("@name")
    public void setName(String value) {
        this.name = value;
    }

    @JsonGetter("value")
    public String getValue() {
        return value;
    }

    @JsonSetter("value")
    public void setValue(String value) {
        this.value = value;
    }
}
