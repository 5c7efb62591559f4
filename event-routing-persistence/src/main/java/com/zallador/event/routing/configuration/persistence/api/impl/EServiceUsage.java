package com.zallador.event.routing.configuration.persistence.api.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum describes which usage a service can have.
 */
public enum EServiceUsage {

	/**
	 * This value states that a service can only be used as a source
	 */
	SOURCE_ONLY(true, false, "SourceOnly"),

	/**
	 * This value states that a service can only be used as a destination
	 */
	DESTINATION_ONLY(false, true, "DestinationOnly"),
	
	/**
	 * This value states that a service can be used as a source and as a destination
	 */
	SOURCE_AND_DESTINATION(true, true, "SourceAndDestination");
	
	private boolean isSource;
	private boolean isDestination;
	private String value;
	
	
	/**
	 * Keyed by the persisted string form, so convert is an exact, case-sensitive match on
	 * "SourceOnly", "DestinationOnly" or "SourceAndDestination".
	 */
	private static Map<String, EServiceUsage> internalMap = new HashMap<String, EServiceUsage>();
    
	static {
		// Enum constants are constructed before this static block runs, which is why values() is
		// already complete here.
		for(EServiceUsage state : EServiceUsage.values()) {
    		internalMap.put(state.getValue(), state);
    	}
	}
	
	EServiceUsage(boolean isSource, boolean isDestination, String value) {
		this.isSource = isSource;
		this.isDestination = isDestination;
		this.value = value;
	}

	/**
	 * @return if this service is a source
	 */
	public boolean isSource() {
		return isSource;
	}

	/**
	 * @return if this service is a destination
	 */
	public boolean isDestination() {
		return isDestination;
	}
	
	/**
	 * @return the string representation of this service usage
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @param value the string representation to be converted to an EServiceUsage
	 * @return the EServiceUsage or null if value is not a valid representation 
	 */
	public static EServiceUsage convert(String value) {
		// Unknown, differently cased or null input returns null rather than throwing.
		return internalMap.get(value);
	}

}
