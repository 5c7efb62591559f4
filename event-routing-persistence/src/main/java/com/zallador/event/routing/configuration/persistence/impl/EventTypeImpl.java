package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * An event type entry of a persisted service group: the name and namespace of the event type.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY) // by default, null or empty properties are not included in JSON representation
public class EventTypeImpl {

	public static final String EVENT_TYPE_NAME = "event-type-name";
	public static final String EVENT_TYPE_NAMESPACE = "event-type-namespace";

	private String name;
	private String nameSpace;

	public EventTypeImpl() {
	}

	public EventTypeImpl(String name, String nameSpace) {
		this.name = name;
		this.nameSpace = nameSpace;
	}

	@JsonGetter(EVENT_TYPE_NAME)
	public String getName() {
		return name;
	}

	@JsonSetter(EVENT_TYPE_NAME)
	public void setName(String name) {
		this.name = name;
	}

	@JsonGetter(EVENT_TYPE_NAMESPACE)
	public String getNameSpace() {
		return nameSpace;
	}

	@JsonSetter(EVENT_TYPE_NAMESPACE)
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	@Override
	public String toString() {
		return "{" + nameSpace + "}" + name;
	}
}
