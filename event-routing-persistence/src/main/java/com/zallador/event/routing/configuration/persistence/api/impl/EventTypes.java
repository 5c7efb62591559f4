package com.zallador.event.routing.configuration.persistence.api.impl;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Configuration settings for event types
 */
public interface EventTypes {

	/**
	 * Create a new EventTypeSettings instance that can be added for the
	 * identified event type using the {@code addEventTypeSettings} method
	 * 
	 * @return the new EventTypeSettings instance
	 */
	EventTypeSettings createEventTypeSettings();
	
	/**
	 * Get the configuration settings entered for a specific event type
	 * @param eventType unique key for the event type
	 * 
	 * @return the configuration settings entered for the event type or null
	 * if no configuration settings exist
	 */
	EventTypeSettings getEventTypeSettings(QName eventType);
	
	/**
	 * Add the configuration settings for a specific event type.
	 * 
	 * @param eventType unique key for the event type
	 * @param typeSettings configuration settings to store for the event type
	 * 
	 * @return true if no previous settings existed
	 */
	boolean addEventTypeSettings(QName eventType, EventTypeSettings typeSettings);
	
	/**
	 * Remove the configuration settings for a specific event type.
	 * 
	 * @param eventType unique key for the event type
	 * 
	 * @return true if previous configuration settings existed
	 */
	boolean removeEventTypeSettings(QName eventType);
	
	/**
	 * @return all event types with configuration settings
	 */
	List<QName> getEventTypes();
}
