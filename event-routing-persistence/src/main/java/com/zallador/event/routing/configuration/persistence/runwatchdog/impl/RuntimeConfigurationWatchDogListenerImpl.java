/*
 * Turns the raw before and after bytes of a watched runtime configuration file into
 * RuntimeConfiguration objects by JSON unmarshalling, then hands them to every registered
 * RuntimeConfigurationListener. onFileContentChange decodes the previous content, if any, into a
 * field kept between calls, decodes the current content, and notifies listeners only when that
 * second decode succeeds. All reads and changes of the listener list lock on the list itself, so
 * registration and notification do not interleave. Deleting the file only logs an error.
 */
package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfigurationListener;
import com.zallador.event.routing.configuration.persistence.impl.JsonMarshalling;
import com.zallador.event.routing.configuration.persistence.impl.Messages;
import com.zallador.event.routing.configuration.persistence.impl.RuntimeConfigurationImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeConfigurationWatchDogListenerImpl implements FileWatchdogListener {

	private static Logger log =  LoggerFactory.getLogger(RuntimeConfigurationWatchDogListenerImpl.class);

	//  synchronized wrapper to get a thread-safe ArrayList
	private List<RuntimeConfigurationListener> runtimeConfigurationListeners = Collections
			.synchronizedList(new ArrayList<RuntimeConfigurationListener>());

	/**
	 * Kept across calls. When previousContent is null or fails to decode, listeners receive the
	 * value from an earlier call, or null if none was ever decoded.
	 */
	private RuntimeConfiguration previousConfiguration;

	@Override
	public void onFileContentChange(byte[] previousContent, byte[] currentContent){
		RuntimeConfiguration runtimeConfiguration = null;
		
		if(previousContent != null){
			try {
				//updating the previous persisted configuration
				previousConfiguration = (RuntimeConfiguration) JsonMarshalling.unmarshallFromByteArray(previousContent, RuntimeConfigurationImpl.class);
			} catch (PersistedConfigurationException e) {
				log.error(Messages.getMessage("EDAERCPE0006"));
			}
		}
		
		try {
			//updating the current persisted configuration
			runtimeConfiguration = (RuntimeConfiguration) JsonMarshalling.unmarshallFromByteArray(currentContent, RuntimeConfigurationImpl.class);
		} catch (PersistedConfigurationException e) {
			log.error(Messages.getMessage("EDAERCPE0007"));
		}

		// A failed decode of the current content leaves this null, so no listener hears about that
		// change.
		if(runtimeConfiguration != null){
			// Iterating a synchronizedList needs this manual lock. Because addListener,
			// removeListener and clearListeners lock the same object, the list cannot change
			// mid-notification.
			synchronized(runtimeConfigurationListeners) {
				for (RuntimeConfigurationListener l : runtimeConfigurationListeners) {
					l.onConfigurationChanged(runtimeConfiguration, this.previousConfiguration);
				}
			}
		}
	}

	@Override
	public void onFileDelete(byte[] previousContent) {
		// No listener is notified here; only the error is logged.
		log.error(Messages.getMessage("EDAERCPE0008"));
	}

	/**
	 * registers a runtime change listener to get change notification
	 * @param runtimeConfigurationListener a <code>RuntimeConfigurationListener</code> that will be invoked upon any file modification
	 */
	public void addListener(RuntimeConfigurationListener runtimeConfigurationListener) {
		synchronized(this.runtimeConfigurationListeners){
			this.runtimeConfigurationListeners.add(runtimeConfigurationListener);
		}
	}
	
	/**
	 * clear registration all registered listeners
	 */
	public void clearListeners(){
		synchronized(runtimeConfigurationListeners){
			runtimeConfigurationListeners.clear();
		}
	}

	public void removeListener(final RuntimeConfigurationListener runtimeConfigurationListener) {
		//remove runtime configuration change listener in the list of listeners
		synchronized(this.runtimeConfigurationListeners){
			if(log.isDebugEnabled()){
				if(this.runtimeConfigurationListeners.isEmpty()){
					log.debug(">>> No runtime configuration change listener available to be removed!");
				}
			}
			// Removing a listener that is not registered leaves the list unchanged.
			this.runtimeConfigurationListeners.remove(runtimeConfigurationListener);
		}
	}

    public List<RuntimeConfigurationListener> getListeners(){
    	// Returns the live list, not a copy, so a caller iterating it must lock on it as this
    	// class does.
    	return this.runtimeConfigurationListeners;
    }
	
}
