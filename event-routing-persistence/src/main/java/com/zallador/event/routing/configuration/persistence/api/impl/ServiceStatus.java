package com.zallador.event.routing.configuration.persistence.api.impl;

/**
 * Entity describing the {@link ServiceAction} to be performed for the service
 */
public class ServiceStatus {

	/**
	 * Both fields are set once in the constructor and never change. Without equals, two statuses
	 * compare by identity.
	 */
	private String serviceName;
	private ServiceAction serviceAction;

	/**
	 * Constructor for ServiceStatus
	 * 
	 * @param serviceName
	 *            the name of the service that has been changed
	 * @param serviceAction
	 *            the action being taken for the service
	 */
	public ServiceStatus(String serviceName, ServiceAction serviceAction) {
		this.serviceName = serviceName;
		this.serviceAction = serviceAction;
	}

	/**
	 * Get the name of the service that has been changed
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Get the action being taken for this service
	 * @return the serviceAction
	 */
	public ServiceAction getServiceAction() {
		return serviceAction;
	}

	@Override
	public String toString() {
		// serviceAction may print as null when it came from an unmapped FileAction.
		return "ServiceStatus [serviceName=" + serviceName + ", serviceAction=" + serviceAction + "]";
	}

}
