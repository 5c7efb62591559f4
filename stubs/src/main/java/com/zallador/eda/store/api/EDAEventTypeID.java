/*
 * Stand-in for the event type store of the event platform, which is not available here.
 */
package com.zallador.eda.store.api;

import java.util.Objects;

/**
 * Identifies an event type by its namespace and name.
 */
public class EDAEventTypeID {

	private final String namespace;
	private final String name;

	public EDAEventTypeID(String namespace, String name) {
		this.namespace = namespace == null ? "" : namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EDAEventTypeID)) {
			return false;
		}
		EDAEventTypeID other = (EDAEventTypeID) obj;
		return namespace.equals(other.namespace) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, name);
	}

	@Override
	public String toString() {
		return "{" + namespace + "}" + name;
	}
}
