/*
 * Captures which services of a service group act as source and as destinations for one event type,
 * both before and after a change. The constructor runs getServices once for each group. Each run
 * fills that group's destination list and stores the source it finds. Both groups are also kept as
 * given. The destination getters expose the lists as read-only views.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.ChangedEventTypeEntry;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

public class ChangedEventTypeEntryImpl implements ChangedEventTypeEntry {

	private QName eventType;	
	private ServiceEntry sourceServiceBefore;
	private List<ServiceEntry> destinationServicesBefore = new ArrayList<ServiceEntry>();
	private ServiceEntry sourceServiceAfter;
	private List<ServiceEntry> destinationServicesAfter = new ArrayList<ServiceEntry>();
	
	private ServiceGroup serviceGroupBefore;
	private ServiceGroup serviceGroupAfter;
	
	/**
	 * Both destination lists are created empty when the fields are initialised, so each call
	 * passes the null guard in getServices. Example: a before group of [A SOURCE_ONLY, B
	 * SOURCE_AND_DESTINATION] gives source A and destinations [B].
	 */
	public ChangedEventTypeEntryImpl(QName eventType, ServiceGroup serviceGroupBefore, ServiceGroup serviceGroupAfter) {
		this.eventType = eventType;
		this.sourceServiceBefore = getServices(serviceGroupBefore, destinationServicesBefore);
		this.sourceServiceAfter = getServices(serviceGroupAfter, destinationServicesAfter);
		this.serviceGroupBefore = serviceGroupBefore;
		this.serviceGroupAfter = serviceGroupAfter;
	}
	
	/**
	 * Fills the given list with the destination services of the group and
	 * returns the first source service, or null if there is none.
	 */
	private ServiceEntry getServices(ServiceGroup serviceGroup, List<ServiceEntry> destinationServices) {
		if(destinationServices == null) {
			throw new IllegalArgumentException(Messages.getMessage("EDAERCPE0016"));
		}
		
		// Clearing first means a repeated call replaces earlier results instead of appending to
		// them.
		destinationServices.clear();
		ServiceEntry sourceServiceBefore = null;
		// A null group yields a null source and an empty destination list, which is the
		// interface's meaning of no configuration.
		if(serviceGroup != null) {
			for(ServiceEntry service : serviceGroup.listServices()) {
				// Only the first service with a source usage is kept and later ones are ignored,
				// so list order decides. A SOURCE_AND_DESTINATION service can be the source and
				// also appear in the destination list.
				if(service.getUsage().isSource() && sourceServiceBefore == null) {
					sourceServiceBefore = service;
				}
				if(service.getUsage().isDestination()) {
					destinationServices.add(service);
				}
			}
		}
		return sourceServiceBefore;
	}
	
	@Override
	public QName getEventType() {
		return eventType;
	}

	@Override
	public ServiceEntry getSourceServiceBefore() {
		return sourceServiceBefore;
	}

	@Override
	public List<ServiceEntry> getDestinationServiceEntriesBefore() {
		// The returned view reflects the internal list but rejects changes by the caller.
		return Collections.unmodifiableList(destinationServicesBefore);
	}

	@Override
	public ServiceEntry getSourceServiceAfter() {
		return sourceServiceAfter;
	}

	@Override
	public List<ServiceEntry> getDestinationServiceEntriesAfter() {
		return Collections.unmodifiableList(destinationServicesAfter);
	}

	/**
	 * @return the serviceGroupBefore
	 */
	public ServiceGroup getServiceGroupBefore() {
		return serviceGroupBefore;
	}

	/**
	 * @return the serviceGroupAfter
	 */
	public ServiceGroup getServiceGroupAfter() {
		return serviceGroupAfter;
	}

}
