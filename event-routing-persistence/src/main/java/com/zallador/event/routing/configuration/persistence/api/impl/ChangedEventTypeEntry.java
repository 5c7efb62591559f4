package com.zallador.event.routing.configuration.persistence.api.impl;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Represents a change in event type configuration, e.g. which event types are
 * handled by which service
 */
public interface ChangedEventTypeEntry {

	/**
	 * Return the event type that changed
	 * @return the event type
	 */
	public QName getEventType();
		
	/**
	 * Return the service that is sourcing the event type. If there was
	 * no source service configured prior to the change, null will be
	 * returned.
	 * @return the source service prior to the change
	 */
	public ServiceEntry getSourceServiceBefore();

	/**
	 * Return the list of services that are consuming/receiving the event type. 
	 * If there were no destination services configured prior to the change, 
	 * an empty list is returned.
	 * @return the destination services prior to the change
	 */
	public List<ServiceEntry> getDestinationServiceEntriesBefore();
	
	/**
	 * Return the service that is sourcing the event type. If there is
	 * no source service configured, null will be returned.
	 * @return the source service
	 */
	public ServiceEntry getSourceServiceAfter();

	/**
	 * Return the list of services that are consuming/receiving the event type. 
	 * If there are no destination services configured, an empty list is returned.
	 * @return the list of destination services
	 */
	public List<ServiceEntry> getDestinationServiceEntriesAfter();
}
