package com.zallador.event.routing.configuration.persistence.api.impl;

import java.util.List;

/**
 * Listener for changes of persisted service descriptions
 */
public interface ServiceChangeListener {
	
	/**
	 * To signal that the rescan for services has been completed
	 */
	void onInit();

	/**
	 * To signal that a service description has either been created, modified or deleted
	 * 
	 * @param serviceStatuses changes that were detected
	 */
	void onServiceChanged(List<ServiceStatus> serviceStatuses);
}
