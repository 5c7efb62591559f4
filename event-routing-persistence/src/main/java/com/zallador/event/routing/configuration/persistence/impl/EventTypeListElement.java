package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Event type settings entry in an EventTypes JSON
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventTypeListElement {
	
	public static final String TYPE_NAME = "event-type-name";
	private String eventTypeName;
	
	public static final String TYPE_NAMESPACE = "event-type-namespace";
	private String eventTypeNamespace;
	
	public static final String TYPE_SETTINGS = "event-type-settings";
	/**
	 * Starts non-null, so JSON without an "event-type-settings" key still yields usable settings.
	 * NON_EMPTY leaves null or empty fields out when writing.
	 */
	EventTypeSettingsImpl eventTypeSettings = new EventTypeSettingsImpl();

	/**
	 * @return the eventTypeName
	 */
	@JsonGetter(TYPE_NAME)
	public String getEventTypeName() {
		return eventTypeName;
	}

	/**
	 * @param eventTypeName the eventTypeName to set
	 */
	@JsonSetter(TYPE_NAME)
	public void setEventTypeName(String eventTypeName) {
		this.eventTypeName = eventTypeName;
	}

	/**
	 * @return the eventTypeNamespace
	 */
	@JsonGetter(TYPE_NAMESPACE)
	public String getEventTypeNamespace() {
		return eventTypeNamespace;
	}

	/**
	 * @param eventTypeNamespace the eventTypeNamespace to set
	 */
	@JsonSetter(TYPE_NAMESPACE)
	public void setEventTypeNamespace(String eventTypeNamespace) {
		this.eventTypeNamespace = eventTypeNamespace;
	}

	/**
	 * @return the eventTypeSettings
	 */
	@JsonGetter(TYPE_SETTINGS)
	public EventTypeSettingsImpl getEventTypeSettings() {
		return eventTypeSettings;
	}

	/**
	 * @param eventTypeSettings the eventTypeSettings to set
	 */
	@JsonSetter(TYPE_SETTINGS)
	public void setEventTypeSettings(EventTypeSettingsImpl eventTypeSettings) {
		this.eventTypeSettings = eventTypeSettings;
	}
	
}
