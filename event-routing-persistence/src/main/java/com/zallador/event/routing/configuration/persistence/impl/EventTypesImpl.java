/*
 * Stores event type settings as a list of name, namespace and settings elements that Jackson reads
 * and writes under the event-types key. Each lookup rebuilds a QName from every element and
 * compares it with the requested one, so lookups are linear scans. Adding first removes any
 * element with the same QName, so adds through this class leave one element per event type.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeSettings;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventTypesImpl implements EventTypes {

	public static final String TYPES_EVENT_TYPES = "event-types";
	private List<EventTypeListElement> eventTypesSettings = new ArrayList<EventTypeListElement>();

	
	@JsonGetter(TYPES_EVENT_TYPES)
	public List<EventTypeListElement> getEventTypesList() {
		// Returns a copy of the list, so the caller cannot add or remove stored elements, though
		// the elements themselves are shared.
		return new ArrayList<EventTypeListElement>(eventTypesSettings);
	}
	
	@JsonSetter(TYPES_EVENT_TYPES)
	public void setEventTypesList(List<EventTypeListElement> list) {
		// Replaces the contents of the existing list in place rather than adopting the caller's
		// list.
		eventTypesSettings.clear();
		eventTypesSettings.addAll(list);
	}
	
	@Override
	public EventTypeSettings getEventTypeSettings(QName eventType) {
		for (EventTypeListElement etle : eventTypesSettings) {
			// QName equality compares only namespace URI and local part. The stored settings
			// object itself is returned, so changing it changes the configuration.
			if (eventType.equals(new QName(etle.getEventTypeNamespace(), etle.getEventTypeName()))) {
				return etle.getEventTypeSettings();
			}
		}
		return null;
	}

	@Override
	public boolean addEventTypeSettings(QName eventType, EventTypeSettings typeSettings) {
		// The removal result is inverted, so true comes back only when no element for this event
		// type existed. The new element is appended, so replacing settings moves the event type to
		// the end of the list.
		boolean plainAdd = !removeEventTypeSettings(eventType);
		EventTypeListElement listElement = new EventTypeListElement();
		listElement.setEventTypeName(eventType.getLocalPart());
		listElement.setEventTypeNamespace(eventType.getNamespaceURI());
		// The cast accepts only EventTypeSettingsImpl instances, such as those from
		// createEventTypeSettings; any other implementation throws ClassCastException.
		listElement.setEventTypeSettings((EventTypeSettingsImpl) typeSettings);
		eventTypesSettings.add(listElement);
		return plainAdd;
	}

	@Override
	public boolean removeEventTypeSettings(QName eventType) {
		Iterator<EventTypeListElement> it = eventTypesSettings.iterator();
		boolean actuallyRemoved = false;
		// The loop scans the whole list instead of stopping at the first match, so every element
		// for the event type is removed, including duplicates read from JSON.
		while (it.hasNext()) {
			EventTypeListElement etle = it.next();
			if (eventType.equals(new QName(etle.getEventTypeNamespace(), etle.getEventTypeName()))) {
				it.remove();
				actuallyRemoved = true;
			}
		}
		return actuallyRemoved;
	}

	@JsonIgnore
	@Override
	public List<QName> getEventTypes() {
		List<QName> resultEventTypes = new ArrayList<QName>();
		for (EventTypeListElement etle : eventTypesSettings) {
			resultEventTypes.add(new QName(etle.getEventTypeNamespace(), etle.getEventTypeName()));
		}
		return resultEventTypes;
	}

	@Override
	public EventTypeSettings createEventTypeSettings() {
		return new EventTypeSettingsImpl();
	}

}
