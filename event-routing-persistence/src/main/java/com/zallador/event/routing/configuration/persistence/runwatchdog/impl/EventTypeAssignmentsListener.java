package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeSettings;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypes;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.impl.EventTypesImpl;
import com.zallador.event.routing.configuration.persistence.impl.JsonMarshalling;
import com.zallador.event.routing.configuration.persistence.impl.Messages;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the {@link FileWatchdogListener} which detects and handles changes
 * of assigned event types of event routing - which events should be processed
 * 
 * The listener is registered only for change of a type's settings
 * Listener can be added/removed by adding/removing the according {@link EventTypeChangeListener}.
 */
public class EventTypeAssignmentsListener implements FileWatchdogListener {
	private Logger log = LoggerFactory.getLogger(EventTypeAssignmentsListener.class);

	/**
	 * One listener per event type; a second addListener for the same QName replaces the first.
	 */
	private AbstractMap<QName, EventTypeChangeListener> eventTypeChangeListeners = new ConcurrentHashMap<QName, EventTypeChangeListener>();

	@Override
	public void onFileContentChange(byte[] previousContent, byte[] currentContent) {
		log.debug(">>> filecontent changed");
		// Missing or empty current content is only logged; no listener is called and the previous
		// content is never parsed.
		if (currentContent == null || currentContent.length == 0) {
			log.error(Messages.getMessage("EDAERCPE0001"));
			return;
		}
		
		EventTypes previousEventTypes = null;
		// With nothing cached before, an empty EventTypesImpl is the baseline, so every current
		// type is reported as added with null old settings.
		if (previousContent == null || previousContent.length == 0) {
			previousEventTypes = new EventTypesImpl();
		}
		else {
			try {
				previousEventTypes = (EventTypes) JsonMarshalling.unmarshallFromByteArray(previousContent, EventTypesImpl.class);
			} catch (PersistedConfigurationException e) {
				log.error(Messages.getMessage("EDAERCPE0002"), e);
				return;
			}
		}
		
		EventTypes currentEventTypes;
		try {
			currentEventTypes = (EventTypes) JsonMarshalling.unmarshallFromByteArray(currentContent, EventTypesImpl.class);
		} catch (PersistedConfigurationException e) {
			log.error(Messages.getMessage("EDAERCPE0003"), e);
			return;
		}

		// Removals are reported first, then additions, then settings changes. Each helper reads
		// its lists from getEventTypes and narrows them in place with removeAll or retainAll.
		callListenersForPreviousEventTypesOnly(previousEventTypes, currentEventTypes);
		callListenersForCurrentEventTypesOnly(previousEventTypes, currentEventTypes);
		callListenersForChangedEventTypes(previousEventTypes, currentEventTypes);
	}

	private void callListenersForChangedEventTypes(EventTypes previousEventTypes, EventTypes currentEventTypes) {
		List<QName> previousEventTypesList = previousEventTypes.getEventTypes();
		List<QName> currentAndPreviousEventTypesList = currentEventTypes.getEventTypes();

		// Keep only event types present both before and now
		currentAndPreviousEventTypesList.retainAll(previousEventTypesList);

		// Notify listeners of event types whose settings have changed
		synchronized (eventTypeChangeListeners) {
			for (QName et : currentAndPreviousEventTypesList) {
				
				EventTypeSettings oldSettings = previousEventTypes.getEventTypeSettings(et);
				EventTypeSettings newSettings = currentEventTypes.getEventTypeSettings(et);
				
				// Types present in both versions are only reported when their settings differ by
				// equals.
				if (!oldSettings.equals(newSettings)) {
					EventTypeChangeListener eventTypeChangeListener = eventTypeChangeListeners.get(et);
					if (eventTypeChangeListener != null) {
						// The argument order is new settings first, then old.
						eventTypeChangeListener.onSettingsChanged(newSettings, oldSettings);
					}
				}
			}
		}
	}

	private void callListenersForCurrentEventTypesOnly(EventTypes previousEventTypes, EventTypes currentEventTypes) {
		List<QName> currentOnlyEventTypesList = currentEventTypes.getEventTypes();
		List<QName> previousEventTypesList = previousEventTypes.getEventTypes();

		// Remove event types that had already been present beforehand
		currentOnlyEventTypesList.removeAll(previousEventTypesList);

		// Notify listeners of newly added event types
		synchronized (eventTypeChangeListeners) {
			for (QName et : currentOnlyEventTypesList) {
				EventTypeChangeListener eventTypeChangeListener = eventTypeChangeListeners.get(et);
				if (eventTypeChangeListener != null) {
					// A null old value marks a type that was added.
					eventTypeChangeListener.onSettingsChanged(currentEventTypes.getEventTypeSettings(et), null);
				}
			}
		}
	}

	private void callListenersForPreviousEventTypesOnly(EventTypes previousEventTypes, EventTypes currentEventTypes) {
		List<QName> previousOnlyEventTypesList = previousEventTypes.getEventTypes();
		List<QName> currentEventTypesList = currentEventTypes.getEventTypes();

		// Remove event types that are still present
		previousOnlyEventTypesList.removeAll(currentEventTypesList);

		// Notify listeners of removed event types
		synchronized (eventTypeChangeListeners) {
			for (QName et : previousOnlyEventTypesList) {
				
				EventTypeChangeListener eventTypeChangeListener = eventTypeChangeListeners.get(et);
				if (eventTypeChangeListener != null) {
					// A null new value marks a type that was removed.
					eventTypeChangeListener.onSettingsChanged(null, previousEventTypes.getEventTypeSettings(et));
				}
			}
		}
	}

	@Override
	public void onFileDelete(byte[] previousContent) {
		// A deleted file is only logged; no listener is told, so each keeps the settings it last
		// received.
		log.error(Messages.getMessage("EDAERCPE0004"));
	}

	/**
	 * Adds an individual listener for changes of an event type's settings
	 * @param qname
	 * @param eventTypeChangeListener
	 */
	public void addListener(QName qname, EventTypeChangeListener eventTypeChangeListener) {
		synchronized (eventTypeChangeListeners) {
			eventTypeChangeListeners.put(qname, eventTypeChangeListener);
		}
	}

	/**
	 * Removes an individual listener for changes of an event type's settings
	 * @param qname
	 */
	public void removeListener(QName qname) {
		synchronized (eventTypeChangeListeners) {
			eventTypeChangeListeners.remove(qname);
		}
	}

	/**
	 * Removes an individual listener for changes of an event type's settings.
	 * All entries in the listener map referring to this listener are removed.
	 * @param eventTypeChangeListener
	 */
	public void removeListener(EventTypeChangeListener eventTypeChangeListener) {
		// This check runs outside the lock and only affects logging.
		if (log.isDebugEnabled()) {
			if (eventTypeChangeListeners.isEmpty()) {
				log.debug(">>> No event type change listener available to be removed!");
			}
		}

		synchronized (eventTypeChangeListeners) {
			// The map is a ConcurrentHashMap, so removing entries while iterating its entry set
			// does not throw ConcurrentModificationException.
			for (Map.Entry<QName, EventTypeChangeListener> entry : eventTypeChangeListeners.entrySet()) {
				// Listeners are matched by identity, so an equal but distinct listener stays
				// registered. A listener registered under several QNames is removed from all of
				// them.
				if (entry.getValue() == eventTypeChangeListener) {
					eventTypeChangeListeners.remove(entry.getKey());
				}
			}
		}
	}

	/**
	 * This returns the live map, so changes made through it affect notification directly.
	 */
	public AbstractMap<QName, EventTypeChangeListener> getListeners() {
		return eventTypeChangeListeners;
	}

}
