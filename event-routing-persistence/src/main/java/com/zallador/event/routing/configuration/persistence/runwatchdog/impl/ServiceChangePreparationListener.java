package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.ServiceAction;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceStatus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes the service folder. In case files within this folder are added,modified or deleted, thus implying 
 * that the ServiceWatchdog shall reload a new version of the service, this class notifies listeners. Those listeners
 * are then supposed to re-initialize the node services. Please first use this class initialize before using its instances' on...() methods.
 * <p>
 * This class is an Impl[ementation] specific class, since it reacts on file changes. Pure user-code shall not make use of such a class. 
 */
public class ServiceChangePreparationListener implements FolderWatchdogListener {
	
	/**
	 * Stripped from a service name only when it is at the very start.
	 */
	private static final String SERVICE_PREFIX = "service-";

	private static final Logger log = LoggerFactory.getLogger(ServiceChangePreparationListener.class);
	
	/**
	 * The one-argument constructor replaces this list with the caller's own list, so
	 * registerListeners and unregisterListener then change the caller's list.
	 */
	private List<ServiceChangeListener> serviceChangePreparationListeners = new ArrayList<ServiceChangeListener>();
	
	/**
	 * Initializes the service change preparation listener
	 * @param serviceChangeListeners list of listeners which will be reported and they get prepared for service changes 
	 */
	public ServiceChangePreparationListener(List<ServiceChangeListener> serviceChangeListeners){
		this.serviceChangePreparationListeners = serviceChangeListeners;
	}
	
	/**
	 * Constructs a service preparation listener with an empty inner listener list
	 */
	public ServiceChangePreparationListener(){
	} 
	
	/**
	 * Adds all given {@link ServiceChangeListener}s to the list of listeners
	 * @param serviceChangeListeners list of {@link ServiceChangeListener}
	 */
	public void registerListeners(List<ServiceChangeListener> serviceChangeListeners){
		this.serviceChangePreparationListeners.addAll(serviceChangeListeners);
	}
	
	/**
	 * Removes the given {@link ServiceChangeListener} from the list of listeners
	 * @param serviceChangeListener the {@link ServiceChangeListener} that will be removed
	 */
	public void unregisterListener(ServiceChangeListener serviceChangeListener){
		this.serviceChangePreparationListeners.remove(serviceChangeListener);
	}
	
	/**
	 * removes all elements from the list of service change listeners
	 */
	public void unregisterListeners(){
		this.serviceChangePreparationListeners.clear();
	}

	@Override
	public void onFolderChange(List<FileStatus> folderFiles){
		List<ServiceStatus> serviceStatusList = new ArrayList<ServiceStatus>();
		
		if(log.isDebugEnabled())
			log.debug("Files detected: \n" + folderFiles);
		
		for(FileStatus fileStatus: folderFiles){
			// Example: "service-orders.v2.json" loses everything from the first dot, giving
			// "service-orders", then the prefix, giving "orders".
			String serviceName = removeExtension(fileStatus.getFile().getFileName().toString());
			serviceName = removePrefix(serviceName, SERVICE_PREFIX);
			serviceStatusList.add(new ServiceStatus(serviceName, ServiceAction.convert(fileStatus.getFileAction())));
			if(log.isDebugEnabled())
				log.debug("Service change detected " + serviceName);
		}

		//Call all registered service change preparation listeners 
		for(ServiceChangeListener serviceChangeListener: serviceChangePreparationListeners){
			if(serviceChangeListener != null) {
				if(log.isDebugEnabled())
					log.debug("Call service change listener of " + serviceChangeListener.getClass().getSimpleName());
				
				serviceChangeListener.onServiceChanged(serviceStatusList);
			}
		}
	}
	
	/**
	 * Only a leading prefix is removed: "service-x" becomes "x", "my-service-x" stays unchanged.
	 */
	private String removePrefix(String serviceName, String prefix){
		int indexOf = serviceName.indexOf(prefix);
		
		if(indexOf == 0)
			return serviceName.substring(prefix.length());
		else
			return serviceName;
	}
	
	/**
	 * Cuts at the first dot, not the last: "a.b.c" becomes "a", a name without a dot is returned
	 * as is, ".hidden" becomes "".
	 */
	private String removeExtension(String filename){
		int indexOf = filename.indexOf('.');
		
		if(indexOf > -1)
			return filename.substring(0, indexOf);
		else
			return filename;
	}

	@Override
	public void onFolderInit() {
		if (this.serviceChangePreparationListeners!= null) {
			for(ServiceChangeListener serviceChangeListener: serviceChangePreparationListeners){
				if(serviceChangeListener != null) {
					if(log.isDebugEnabled())
						log.debug("Call service change listener of " + serviceChangeListener.getClass().getSimpleName());
					serviceChangeListener.onInit();
				}else{
					if(log.isDebugEnabled())
						log.debug("Service change listener could not be called because it's invalid (null)");
				}
			}
		}
	}


}
