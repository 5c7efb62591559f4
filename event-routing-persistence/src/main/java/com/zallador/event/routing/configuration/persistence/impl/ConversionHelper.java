package com.zallador.event.routing.configuration.persistence.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for conversion functions 
 */
public class ConversionHelper {
	
	// attributes for logging
	private static Logger log = LoggerFactory.getLogger(ConversionHelper.class);
	
	/**
	 * Converts a capacity string with optional units K, M or G to a long value.
	 *
	 * @param capacity capacity string to convert
	 * @param defaultCapacity default to use if capacity string null or invalid
	 * @return value of the capacity string as a long
	 */
	public static long convertToLong(String capacity, long defaultCapacity) {
		long cap = defaultCapacity;
		if (capacity == null) {
			return cap;
		}

		int multiplier = 1;
		// Only one trailing unit letter is recognised, in either case, with binary multiples. "4K"
		// gives 4096, "2m" gives 2097152, and "1G" gives 1073741824.
		if (capacity.endsWith("K") || capacity.endsWith("k")) {
			multiplier = 1024;
		} else if (capacity.endsWith("M") || capacity.endsWith("m")) {
			multiplier = 1024 * 1024;
		} else if (capacity.endsWith("G") || capacity.endsWith("g")) {
			multiplier = 1024 * 1024 * 1024;
		}
		String numberString = (multiplier == 1) ? capacity : capacity.substring(0, capacity.length() - 1);
		try {
			// The parse covers the whole remaining text, so "1.5M", "4KB" or " 4K" throw, are
			// logged, and return the default.
			cap = Long.parseLong(numberString) * multiplier;
			// Zero and negative results fall back to the default. For example, "0" and "-3K" both
			// return defaultCapacity.
			cap = (cap <= 0) ? defaultCapacity : cap;
		} catch (NumberFormatException e) {
			log.error(Messages.getMessage("EDAERCPE0000", capacity), e);
		}
		return cap;
	}

}
