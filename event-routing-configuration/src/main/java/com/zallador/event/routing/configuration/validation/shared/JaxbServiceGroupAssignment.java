package com.zallador.event.routing.configuration.validation.shared;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * Structure to hold information of the service group assignment configuration
 * it is used by the node set to bind service groups with the event types
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "service-group-assignment")
public class JaxbServiceGroupAssignment {

    /**
     * name of service group
     */
    @XmlElement(name = "name")
    private String name;

    /**
     * namespace note
     */
    @XmlElement(name = "namespaceNote")
    private String namespaceNote;

    /**
     * capacity note
     */
    @XmlElement(name = "capacityNote")
    private String capacityNote;

    /**
     * default values for capacities
     */
    @XmlElement(name = "defaultValues")
    private DefaultCapacities defaultValues;

    /**
     * typeList
     */
    @XmlElementWrapper(name = "types")
    @XmlElement(name = "type")
    private List<JaxbEventTypeAssignment> types;

    /**
     * Returns the name of the service group
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the service group
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the namespace note
     * 
     * @return namespace notification
     */
    public String getNamespaceNote() {
        return namespaceNote;
    }

    /**
     * Sets the namespace note
     * 
     * @param note
     */
    public void setNamespaceNote(String note) {
        this.namespaceNote = note;
    }

    /**
     * Returns the capacity note
     * 
     * @return capacity notification
     */
    public String getCapacityNote() {
        return capacityNote;
    }

    /**
     * Sets the capacity note
     * 
     * @param capacityNote
     */
    public void setCapacityNote(String capacityNote) {
        this.capacityNote = capacityNote;
    }

    /**
     * Returns the default values
     * 
     * @return default values
     */
    public DefaultCapacities getDefaultValues() {
        return defaultValues;
    }

    /**
     * Sets the default values
     * 
     * @param defaultValues
     */
    public void setDefaultValues(DefaultCapacities defaultValues) {
        this.defaultValues = defaultValues;
    }

    /**
     * Returns all event type bound to this service group
     * 
     * @return event type list
     */
    public List<JaxbEventTypeAssignment> getTypes() {
        // Returns the stored list itself, not a copy. It can be null, and callers must check for
        // that.
        return types;
    }

    /**
     * Sets the event type bound to this service group
     * 
     * @param types
     */
    public void setTypes(List<JaxbEventTypeAssignment> types) {
        this.types = types;
    }

    @Override
    public String toString() {
        // capacityNote and defaultValues are left out of this text.
        return "[" + name + ", " + namespaceNote + ",  types: " + types + "]";
    }
}
