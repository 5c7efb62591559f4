/*
 * Holds one service of a service group (its name, usage and reliability flag) and maps it to and
 * from JSON through Jackson. The typed usage accessors are hidden from Jackson, so usage travels
 * only as the string that getUsageValue and setUsageValue convert with EServiceUsage. Equality and
 * hash code both use all three fields, so entries compare by value.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry;
import java.util.Objects;

/**
 * A service entry of a persisted service group. The usage is written in its string form, for
 * example "SourceAndDestination".
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY) // by default, null or empty properties are not included in JSON representation
public class ServiceEntryImpl implements ServiceEntry {

	public static final String SERVICE_NAME = "service-name";
	public static final String SERVICE_USAGE = "usage";
	public static final String SERVICE_RELIABLE = "reliable";

	private String serviceName;
	private EServiceUsage usage;
	private boolean reliable;

	@Override
	@JsonSetter(SERVICE_NAME)
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	@JsonGetter(SERVICE_NAME)
	public String getServiceName() {
		return serviceName;
	}

	@Override
	@JsonIgnore
	public void setUsage(EServiceUsage usage) {
		this.usage = usage;
	}

	@Override
	@JsonIgnore
	public EServiceUsage getUsage() {
		return usage;
	}

	@JsonGetter(SERVICE_USAGE)
	public String getUsageValue() {
		// A missing usage gives null, which the NON_EMPTY rule then leaves out of the JSON.
		return usage == null ? null : usage.getValue();
	}

	@JsonSetter(SERVICE_USAGE)
	public void setUsageValue(String value) {
		// This is the only path by which JSON sets the usage; the string is handed to
		// EServiceUsage.convert as it is.
		this.usage = EServiceUsage.convert(value);
	}

	@Override
	@JsonSetter(SERVICE_RELIABLE)
	public void setReliable(boolean value) {
		this.reliable = value;
	}

	@Override
	@JsonGetter(SERVICE_RELIABLE)
	public boolean isReliable() {
		return reliable;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serviceName, usage, reliable);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact class check keeps an instance of a subclass from ever equalling this one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ServiceEntryImpl other = (ServiceEntryImpl) obj;
		return Objects.equals(serviceName, other.serviceName) && usage == other.usage && reliable == other.reliable;
	}

	@Override
	public String toString() {
		// For example, a reliable entry named Messaging with usage SourceAndDestination prints as
		// "Messaging (SourceAndDestination, reliable)".
		return serviceName + " (" + getUsageValue() + (reliable ? ", reliable" : "") + ")";
	}
}
