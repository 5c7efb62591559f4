package com.zallador.event.routing.configuration.validation.shared;

import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.ValidationMessage;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a capacity element of EDA configuration.
 * 
 * For example, if the configuration value of the capacity element is 10K, the passed capacityValue to the constructor is 10K.
 * 
 */

public class Capacity extends BasicValidator {

    private static final Logger logger = LoggerFactory.getLogger(Capacity.class);


    /**
     * The actual value of a capacity.
     * This string can be either a concrete capacity string like '10M' for 10MB, 1G for 1GB, Default or an empty string ("").
     */
    private String capacityValue;

    /**
     * Determines if this capacity instance is a default value.
     */
    private boolean isDefault = true;

    /**
     * Capacity value used when this instance is a default value.
     */
    private String defaultCapacityValue = null;

    /**
     * This remains 'null'; it is never assigned.
     */
    private String defaultCapacityString = null;

    /**
     * Concrete capacity with a value
     * 
     * @param capacityValue
     * @see Capacity(String)
     * @throws RoutingException
     */
    public Capacity(long capacityValue) throws RoutingException {
        // No defaultCapacityValue is set, so these instances are never default.
        this.capacityValue = String.valueOf(capacityValue);
        this.isDefault = false;
    }

    /**
     * Capacity with a value, a default value and a flag telling whether the default value applies.
     * @param capacityValue
     * @param defaultLongValue
     * @param isDefault
     * @throws RoutingException
     * @see Capacity(String)
     */
    public Capacity(long capacityValue, long defaultLongValue, boolean isDefault) throws RoutingException {
        super();
        this.capacityValue = String.valueOf(capacityValue);
        this.isDefault = isDefault;
        // When isDefault is true, check() and the long value use defaultLongValue, not
        // capacityValue.
        this.defaultCapacityValue = String.valueOf(defaultLongValue);
    }

    /**
     * Concrete capacity with a value. The value can contain trailing strings K,M,G like 10K, 1G or 10M.
     * 
     * @param capacityValue
     * @see Capacity(String,String)
     * @throws IllegalArgumentException if the value is null or empty
     */
    public Capacity(String capacityValue) throws RoutingException {
        super();
        checkArgument(capacityValue);
        this.capacityValue = capacityValue;
        this.isDefault= false;
     }

    /**
     *  Use this constructor when you know whether this is a system default Capacity.
     * @param capacityValue
     * @param isDefault
     * @see Capacity(long)
     * @see Capacity(String)
     * @see Capacity(String,String)
     */
    public Capacity(long capacityValue, boolean isDefault) {
        // If isDefault is true, no defaultCapacityValue exists. check() then accepts the instance
        // without checking it, and getValidCapacityAsLong() throws.
        super();
        this.capacityValue = String.valueOf(capacityValue);
        this.isDefault = isDefault;
    }

    /**
     * A null entry in the list makes a null capacityValue default. Other entries match ignoring
     * case, so "default" matches "Default".
     */
    private boolean isDefault(String capacityValue, String... defaultCapacityList) {
        
        if(defaultCapacityList == null) {
            return capacityValue == null;
        }
        for (String object : defaultCapacityList) {
            if(object == null) {
                if(capacityValue == null) {
                    return true;
                }
            } else if (object.equalsIgnoreCase(capacityValue)){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Capacity that is a default value if capacityValue matches one of the defaultCapacityList strings.
     * In that case defaultCapacityValue is used.
     * @param capacityValue
     * @param defaultCapacityValue
     * @param defaultCapacityList
     * @throws IllegalArgumentException if defaultCapacityValue is null or empty
     * @see Capacity(String)
     */
    public Capacity(String capacityValue, String defaultCapacityValue, String... defaultCapacityList) {
        // Default detection runs on the raw value before the fallback is stored. An empty fallback
        // throws IllegalArgumentException, not RoutingException.
        this(capacityValue, defaultCapacityList);
        checkArgument(defaultCapacityValue);
        this.defaultCapacityValue = defaultCapacityValue;
    }

    /**
     * This constructor takes a capacityValue which could be null and a list of strings representing a default capacity value.
     * The capacity is a default value if capacityValue matches one of them (ignoring case).
     * @param capacityValue
     * @param defaultCapacityList
     */
    public Capacity(String capacityValue, String... defaultCapacityList) {
        super();
        // String.valueOf turns a null into the text "null". It is compared against the list using
        // the original argument, so a null outside the list is not default, and check() then
        // rejects "null" when parsing.
        this.capacityValue = String.valueOf(capacityValue);
        this.isDefault =  isDefault(capacityValue, defaultCapacityList);

     }

    /**
     * Checks that the String is neither null nor empty.
     * 
     * @param capacityValue
     * @throws IllegalArgumentException if the string is null or empty
     */
    private void checkArgument(String capacityValue) {
        if (capacityValue == null || capacityValue.isEmpty()) {
            throw new IllegalArgumentException(Messages.getMessage("EDAERBCE0046", capacityValue));
        }
    }

    public Collection<ValidationMessage> check() throws RoutingException {
        

        // A default with no fallback value returns an empty list. Nothing is validated in that
        // case.
        if(isDefault) {
            if(defaultCapacityValue != null) {
                // The fallback is validated as a concrete value, with the same rules as user
                // input.
                Capacity defaultValue = new Capacity(this.defaultCapacityValue);
                return defaultValue.check();
            }
        } else {

            String errorMessage = Messages.getMessage("EDAERBCE0030", capacityValue);
            // Only reachable for null or "" values. throwCVE throws, so execution never continues
            // past it.
            if (capacityValue == null || capacityValue.isEmpty()) {
                logger.error(Messages.getMessage("EDAERBCE0051", capacityValue));

                throwCVE(errorMessage, logger);
            }
            try {
                // A lone suffix such as "K" leaves "" here. Long.parseLong rejects that, and the
                // error arrives through the NumberFormatException path.
                String numberString = getNumberString(capacityValue);
        
                long longNumber = Long.parseLong(numberString);
                // Zero and negative values such as "-5K" are rejected.
                if(longNumber <= 0) {
                    logger.error(Messages.getMessage("EDAERBCE0052", capacityValue));
                    throwCVE(errorMessage, logger);
                }
        
                // Guards the multiplication in toLong(). For "G" the limit is Long.MAX_VALUE /
                // 1073741824 = 8589934591. So "8589934591G" passes and "8589934592G" is rejected.
                long limit = Long.MAX_VALUE / getMultiplier(capacityValue);
                if (longNumber > limit) {
                    logger.error(Messages.getMessage("EDAERBCE0053", capacityValue));
                    throwCVE(errorMessage, logger);
                }
            } catch (NumberFormatException e) {
                logger.error(Messages.getMessage("EDAERBCE0054"),e);
                throwCVE(errorMessage, logger);
            }
        }
        return Collections.emptyList();
    }
    
    private long toLong() throws RoutingException {
        // Must run before parsing. It guarantees a positive number whose product with the
        // multiplier fits in a long.
        check();
        
        String validCapacityString = getValidCapacityString();
        long multiplier = getMultiplier(validCapacityString);
        String numberString = getNumberString(validCapacityString);
        // Example: "10K" gives 10 * 1024 = 10240, and "10" gives 10 * 1 = 10.
        return Long.parseLong(numberString) * multiplier;
    }

    private String getNumberString(String value) throws RoutingException {
        long multiplier = getMultiplier(value);

        // Only the last character is treated as a unit. "10KB" keeps multiplier 1 and fails to
        // parse as a whole.
        return multiplier == 1L ? value : value.substring(0, value.length() - 1);
    }

    private long getMultiplier(String capacityString) {
        long multiplier = 1L;
        if (capacityString.endsWith("K") || capacityString.endsWith("k")) {
            multiplier = 1024l;
        } else if (capacityString.endsWith("M") || capacityString.endsWith("m")) {
            multiplier = 1048576l;
        } else if (capacityString.endsWith("G") || capacityString.endsWith("g")) {
            multiplier = 1073741824l;
        }
        return multiplier;
    }

    /**
     * Depending on the state, retrieves either the capacityValue or the defaultCapacityValue.
     * @return the default capacityValue if isDefault is true.
     * @throws RoutingException if isDefault is true and there is no default capacityValue
     */
    public String getValidCapacityString() throws RoutingException {

        if (isDefault) {
            if (defaultCapacityValue == null) {
                throw new RoutingException(Messages.getMessage("EDAERBCE0047"));
            }
            return defaultCapacityValue;
        } else {
            return capacityValue;
        }
    }
    /**
     * Depending on the state, retrieves the capacityValue as long
     * @return the valid capacity value multiplied by its K, M or G unit
     * @throws RoutingException 
     */
    public long getValidCapacityAsLong() throws RoutingException {
        return toLong();
    }

    /**
     * isDefault takes no part in hashCode or equals. defaultCapacityString is always null and adds
     * a constant.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((capacityValue == null) ? 0 : capacityValue.hashCode());
        result = prime * result + ((defaultCapacityString == null) ? 0 : defaultCapacityString.hashCode());
        result = prime * result + ((defaultCapacityValue == null) ? 0 : defaultCapacityValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Capacity other = (Capacity) obj;
        if (capacityValue == null) {
            if (other.capacityValue != null)
                return false;
        } else if (!capacityValue.equals(other.capacityValue))
            return false;
        if (defaultCapacityString == null) {
            if (other.defaultCapacityString != null)
                return false;
        } else if (!defaultCapacityString.equals(other.defaultCapacityString))
            return false;
        if (defaultCapacityValue == null) {
            if (other.defaultCapacityValue != null)
                return false;
        } else if (!defaultCapacityValue.equals(other.defaultCapacityValue))
            return false;
        return true;
    }
    
    /**
     * Returns the varargs array unchanged, so a null element is kept as given.
     */
    public static String[] defaultValuesAdapter(String... defaultValueStrings) {

        return defaultValueStrings;
    }

    public boolean isDefault() {

        return this.isDefault;
    }
}
