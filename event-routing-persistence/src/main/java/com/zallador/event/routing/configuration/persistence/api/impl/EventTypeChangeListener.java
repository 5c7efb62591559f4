package com.zallador.event.routing.configuration.persistence.api.impl;

/**
 * Listener for persisted configuration change events
 */
public interface EventTypeChangeListener {

	/** 
	 * Gets called on delete of configuration for an event type
	 */
	public void onDelete();

	/**
	 * Gets called when configuration settings for this event type change.
	 * 
	 * @param oldSettings the old configuration settings for this event type
	 * @param newSettings the new configuration settings for this event type
	 */
	public void onSettingsChanged(EventTypeSettings oldSettings, EventTypeSettings newSettings);

	/**
	 * Gets called when the service for this event type changes, e.g. because
	 * it is added or removed from a service group.
	 * 
	 * @param changedEventTypeEntry entry that describes the change of services
	 * handling this event type.
	 */
	public void onEventTypeChanged(ChangedEventTypeEntry changedEventTypeEntry);
}
