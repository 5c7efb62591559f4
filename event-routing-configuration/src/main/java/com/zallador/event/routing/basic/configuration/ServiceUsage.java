package com.zallador.event.routing.basic.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration used for setting usage type for a referenced Event Routing service (i.e. ServiceEntry instance)
 */
public enum ServiceUsage
{
    /**
     * Each string value is the key that convert looks up. Values must stay distinct, or a later
     * constant would overwrite an earlier one in the lookup map.
     */
    SOURCE_ONLY(true, false, "SourceOnly"), DESTINATION_ONLY(false, true, "DestinationOnly"), SOURCE_AND_DESTINATION(true, true,
            "SourceAndDestination");

    private boolean isSource;
    private boolean isDestination;
    private String value;

    /**
     * Filled once by the static block after all constants exist, and only read afterwards.
     */
    private static Map<String, ServiceUsage> internalMap = new HashMap<String, ServiceUsage>();
    static {
        for (ServiceUsage state : ServiceUsage.values()) {
            internalMap.put(state.getValue(), state);
        }
    }

    private ServiceUsage(boolean isSource, boolean isDestination, String value)
    {
        this.isSource = isSource;
        this.isDestination = isDestination;
        this.value = value;
    }

    /**
     * Getting the source value
     * @return	true if the service is used as a source
     */
    public boolean isSource()
    {
    	return this.isSource;
    }

    /**
     * Getting the destination value
     * @return	true if the service is used as a destination
     */
    public boolean isDestination()
    {
    	return this.isDestination;
    }

    /**
     * Getting the string representation of the source/destination
     * @return	String value of the source/destination
     */
    public String getValue()
    {
        return this.value;
    }

    /**
     * Convert the String to a ServiceUsage enum
     * @param value	String representation of the ServiceUsage enum
     * @return	ServiceUsage enum
     */
    public static ServiceUsage convert(String value)
    {
        // Exact, case-sensitive match on the string value: "SourceOnly" gives SOURCE_ONLY, while
        // "sourceonly", an unknown string or null gives null.
        return internalMap.get(value);
    }
}
