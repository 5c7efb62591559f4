/*
 * Models one service group as a name, a description, a list of service entries and a list of event
 * types, all read and written by Jackson under the keys in the constants below. Callers edit the
 * group through the interface methods, which search the lists by service name or by namespace plus
 * local name. The list methods build fresh lists from the same entries.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.namespace.QName;

@JsonInclude(JsonInclude.Include.NON_EMPTY) // by default, null or empty properties are not included in JSON representation
public class ServiceGroupImpl implements ServiceGroup {
	public static final String SERVICE_GROUP_NAME = "service-group-name";
	public static final String SERVICE_GROUP_DESCRIPTION = "service-group-description";
	public static final String SERVICES="services";
	public static final String EVENT_TYPES="event-types";
	private String name;
	private String description;

	public ServiceGroupImpl() {
	}

	public ServiceGroupImpl(String name) {
		this.name = name;
	}

	/**
	 * These initialisers run before either constructor body, so both lists start empty and
	 * non-null; the JSON setters replace them wholesale with whatever list Jackson built.
	 */
	private List<ServiceEntryImpl> services = new ArrayList<ServiceEntryImpl>();
	private List<EventTypeImpl> eventTypes = new ArrayList<EventTypeImpl>();

	@JsonGetter(SERVICES)
	public List<ServiceEntryImpl> getServices() {
		return services;
	}

	@JsonSetter(SERVICES)
	public void setServices(List<ServiceEntryImpl> services) {
		this.services = services;
	}

	@Override
	public List<QName> listEventTypes() {
		// Each QName is built from the stored namespace and name, so an entry added via
		// addEventType comes back as an equal QName.
		List<QName> result = new ArrayList<QName>();
		for(EventTypeImpl eventType: eventTypes) {
			result.add(new QName(eventType.getNameSpace(), eventType.getName()));
		}
		return result;
	}

	@JsonSetter(EVENT_TYPES)
	public void setEventTypes(List<EventTypeImpl> eventTypes) {
		this.eventTypes = eventTypes;
	}

	@JsonGetter(EVENT_TYPES)
	public List<EventTypeImpl> getEventTypes() {
		return eventTypes;
	}

	@JsonSetter(SERVICE_GROUP_NAME)
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@JsonGetter(SERVICE_GROUP_NAME)
	public String getName() {
		return name;
	}

	@Override
	@JsonGetter(SERVICE_GROUP_DESCRIPTION)
	public String getDescription() {
		return description;
	}

	@Override
	@JsonSetter(SERVICE_GROUP_DESCRIPTION)
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void addService(String serviceName, boolean reliable, EServiceUsage serviceUsage) {
		ServiceEntryImpl service = null;
		// Upsert by name: a matching entry is updated in place and keeps its list position,
		// otherwise a new entry is appended; either way the name, reliability and usage are all
		// overwritten.
		for(ServiceEntryImpl currentService: services) {
			if(currentService.getServiceName().equals(serviceName)) {
				service = currentService;
				break;
			}
		}
		if(service==null) {
			service = new ServiceEntryImpl();
			services.add(service);
		}
		service.setServiceName(serviceName);
		service.setReliable(reliable);
		service.setUsage(serviceUsage);
	}

	@Override
	public void removeService(String serviceName) {
		ListIterator<ServiceEntryImpl> li = services.listIterator();
		// Keeps scanning after a hit, so every entry with that name is removed, including
		// duplicates a JSON list may hold.
		while(li.hasNext()) {
			ServiceEntryImpl service = li.next();
			if(service.getServiceName().equals(serviceName)) {
				li.remove();
			}
		}
	}

	@Override
	public List<String> listServiceNames() {
		List<String> serviceNames = new ArrayList<String>();
		for(ServiceEntryImpl service: services) {
			serviceNames.add(service.getServiceName());
		}
		return serviceNames;
	}

	@Override
	public void addEventType(QName eventType) {
		String name = eventType.getLocalPart();
		String namespace = eventType.getNamespaceURI();
		// A QName without a namespace reports "" as its namespace URI, so it only matches event
		// types stored with an empty namespace.
		for(EventTypeImpl currentEventType: eventTypes) {
			if(currentEventType.getName().equals(name) &&
					currentEventType.getNameSpace().equals(namespace)) {
				return; //no duplicates!
			}
		}
		eventTypes.add(new EventTypeImpl(name, namespace));
	}

	@Override
	public void removeEventType(QName eventType) {
		ListIterator<EventTypeImpl> li = eventTypes.listIterator();
		while(li.hasNext()) {
			EventTypeImpl et = li.next();
			if(et.getName().equals(eventType.getLocalPart()) && et.getNameSpace().equals(eventType.getNamespaceURI())) {
				li.remove();
			}
		}
	}

	public List<String> listEventTypeNames() {
		List<String> eventTypesList = new ArrayList<String>();
		for(EventTypeImpl eventType: eventTypes) {
			// Always adds braces, so namespace "urn:x" with name "E" gives "{urn:x}E" and an empty
			// namespace gives "{}E".
			eventTypesList.add("{"+eventType.getNameSpace()+"}"+eventType.getName());
		}
		return eventTypesList;
	}

	@Override
	public List<ServiceEntry> listServices() {
		// Copies the references into a new list typed as the interface, so adding to or removing
		// from the result leaves the group untouched, though the entries themselves are shared.
		List<ServiceEntry> result = new ArrayList<ServiceEntry>(services.size());
		result.addAll(services);
		return result;
	}

	@Override
	@JsonIgnore
	public ServiceEntry getService(String serviceName) {
		for (ServiceEntryImpl service : services) {
			if (service.getServiceName().equals(serviceName)) {
				return service;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name + ", " + description + ", services: " + services + ", event types: " + eventTypes;
	}
}
