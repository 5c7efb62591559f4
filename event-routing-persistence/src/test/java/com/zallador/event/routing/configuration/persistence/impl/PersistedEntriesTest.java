/*
 * Checks, without any watched files, how capacity strings become byte counts and how event type
 * settings and service groups store, replace and remove their entries, including a JSON round trip
 * of a group.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeSettings;
import java.io.ByteArrayOutputStream;
import java.util.List;
import javax.xml.namespace.QName;
import org.junit.jupiter.api.Test;

/**
 * Capacity conversion and the persisted entries: event type settings and service groups.
 */
class PersistedEntriesTest {

	private static final QName ORDER = new QName("urn:test", "Order");
	private static final QName OTHER = new QName("urn:test", "Other");

	@Test
	void capacitiesConvertUnitsAndFallBackToTheDefault() {
		// The suffixes K, M and G multiply by 1024 once, twice and three times, in either letter
		// case: "2m" is 2 × 1024 × 1024 = 2097152. A plain number is taken as it is.
		assertEquals(4096, ConversionHelper.convertToLong("4K", 7));
		assertEquals(2097152, ConversionHelper.convertToLong("2m", 7));
		assertEquals(1073741824, ConversionHelper.convertToLong("1G", 7));
		assertEquals(15, ConversionHelper.convertToLong("15", 7));
		// Null, zero, a negative value and an unknown suffix such as "4KB" all give back the
		// fallback argument, 7.
		assertEquals(7, ConversionHelper.convertToLong(null, 7));
		assertEquals(7, ConversionHelper.convertToLong("0", 7));
		assertEquals(7, ConversionHelper.convertToLong("-3K", 7));
		assertEquals(7, ConversionHelper.convertToLong("4KB", 7));
	}

	@Test
	void eventTypeSettingsAreReplacedAndRemovedByEventType() {
		EventTypesImpl eventTypes = new EventTypesImpl();
		EventTypeSettings first = eventTypes.createEventTypeSettings();
		first.setInMemoryCapacity("1K");
		EventTypeSettings second = eventTypes.createEventTypeSettings();
		second.setInMemoryCapacity("2K");

		// add returns true for a new event type and false when it replaces existing settings; one
		// settings object may serve two event types.
		assertTrue(eventTypes.addEventTypeSettings(ORDER, first));
		assertTrue(eventTypes.addEventTypeSettings(OTHER, first));
		assertFalse(eventTypes.addEventTypeSettings(ORDER, second));
		// After ORDER is replaced, the expected order lists OTHER first, and ORDER holds the 2K
		// settings, 2048.
		assertEquals(List.of(OTHER, ORDER), eventTypes.getEventTypes());
		assertEquals(2048, eventTypes.getEventTypeSettings(ORDER).getInMemoryCapacityAsLong());

		// Removal returns whether settings were there, so a second removal gives false.
		assertTrue(eventTypes.removeEventTypeSettings(ORDER));
		assertFalse(eventTypes.removeEventTypeSettings(ORDER));
		assertNull(eventTypes.getEventTypeSettings(ORDER));
	}

	@Test
	void serviceGroupReplacesAndRemovesEntriesAndKeepsThemThroughJson() throws Exception {
		ServiceGroupImpl group = new ServiceGroupImpl("Orders");
		group.addService("Messaging", false, EServiceUsage.SOURCE_ONLY);
		group.addService("Archive", false, EServiceUsage.DESTINATION_ONLY);
		// Adding Messaging again replaces its usage and reliability but keeps its first place in
		// the name list.
		group.addService("Messaging", true, EServiceUsage.SOURCE_AND_DESTINATION);
		group.addEventType(ORDER);
		// The repeated ORDER is kept only once.
		group.addEventType(ORDER);
		group.addEventType(OTHER);

		assertEquals(List.of("Messaging", "Archive"), group.listServiceNames());
		assertEquals(EServiceUsage.SOURCE_AND_DESTINATION, group.getService("Messaging").getUsage());
		assertTrue(group.getService("Messaging").isReliable());
		assertEquals(List.of(ORDER, OTHER), group.listEventTypes());

		ByteArrayOutputStream json = new ByteArrayOutputStream();
		JsonMarshalling.marshal(group, json);
		// Usage is written as its string value, not as the enum constant name.
		assertTrue(json.toString("UTF-8").contains("\"SourceAndDestination\""), json.toString("UTF-8"));
		ServiceGroupImpl read = (ServiceGroupImpl) JsonMarshalling.unmarshallFromByteArray(json.toByteArray(), ServiceGroupImpl.class);
		// Reading the JSON back gives equal service and event type lists.
		assertEquals(group.listServices(), read.listServices());
		assertEquals(group.listEventTypes(), read.listEventTypes());

		group.removeService("Messaging");
		group.removeEventType(ORDER);
		assertEquals(List.of("Archive"), group.listServiceNames());
		assertNull(group.getService("Messaging"));
		assertEquals(List.of(OTHER), group.listEventTypes());
	}
}
