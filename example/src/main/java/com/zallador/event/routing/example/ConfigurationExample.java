/*
 * Walks through the configuration API: stores a messaging service, a service group that routes one
 * event type through it, runtime defaults and an event type assignment, then reads them back and
 * prints them. The return value of each store call is printed as it is.
 */
package com.zallador.event.routing.example;

import com.zallador.event.routing.basic.configuration.EventRoutingConfiguration;
import com.zallador.event.routing.basic.configuration.EventRoutingConfigurationProvider;
import com.zallador.event.routing.basic.configuration.EventTypeAssignment;
import com.zallador.event.routing.basic.configuration.RuntimeConfiguration;
import com.zallador.event.routing.basic.configuration.ServiceEntry;
import com.zallador.event.routing.basic.configuration.ServiceGroup;
import com.zallador.event.routing.basic.configuration.ServiceUsage;
import com.zallador.event.routing.basic.configuration.impl.EventRoutingConfigurationImpl;
import com.zallador.event.routing.configuration.messagingsettings.MessagingSettings;
import java.util.Collections;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * Configures event routing through the configuration API. The system properties of
 * {@link EventRoutingConfigurationProvider} name the configuration folder, the event type store
 * and the security file.
 */
public class ConfigurationExample {

	private static final String NAMESPACE = "http://namespaces.zallador.com/EDA/Example/1.0";

	public static void main(String[] args) throws Exception {
		EventRoutingConfiguration configuration = EventRoutingConfigurationProvider.getEventRoutingConfiguration();

		// Each nested level is set before the following lines reach into it through its getter, so
		// these lines must stay in this order.
		MessagingSettings settings = new MessagingSettings();
		settings.setMessaging(new MessagingSettings.Messaging());
		settings.getMessaging().setAlias("OrdersMessaging");
		settings.getMessaging().setDescription("Messaging for order events");
		settings.getMessaging().setProvider(new MessagingSettings.Messaging.Provider());
		settings.getMessaging().getProvider().setURL("nsp://localhost:9000");
		settings.getMessaging().getProvider().setAuth(new MessagingSettings.Messaging.Provider.Auth());
		settings.getMessaging().getProvider().getAuth().setUser("orders");
		settings.getMessaging().getProvider().getAuth().setPassword("orders-password");
		configuration.storeService(settings);
		// Services come back keyed by alias, so the alias set above finds the one just stored; the
		// password is printed as retrieveServices returns it.
		MessagingSettings stored = configuration.retrieveServices(MessagingSettings.class).get("OrdersMessaging");
		System.out.println("Stored service OrdersMessaging, password as stored: "
				+ stored.getMessaging().getProvider().getAuth().getPassword());

		QName orderCreated = new QName(NAMESPACE, "OrderCreated");
		// The service acts as both source and destination and is marked reliable; the group starts
		// with it as its first entry.
		ServiceEntry source = configuration.createServiceEntry("OrdersMessaging", true, ServiceUsage.SOURCE_AND_DESTINATION);
		ServiceGroup orders = configuration.createServiceGroup("Orders", source);
		orders.addEventType(orderCreated);
		System.out.println("Stored service group Orders: " + configuration.storeServiceGroups(orders));

		RuntimeConfiguration runtime = configuration.retrieveRuntimeConfiguration();
		// Capacities are given here as numbers; the in-memory default is read back and printed
		// below.
		runtime.setDefaultInMemoryCapacity(2000);
		System.out.println("Stored runtime configuration: " + configuration.storeRuntimeConfiguration(runtime));

		// Only the on-disk capacity is set on this assignment; the in-memory capacity is left as
		// it is.
		EventTypeAssignment assignment = new EventRoutingConfigurationImpl.EventTypeAssignmentImpl();
		assignment.setOnDiskCapacity(5000000);
		System.out.println("Stored event type assignment: "
				+ configuration.storeEventTypeAssignments(Collections.singletonMap(orderCreated, assignment)));

		System.out.println();
		System.out.println("Services: " + configuration.retrieveServices().keySet());
		for (ServiceGroup group : configuration.retrieveServiceGroups()) {
			System.out.println("Service group " + group.getName() + ":");
			for (ServiceEntry entry : group.getServiceEntries()) {
				System.out.println("  service " + entry.getServiceName() + " " + entry.getServiceUsage()
						+ (entry.isServiceReliable() ? " reliable" : ""));
			}
			System.out.println("  event types " + group.getEventTypes());
		}
		RuntimeConfiguration retrieved = configuration.retrieveRuntimeConfiguration();
		// The storage location prints as Default when isDefaultStorageLocation is true, and
		// otherwise as its stored value.
		System.out.println("Runtime configuration: storage location "
				+ (retrieved.isDefaultStorageLocation() ? "Default" : retrieved.getStorageLocation())
				+ ", in memory " + retrieved.getDefaultInMemoryCapacity()
				+ ", on disk " + retrieved.getDefaultOnDiskCapacity());
		for (Map.Entry<QName, EventTypeAssignment> entry : configuration.retrieveEventTypeAssignments().entrySet()) {
			EventTypeAssignment value = entry.getValue();
			// Each capacity is followed by "(default)" when the assignment reports that value as
			// the default.
			System.out.println("Event type " + entry.getKey() + ": in memory " + value.getInMemoryCapacity()
					+ (value.isInMemoryCapacityDefault() ? " (default)" : "") + ", on disk "
					+ value.getOnDiskCapacity() + (value.isOnDiskCapacityDefault() ? " (default)" : ""));
		}
	}
}
