/*
 * Opens a temporary folder as a file-persisted configuration and checks what callers see of it:
 * routing look-ups by event type, and the notifications that service, service group, event type
 * settings and runtime configuration changes send to registered listeners. Changes are made
 * through the save methods or by writing files directly, and the watchdog thread started by the
 * factory must pick them up. Listeners push what they receive into blocking queues, and every wait
 * is capped so a missing notification fails the test instead of hanging it.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.event.routing.configuration.persistence.api.impl.ChangedEventTypeEntry;
import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeSettings;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypes;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationFactory;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfigurationListener;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceAction;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceStatus;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.xml.namespace.QName;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Routing look-ups and change notifications of a configuration folder opened
 * through the factory, with the watchdog thread it starts.
 */
class FilePersistedConfigurationTest {

	/**
	 * Notifications arrive on another thread, so every queue is polled for at most this long
	 * rather than read at once.
	 */
	private static final long WAIT_SECONDS = 30;
	private static final QName ORDER = new QName("urn:test", "Order");
	private static final QName OTHER = new QName("urn:test", "Other");

	@TempDir
	Path folder;

	private PersistedConfiguration configuration;
	private Path routing;

	@BeforeEach
	void open() throws Exception {
		configuration = PersistedConfigurationFactory.createFilePersistedConfiguration(folder.toFile());
		routing = folder.resolve("event/routing");
	}

	/**
	 * The group routes ORDER from a reliable source-only service to an unreliable destination-only
	 * one; it is added to the in-memory groups and only then written by saveServiceGroups.
	 */
	private void storeOrdersGroup(String source, String destination) throws Exception {
		ServiceGroup group = configuration.createServiceGroup("Orders");
		group.addService(source, true, EServiceUsage.SOURCE_ONLY);
		group.addService(destination, false, EServiceUsage.DESTINATION_ONLY);
		group.addEventType(ORDER);
		configuration.getServiceGroups().addServiceGroup(group);
		configuration.saveServiceGroups();
	}

	private static List<String> names(List<ServiceEntry> entries) {
		return entries.stream().map(ServiceEntry::getServiceName).collect(Collectors.toList());
	}

	@Test
	void routingLookUpsUseTheGroupOfTheEventTypeElseDefault() throws Exception {
		storeOrdersGroup("Messaging", "Archive");

		// Look-ups accept the QName or its string form, here "{urn:test}Order"; OTHER has no group
		// and falls back to the In-Process service for both source and destinations.
		assertEquals("Messaging", configuration.getSourceService(ORDER).getServiceName());
		assertEquals(List.of("Archive"), names(configuration.getDestinationServices(ORDER.toString())));
		assertEquals("In-Process", configuration.getSourceService(OTHER.toString()).getServiceName());
		assertEquals(List.of("In-Process"), names(configuration.getDestinationServices(OTHER)));
	}

	private static ServiceStatus await(BlockingQueue<ServiceStatus> statuses, String name, ServiceAction action)
			throws InterruptedException {
		// The deadline is fixed once, so statuses that do not match do not extend the wait; each
		// poll gets only the time left, and a null poll means the deadline has passed.
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
		for (ServiceStatus status; (status = statuses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			// Statuses that do not match are dropped from the queue, so a later await never sees
			// them.
			if (status.getServiceName().equals(name) && status.getServiceAction() == action) {
				return status;
			}
		}
		throw new AssertionError(action + " of " + name + " not reported");
	}

	private static ServiceChangeListener collectInto(BlockingQueue<ServiceStatus> statuses) {
		return new ServiceChangeListener() {
			@Override
			public void onInit() {
			}

			@Override
			public void onServiceChanged(List<ServiceStatus> serviceStatuses) {
				statuses.addAll(serviceStatuses);
			}
		};
	}

	@Test
	void serviceFileChangesReachTheServiceChangeListener() throws Exception {
		// The services folder holds one sub-folder per service type; a file named service-a.json
		// is expected to be reported under the service name "a".
		Path type = Files.createDirectories(routing.resolve("services/UniversalMessaging"));
		BlockingQueue<ServiceStatus> statuses = new LinkedBlockingQueue<>();
		ServiceChangeListener listener = collectInto(statuses);
		configuration.registerServiceChangeListener(listener);

		Files.write(type.resolve("service-a.json"), "{\"v\":1}".getBytes(StandardCharsets.UTF_8));
		// Each step waits for its own action before the next file operation, so create, modify and
		// delete arrive as separate changes.
		await(statuses, "a", ServiceAction.CREATE);
		Files.write(type.resolve("service-a.json"), "{\"v\":2}".getBytes(StandardCharsets.UTF_8));
		await(statuses, "a", ServiceAction.MODIFY);
		Files.delete(type.resolve("service-a.json"));
		await(statuses, "a", ServiceAction.DELETE);

		// a type folder deleted and created again is watched again
		Files.delete(type);
		Path again = Files.createDirectories(folder.resolve("again/UniversalMessaging"));
		Files.write(again.resolve("service-d.json"), "{\"v\":1}".getBytes(StandardCharsets.UTF_8));
		// The folder is filled elsewhere and moved in atomically, so its file already exists when
		// the folder appears in the watched tree.
		Files.move(again, type, StandardCopyOption.ATOMIC_MOVE);
		await(statuses, "d", ServiceAction.CREATE);

		// a type folder that appears later is watched too, with the files it brings
		Path prepared = Files.createDirectories(folder.resolve("prepared/Other"));
		Files.write(prepared.resolve("service-b.json"), "{\"v\":1}".getBytes(StandardCharsets.UTF_8));
		// The same pattern for a type folder the tree never had; b must be reported even though
		// its file was never written inside the watched tree.
		Files.move(prepared, routing.resolve("services/Other"), StandardCopyOption.ATOMIC_MOVE);
		await(statuses, "b", ServiceAction.CREATE);

		configuration.unregisterServiceChangeListener(listener);
		// What the old listener received so far is discarded, so only notifications after
		// unregistering count.
		statuses.clear();
		BlockingQueue<ServiceStatus> later = new LinkedBlockingQueue<>();
		configuration.registerServiceChangeListener(collectInto(later));
		Files.write(type.resolve("service-c.json"), "{\"v\":1}".getBytes(StandardCharsets.UTF_8));
		await(later, "c", ServiceAction.CREATE);
		// By the time later has seen c, a still registered old listener would have had c too, so
		// an empty queue shows it was removed.
		assertTrue(statuses.isEmpty(), "unregistered listener still notified: " + statuses);
	}

	/**
	 * Records each callback as one queue element (the string "deleted", a two-element settings
	 * array, or the changed entry) so next can check which kind arrived.
	 */
	private static class EventTypeEvents implements EventTypeChangeListener {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

		@Override
		public void onDelete() {
			events.add("deleted");
		}

		@Override
		public void onSettingsChanged(EventTypeSettings first, EventTypeSettings second) {
			events.add(new EventTypeSettings[] { first, second });
		}

		@Override
		public void onEventTypeChanged(ChangedEventTypeEntry changedEventTypeEntry) {
			events.add(changedEventTypeEntry);
		}

		@SuppressWarnings("unchecked")
		<T> T next(Class<T> type) throws InterruptedException {
			// Waits up to WAIT_SECONDS for the next element and fails if none arrives or if it is
			// not of the requested type.
			Object event = events.poll(WAIT_SECONDS, TimeUnit.SECONDS);
			assertNotNull(event, "no event type notification");
			assertTrue(type.isInstance(event), "unexpected notification " + event);
			return (T) event;
		}
	}

	@Test
	void aFailingEventTypeListenerDoesNotStopTheOthers() throws Exception {
		// Both listeners throw after recording, one per event type; each must still receive its
		// change, whatever order they are called in.
		List<EventTypeEvents> listeners = List.of(new FailingEvents(), new FailingEvents());
		configuration.registerEventTypeChangeListener(ORDER, listeners.get(0));
		configuration.registerEventTypeChangeListener(OTHER, listeners.get(1));

		ServiceGroup group = configuration.createServiceGroup("Orders");
		group.addService("Messaging", true, EServiceUsage.SOURCE_AND_DESTINATION);
		group.addEventType(ORDER);
		group.addEventType(OTHER);
		configuration.getServiceGroups().addServiceGroup(group);
		configuration.saveServiceGroups();
		for (EventTypeEvents listener : listeners) {
			assertEquals("Messaging", listener.next(ChangedEventTypeEntry.class).getSourceServiceAfter().getServiceName());
		}
	}

	/**
	 * Records the change before throwing, so the test can tell the call took place even though it
	 * failed.
	 */
	private static class FailingEvents extends EventTypeEvents {
		@Override
		public void onEventTypeChanged(ChangedEventTypeEntry changedEventTypeEntry) {
			super.onEventTypeChanged(changedEventTypeEntry);
			throw new IllegalStateException("listener failed");
		}
	}

	private void storeSettings(QName eventType, String inMemory) throws Exception {
		EventTypes eventTypes = configuration.getEventTypes();
		// A null capacity removes the settings of the event type instead of storing new ones; in
		// both cases the event types are then saved.
		if (inMemory == null) {
			eventTypes.removeEventTypeSettings(eventType);
		} else {
			EventTypeSettings settings = eventTypes.createEventTypeSettings();
			settings.setInMemoryCapacity(inMemory);
			eventTypes.addEventTypeSettings(eventType, settings);
		}
		configuration.saveEventTypes();
	}

	@Test
	void groupAndSettingsChangesReachTheEventTypeChangeListener() throws Exception {
		EventTypeEvents listener = new EventTypeEvents();
		configuration.registerEventTypeChangeListener(ORDER, listener);

		storeOrdersGroup("Messaging", "Archive");
		// ORDER had no group before the save, so the before side shows the In-Process default for
		// the source and the destinations.
		ChangedEventTypeEntry change = listener.next(ChangedEventTypeEntry.class);
		assertEquals(ORDER, change.getEventType());
		assertEquals("In-Process", change.getSourceServiceBefore().getServiceName());
		assertEquals(List.of("In-Process"), names(change.getDestinationServiceEntriesBefore()));
		assertEquals("Messaging", change.getSourceServiceAfter().getServiceName());
		assertEquals(List.of("Archive"), names(change.getDestinationServiceEntriesAfter()));

		storeSettings(ORDER, "2K");
		// The array is [current, previous]: adding 2K gives 2048 and no previous, changing to 3K
		// gives 3072 over 2048, and removing gives no current and 3072 as previous.
		EventTypeSettings[] added = listener.next(EventTypeSettings[].class);
		assertEquals(2048, added[0].getInMemoryCapacityAsLong());
		assertNull(added[1]);
		storeSettings(ORDER, "3K");
		EventTypeSettings[] changed = listener.next(EventTypeSettings[].class);
		assertEquals(3072, changed[0].getInMemoryCapacityAsLong());
		assertEquals(2048, changed[1].getInMemoryCapacityAsLong());
		storeSettings(ORDER, null);
		EventTypeSettings[] removed = listener.next(EventTypeSettings[].class);
		assertNull(removed[0]);
		assertEquals(3072, removed[1].getInMemoryCapacityAsLong());

		// a file without a Default group notifies nobody: the next settings change comes first;
		// the valid file after it is compared with the last one that had a Default group
		ServiceGroup archive = configuration.createServiceGroup("Orders");
		archive.addService("Archive", true, EServiceUsage.SOURCE_ONLY);
		archive.addEventType(ORDER);
		// The group is only added in memory here; it is not saved until after the settings change
		// below.
		configuration.getServiceGroups().addServiceGroup(archive);
		Path groupsFile = routing.resolve("servicegroups/service-groups.json");
		// Overwrites the groups file directly with an empty group list.
		Files.write(groupsFile, "{\"service-groups\":[]}".getBytes(StandardCharsets.UTF_8));
		storeSettings(ORDER, "1K");
		// The first notification after the empty file is the 1K settings change, 1024, which shows
		// the empty groups file sent none.
		assertEquals(1024, listener.next(EventTypeSettings[].class)[0].getInMemoryCapacityAsLong());
		configuration.saveServiceGroups();
		ChangedEventTypeEntry restored = listener.next(ChangedEventTypeEntry.class);
		// Messaging comes from the group saved at the start of the test, and Archive from the
		// group added in memory above.
		assertEquals("Messaging", restored.getSourceServiceBefore().getServiceName());
		assertEquals("Archive", restored.getSourceServiceAfter().getServiceName());
		Files.delete(groupsFile);
		assertEquals("deleted", listener.next(String.class));

		configuration.unregisterEventTypeChangeListener(ORDER);
		EventTypeEvents other = new EventTypeEvents();
		configuration.registerEventTypeChangeListener(OTHER, other);
		configuration.unregisterEventTypeChangeListener(other);
		EventTypeEvents last = new EventTypeEvents();
		configuration.registerEventTypeChangeListener(OTHER, last);
		// ORDER is saved before OTHER, so the wait on last also gives an ORDER notification time
		// to reach an unregistered listener.
		storeSettings(ORDER, "4K");
		storeSettings(OTHER, "5K");
		assertEquals(5120, last.next(EventTypeSettings[].class)[0].getInMemoryCapacityAsLong());
		assertTrue(listener.events.isEmpty() && other.events.isEmpty(), "unregistered listener notified");
	}

	@Test
	void runtimeConfigurationChangesReachTheRuntimeConfigurationListener() throws Exception {
		Path file = routing.resolve("runtime/configuration.json");
		byte[] original = Files.readAllBytes(file);
		BlockingQueue<RuntimeConfiguration[]> changes = new LinkedBlockingQueue<>();
		// The assertions below show that first is the new configuration and second the previous
		// one.
		RuntimeConfigurationListener listener = (first, second) -> changes.add(new RuntimeConfiguration[] { first, second });
		configuration.registerRuntimeConfigurationListener(listener);

		configuration.getRuntimeConfiguration().setDefaultInMemoryCapacity("4K");
		configuration.saveRuntimeConfiguration();
		RuntimeConfiguration[] change = changes.poll(WAIT_SECONDS, TimeUnit.SECONDS);
		assertNotNull(change, "runtime configuration change not reported");
		assertEquals(4096, change[0].getDefaultInMemoryCapacityAsLong());
		// 4K gives 4096 as the new value; the previous default from the created file is 1000.
		assertEquals(1000, change[1].getDefaultInMemoryCapacityAsLong());

		configuration.unregisterRuntimeConfigurationListener(listener);
		BlockingQueue<RuntimeConfiguration[]> later = new LinkedBlockingQueue<>();
		configuration.registerRuntimeConfigurationListener((first, second) -> later.add(new RuntimeConfiguration[] { first, second }));
		configuration.getRuntimeConfiguration().setDefaultInMemoryCapacity("8K");
		configuration.saveRuntimeConfiguration();
		assertNotNull(later.poll(WAIT_SECONDS, TimeUnit.SECONDS), "runtime configuration change not reported");
		// The 8K change has already reached later, so an unregistered listener would have had it
		// by now.
		assertTrue(changes.isEmpty(), "unregistered listener notified");

		// a file put in place by an atomic rename is reported too
		Path replacement = Files.write(folder.resolve("configuration.json"), original);
		// The file is replaced by a rename rather than written in place; the reported new
		// configuration is the original one, with 1000 again.
		Files.move(replacement, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		RuntimeConfiguration[] renamed = later.poll(WAIT_SECONDS, TimeUnit.SECONDS);
		assertNotNull(renamed, "renamed runtime configuration not reported");
		assertEquals(1000, renamed[0].getDefaultInMemoryCapacityAsLong());
	}
}
