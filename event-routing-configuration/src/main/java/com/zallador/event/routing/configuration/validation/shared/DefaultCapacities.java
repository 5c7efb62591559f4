package com.zallador.event.routing.configuration.validation.shared;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 *  Structure to hold default values
 *  it is used by the node set to define defaultvalues for inmem and ondisk capacities per service group
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "defaultValues")
public class DefaultCapacities {

    /**
     * JAXB binds the fields directly because of FIELD access. The protected accessors are not
     * needed for XML mapping.
     */
    @XmlElement(name = "inMem")
    private String inMem;

    @XmlElement(name = "onDisk")
    private String onDisk;
    
    /**
     * default constructor
     */
    public DefaultCapacities() {
    }

    /**
     * parametrized constructor
     * 
     * @param inMemCapacity - value of the inMemCapacity for a service group
     * @param onDiskCapacity - value of the onDiskCapacity for a service group
     */
    public DefaultCapacities(String inMemCapacity, String onDiskCapacity) {
        this.inMem = inMemCapacity;
        this.onDisk = onDiskCapacity;
    }
    
    /**
     * Returns the inMemCapacity
     * 
     * @return the inMemCapacity
     */
    protected String getInMem() {
        return inMem;
    }

    /**
     * Sets the inMemCapacity
     * 
     * @param inMem
     */
    protected void setInMem(String inMem) {
        this.inMem = inMem;
    }
    
    /**
     * Returns the onDiskCapacity
     * 
     * @return the onDiskCapacity
     */
    protected String getOnDisk() {
        return onDisk;
    }

    /**
     * Sets the onDiskCapacity
     * 
     * @param onDisk
     */
    protected void setOnDisk(String onDisk) {
        this.onDisk = onDisk;
    }   
}
