/*
 * Keeps the list of service groups that Jackson maps under "service-groups", and offers name-based
 * lookup, replace and removal over that one list. Group names act as the key: addServiceGroup
 * first drops the first group with the same name, and getServiceGroup returns the first match or
 * null.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroups;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY) // by default, null or empty properties are not included in JSON representation
public class ServiceGroupsImpl implements ServiceGroups {

	public static final String SERVICE_GROUPS = "service-groups";
	List<ServiceGroupImpl> serviceGroups = new ArrayList<ServiceGroupImpl>();

	@JsonGetter(SERVICE_GROUPS)
	public List<ServiceGroupImpl> getServiceGroups() {
		return serviceGroups;
	}

	@JsonSetter(SERVICE_GROUPS)
	public void setServiceGroups(List<ServiceGroupImpl> groups) {
		// Copies into the existing list instead of replacing it, so a list returned earlier by
		// getServiceGroups keeps seeing the current contents.
		serviceGroups.clear();
		serviceGroups.addAll(groups);
	}

	@Override
	public void addServiceGroup(ServiceGroup serviceGroup) throws PersistedConfigurationException {
		// A group with the same name is dropped first, so re-adding replaces it and the new group
		// moves to the end; the cast throws ClassCastException for other ServiceGroup types.
		removeServiceGroup(serviceGroup.getName());
		serviceGroups.add((ServiceGroupImpl) serviceGroup);
	}

	@Override
	@JsonIgnore
	public ServiceGroup getServiceGroup(String serviceGroupName) {
		for (ServiceGroup serviceGroup : serviceGroups) {
			if (serviceGroup.getName().equals(serviceGroupName)) {
				return serviceGroup;
			}
		}
		return null;
	}

	@Override
	public boolean removeServiceGroup(String serviceGroupName) {
		boolean reallyDeleted = false;
		ServiceGroup sg = getServiceGroup(serviceGroupName);
		if (sg != null) {
			// Only the first group with the name is removed, since getServiceGroup stops at the
			// first match.
			serviceGroups.remove(sg);
			reallyDeleted = true;
		}
		return reallyDeleted;
	}

	@Override
	public List<String> listServiceGroupNames() throws PersistedConfigurationException {
		List<String> serviceGroupNames = new ArrayList<String>();
		for (ServiceGroup serviceGroup : serviceGroups) {
			serviceGroupNames.add(serviceGroup.getName());
		}
		return serviceGroupNames;
	}

	@Override
	public List<ServiceGroup> listServiceGroups() throws PersistedConfigurationException {
		List<ServiceGroup> resultServiceGroups = new ArrayList<ServiceGroup>();
		resultServiceGroups.addAll(serviceGroups);
		return resultServiceGroups;
	}
}
