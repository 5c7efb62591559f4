package com.zallador.event.routing.configuration.validation.shared;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;

/**
 * 
 *  Structure to hold information of bound event types 
 *  it is used by the node set to bind event types with the service groups
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbEventTypeAssignment {

    /**
     * event type name
     */
    @XmlElement(name = "name")
    private String name;

    /**
     * namespace type
     */
    @XmlElement(name = "namespace")
    private String namespace;

    /**
     * display namespace type
     */
    @XmlElement(name = "displayNamespace")
    private String displayNamespace;

    /**
     * service group this event type to be bound to
     */
    @XmlElement(name = "serviceGroup")
    private String serviceGroup;

    /**
     * in memory capacity type
     */
    @XmlElement(name = "inMemoryCapacity")
    private String inMemoryCapacity;

    /**
     * on disk capacity type
     */
    @XmlElement(name = "onDiskCapacity")
    private String onDiskCapacity;

    /**
     * default constructor
     */
    public JaxbEventTypeAssignment() {
    }

    /**
     * Parameterized constructor
     * 
     * @param name - event type name
     * @param namespace - namespace type
     * @param displayNamespace - display namespace type
     * @param serviceGroup - service group this event type to be bound to
     * @param inMemoryCapacity - in memory capacity type
     * @param onDiskCapacity - on disk capacity type
     */
    public JaxbEventTypeAssignment(String name, String namespace, String displayNamespace, String serviceGroup, String inMemoryCapacity, String onDiskCapacity) {
        this.name = name;
        this.namespace = namespace;
        this.displayNamespace = displayNamespace;
        this.serviceGroup = serviceGroup;
        this.inMemoryCapacity = inMemoryCapacity;
        this.onDiskCapacity = onDiskCapacity;
    }

    /**
     * Parameterized constructor
     * 
     * @param eventTypeQName QName of the event type
     * @param displayNamespace - display namespace type
     * @param serviceGroup - service group this event type to be bound to
     * @param inMemoryCapacity - in memory capacity type
     * @param onDiskCapacity - on disk capacity type
     */
    public JaxbEventTypeAssignment(QName eventTypeQName, String displayNamespace, String serviceGroup, String inMemoryCapacity, String onDiskCapacity) {
        // The QName must not be null. Its namespace URI and local part are split into separate
        // fields.
        this.name = eventTypeQName.getLocalPart();
        this.namespace = eventTypeQName.getNamespaceURI();
        this.displayNamespace = displayNamespace;
        this.serviceGroup = serviceGroup;
        this.inMemoryCapacity = inMemoryCapacity;
        this.onDiskCapacity = onDiskCapacity;
    }

    /**
     * Returns the event type name
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the event type name
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the namespace
     * 
     * @return
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets the namespace
     * 
     * @param namespace
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Returns the display namespace
     * 
     * @return display
     */
    public String getDisplayNamespace() {
        return displayNamespace;
    }

    /**
     * Sets the display namespace
     * 
     * @param displayNamespace
     */
    public void setDisplayNamespace(String displayNamespace) {
        this.displayNamespace = displayNamespace;
    }

    /**
     * Returns the service group this event type should be bound to
     * 
     * @return service group
     */
    public String getServiceGroup() {
        return serviceGroup;
    }

    /**
     * Sets the service group for this event type to be bound to
     * 
     * @param serviceGroup
     */
    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }
    
    /**
     * Returns the in memory capacity configured
     * 
     * @return
     */
    public String getInMemoryCapacity() {
        return inMemoryCapacity;
    }

    /**
     * Sets the in memory capacity
     * 
     * @param inMemoryCapacity
     */
    public void setInMemoryCapacity(String inMemoryCapacity) {
        this.inMemoryCapacity = inMemoryCapacity;
    }


    /**
     * Returns the on disk capacity configured
     * 
     * @return
     */
    public String getOnDiskCapacity() {
        return onDiskCapacity;
    }

    /**
     * Sets the on disk capacity
     * 
     * @param onDiskCapacity
     */
    public void setOnDiskCapacity(String onDiskCapacity) {
        this.onDiskCapacity = onDiskCapacity;
    }

    @Override
    public String toString() {
        // Null fields print as "null". Used only for readable logs and messages.
        return "[" + name + ", " + namespace + ", " + displayNamespace + ", " + serviceGroup + ", " + inMemoryCapacity + ", " + onDiskCapacity + "]";
    }
}
