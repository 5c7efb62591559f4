/*
 * Turns a folder watchdog's list of changed files into a list of service statuses and passes that
 * list to every registered ServiceChangeListener. It also forwards folder initialisation to the
 * same listeners as onInit. Each file name is reduced to a service name by dropping everything
 * from the first dot and a leading "service-" prefix. The list's monitor is held while listeners
 * run, so registration from other threads waits until the callbacks return.
 */
package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.ServiceAction;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceJsonChangePreparationListener implements FolderWatchdogListener
{

	private static final String SERVICE_PREFIX = "service-";
	private static Logger log = LoggerFactory.getLogger( ServiceJsonChangePreparationListener.class );

	private List<ServiceChangeListener> serviceChangePreparationListeners = Collections.synchronizedList( new ArrayList<ServiceChangeListener>() );

	public void registerListener( ServiceChangeListener serviceChangeListeners )
	{
		synchronized ( serviceChangePreparationListeners )
		{
			serviceChangePreparationListeners.add( serviceChangeListeners );
		}
	}

	public void unregisterListener( ServiceChangeListener serviceChangeListeners )
	{
		synchronized ( serviceChangePreparationListeners )
		{
			serviceChangePreparationListeners.remove( serviceChangeListeners );
		}
	}

	public void unregisterListeners()
	{
		synchronized ( serviceChangePreparationListeners )
		{
			serviceChangePreparationListeners.clear();
		}
	}

	@Override
	public void onFolderChange( List<FileStatus> folderFiles )
	{
		List<ServiceStatus> serviceStatusList = new ArrayList<ServiceStatus>();

		if ( log.isDebugEnabled() ) log.debug( "Files detected: \n" + folderFiles );

		// derive the service name from the file name, e.g. "service-foo.json" -> "foo"
		for ( FileStatus fileStatus : folderFiles )
		{
			// The name is cut at the first dot, so "service-foo.v2.json" becomes "service-foo"
			// before the prefix is removed.
			String serviceName = removeExtension( fileStatus.getFile().getFileName().toString() );
			serviceName = removePrefix( serviceName, SERVICE_PREFIX );
			// One status is added per file, in the order the watchdog supplied them.
			serviceStatusList.add( new ServiceStatus( serviceName, ServiceAction.convert( fileStatus.getFileAction() ) ) );
			if ( log.isDebugEnabled() ) log.debug( "Service change detected " + serviceName );
		}

		// Listeners run while this monitor is held, so a listener must not register or unregister
		// from inside onServiceChanged, since the list is being iterated. All listeners receive
		// the same list object.
		synchronized ( serviceChangePreparationListeners )
		{
			for ( ServiceChangeListener serviceChangeListener : serviceChangePreparationListeners )
			{
				if ( serviceChangeListener != null )
				{
					if ( log.isDebugEnabled() ) log.debug( "Call service change listener of " + serviceChangeListener.getClass().getSimpleName() );
					serviceChangeListener.onServiceChanged( serviceStatusList );
				}
			}
		}
	}

	private String removePrefix( String serviceName, String prefix )
	{
		int indexOf = serviceName.indexOf( prefix );
		// Only a prefix at position 0 is removed, so "my-service-foo" stays unchanged.
		if ( indexOf == 0 ) return serviceName.substring( prefix.length() );
		else
		{
			return serviceName;
		}
	}

	private String removeExtension( String filename )
	{

		int indexOf = filename.indexOf( '.' );
		if ( indexOf > -1 )
		{
			return filename.substring( 0, indexOf );
		}
		else
		{
			return filename;
		}
	}

	@Override
	public void onFolderInit()
	{
		if ( serviceChangePreparationListeners != null )
		{
			synchronized ( serviceChangePreparationListeners )
			{
				for ( ServiceChangeListener serviceChangeListener : serviceChangePreparationListeners )
				{
					if ( serviceChangeListener != null )
					{
						if ( log.isDebugEnabled() ) log.debug( "Call service change listener of " + serviceChangeListener.getClass().getSimpleName() );
						serviceChangeListener.onInit();
					}
					else
					{
						if ( log.isDebugEnabled() ) log.debug( "Service change listener could not be called because it's invalid (null)" );
					}
				}
			}
		}
	}

	/**
	 * Returns the live synchronized list. Callers that iterate it must synchronize on it
	 * themselves, as Collections.synchronizedList requires.
	 */
	public List<ServiceChangeListener> getListeners()
	{
		return serviceChangePreparationListeners;
	}

	public void clearListeners()
	{
		synchronized ( serviceChangePreparationListeners )
		{
			serviceChangePreparationListeners.clear();
		}
	}

}
