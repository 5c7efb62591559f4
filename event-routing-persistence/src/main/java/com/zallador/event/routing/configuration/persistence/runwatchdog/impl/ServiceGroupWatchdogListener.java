/*
 * Turns each change of a watched JSON file of service groups into per-event-type notifications,
 * and tells all listeners when the file is deleted. Both byte arrays are unmarshalled, and a new
 * configuration that cannot be read or lacks the "Default" group is dropped. For every event type
 * with a registered listener, it finds the group that owns that type in the previous and new
 * configurations and compares their service lists. A listener is called only when that list
 * differs. The field previousValidConfiguration persists between callbacks and stands in for a
 * previous content that cannot be read or lacks "Default".
 */
package com.zallador.event.routing.configuration.persistence.runwatchdog.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroups;
import com.zallador.event.routing.configuration.persistence.impl.ChangedEventTypeEntryImpl;
import com.zallador.event.routing.configuration.persistence.impl.JsonMarshalling;
import com.zallador.event.routing.configuration.persistence.impl.Messages;
import com.zallador.event.routing.configuration.persistence.impl.ServiceGroupsImpl;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds state between callbacks, so one instance must stay registered with the watchdog for the
 * fallback to the last valid configuration to work.
 */
public class ServiceGroupWatchdogListener implements FileWatchdogListener
{

	private static final Logger log = LoggerFactory.getLogger(ServiceGroupWatchdogListener.class);

	/**
	 * This is the last previous content that could be unmarshalled and had a "Default" group. It
	 * is used when the previous bytes of a later change cannot be read or lack that group.
	 */
	private ServiceGroups previousValidConfiguration;

	/**
	 * Maps each event type to at most one listener, so adding a second listener for the same QName
	 * replaces the first. The keys are the only event types that are ever compared.
	 */
	private AbstractMap<QName, EventTypeChangeListener> eventTypeChangeListeners = new ConcurrentHashMap<QName, EventTypeChangeListener>();

	@Override
	public void onFileContentChange( byte[] previousContent, byte[] currentContent )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "Entering onContentChange..." );
			Charset defaultCharset = Charset.defaultCharset();

			// The raw bytes are decoded with the platform default charset only for this debug
			// output. Parsing below works on the bytes.
			log.debug( "Previous content: size=" + String.format( "%5s", previousContent.length ) + " content: \"" + new String( previousContent, defaultCharset ) + "\"" );
			log.debug( "Current content:  size=" + String.format( "%5s", currentContent.length ) + " content: \"" + new String( currentContent, defaultCharset ) + "\"" );
		}

		// Unmarshalling returns null instead of throwing when the bytes cannot be read, so either
		// configuration may be null from here on.
		ServiceGroups newServiceGroupsConfiguration = unmarshalServiceGroupConfiguration( currentContent );
		ServiceGroups previousServiceGroupsConfiguration = unmarshalServiceGroupConfiguration( previousContent );

		if ( log.isDebugEnabled() )
		{
			logServiceGroupConfigurationChanges( previousServiceGroupsConfiguration, newServiceGroupsConfiguration );
		}

		try
		{
			// This must run before both checks of the new configuration, so that a valid previous
			// configuration is still remembered when the new one is rejected.
			rememberLastValidPreviousConfiguration( previousServiceGroupsConfiguration );

			// A readable new configuration without a "Default" group aborts the whole callback. A
			// null new configuration passes this check and is rejected next.
			checkDefaultServiceGroupInConfiguration( newServiceGroupsConfiguration );

			checkOnInvalidNewConfiguration( newServiceGroupsConfiguration );

			// Rejected configurations never reach this line. From here on, the new configuration
			// is non-null and has a "Default" group.
			previousServiceGroupsConfiguration = getValidPreviousConfiguration( newServiceGroupsConfiguration, previousServiceGroupsConfiguration );
		}
		catch ( PersistedConfigurationException e )
		{
			// A rejected configuration is dropped and no listener is notified. The next change
			// compares against the last valid previous configuration instead.
			return;
		}

		try
		{
			// Failures other than a listener's are logged here and do not propagate into the
			// watchdog.
			callEventTypeListenerOnChange( newServiceGroupsConfiguration, previousServiceGroupsConfiguration );
		}
		catch ( Exception e )
		{
			log.error( Messages.getMessage( "EDAERCPE0011", e.getMessage() ), e );
			e.printStackTrace();
		}
		finally
		{
			if ( log.isDebugEnabled() ) log.debug( "Leaving onContentChange..." );
		}

	}

	private void checkOnInvalidNewConfiguration( ServiceGroups newServiceGroupsConfiguration ) throws PersistedConfigurationException
	{
		if ( newServiceGroupsConfiguration == null )
		{
			log.debug( "Invalid configuration (null) found; so return from onContentChange() callback" );
			throw new PersistedConfigurationException( Messages.getMessage( "EDAERCPE0024" ) );
		}
	}

	private void rememberLastValidPreviousConfiguration( ServiceGroups previousServiceGroupsConfiguration ) throws PersistedConfigurationException
	{
		// Only a readable previous configuration with a "Default" group replaces the remembered
		// one. Any other previous content leaves the earlier value in place.
		if ( previousServiceGroupsConfiguration != null && previousServiceGroupsConfiguration.getServiceGroup( PersistedConfiguration.DEFAULT_SERVICE_GROUP_NAME ) != null ) previousValidConfiguration = previousServiceGroupsConfiguration;
	}

	private void callEventTypeListenerOnChange( ServiceGroups newServiceGroupsConfiguration, ServiceGroups previousServiceGroupsConfiguration ) throws PersistedConfigurationException
	{
		// This is a live key view, but getRelevantEventTypesMap copies it, so listeners added
		// during the scan do not disturb it.
		Set<QName> relevantEventTypes = eventTypeChangeListeners.keySet();

		Map<QName, ServiceGroup> previousEventTypes = getRelevantEventTypesMap( previousServiceGroupsConfiguration, relevantEventTypes );
		Map<QName, ServiceGroup> newEventTypes = getRelevantEventTypesMap( newServiceGroupsConfiguration, relevantEventTypes );

		// Only event types found in the new configuration are walked. If both the previous content
		// and the remembered configuration are null, the previous map is empty, and every type
		// takes the null branch without a notification.
		for ( Map.Entry<QName, ServiceGroup> newEntry : newEventTypes.entrySet() )
		{
			QName qname = newEntry.getKey();
			ServiceGroup newServiceGroup = newEntry.getValue();
			ServiceGroup previousServiceGroup = previousEventTypes.get( qname );

			if ( newServiceGroup != null && previousServiceGroup != null )
			{
				if ( isServiceChanged( previousServiceGroup, newServiceGroup ) )
				{
					if ( log.isDebugEnabled() ) log.debug( "Call change for event type: {} for service group {}", qname, newServiceGroup.getName() );
					callListener( qname, previousServiceGroup, newServiceGroup );
				}
			}
			else
			{
				if ( log.isDebugEnabled() )
				{
					if ( newServiceGroup == null ) log.debug( "newServiceGroup invalid (null)" );
					if ( previousServiceGroup == null ) log.debug( "previousServiceGroup invalid (null)" );
				}
			}
		}
	}

	private ServiceGroups getValidPreviousConfiguration( ServiceGroups newServiceGroupsConfiguration, ServiceGroups previousServiceGroupsConfiguration ) throws PersistedConfigurationException
	{
		// fall back to the last configuration that could be read and had a "Default" group
		if ( previousServiceGroupsConfiguration == null || ( previousValidConfiguration != null && previousServiceGroupsConfiguration.getServiceGroup( PersistedConfiguration.DEFAULT_SERVICE_GROUP_NAME ) == null ) )
		{
			previousServiceGroupsConfiguration = previousValidConfiguration;
			if ( log.isDebugEnabled() )
			{
				log.debug( "Use previous valid configuration for comparison:" );
				logServiceGroupConfigurationChanges( previousServiceGroupsConfiguration, newServiceGroupsConfiguration );
			}
		}
		return previousServiceGroupsConfiguration;
	}

	private void checkDefaultServiceGroupInConfiguration( ServiceGroups serviceGroupsConfiguration ) throws PersistedConfigurationException
	{
		if ( serviceGroupsConfiguration != null )
		{
			if ( serviceGroupsConfiguration.getServiceGroup( PersistedConfiguration.DEFAULT_SERVICE_GROUP_NAME ) == null )
			{
				if ( log.isDebugEnabled() ) log.debug( "No Default service group available in configuration file! Configuration might be empty!" );

				throw new PersistedConfigurationException( Messages.getMessage( "EDAERCPE0025", PersistedConfiguration.DEFAULT_SERVICE_GROUP_NAME ) );
			}
		}
	}

	@Override
	public void onFileDelete( byte[] previousContent )
	{
		log.error( Messages.getMessage( "EDAERCPE0012" ) );

		// Copying the values into a set removes duplicates by equals, so a listener registered for
		// several event types gets onDelete only once.
		Set<EventTypeChangeListener> eventTypeChangeListenersSet = new HashSet<EventTypeChangeListener>( eventTypeChangeListeners.values() );
		List<EventTypeChangeListener> eventTypeChangeListenersList = new ArrayList<EventTypeChangeListener>( eventTypeChangeListenersSet );

		for ( EventTypeChangeListener eventTypeChangeListener : eventTypeChangeListenersList )
		{
			if ( eventTypeChangeListener != null ) eventTypeChangeListener.onDelete();
			else
			{
				if ( log.isDebugEnabled() ) log.debug( "Invalid listener (null)" );
			}
		}

	}

	private static ServiceGroups unmarshalServiceGroupConfiguration( byte[] content )
	{
		ServiceGroups newServiceGroupsConfiguration = null;
		try
		{
			// Parse failures are logged and swallowed, and the caller receives null.
			newServiceGroupsConfiguration = (ServiceGroups) JsonMarshalling.unmarshallFromByteArray( content, ServiceGroupsImpl.class );
		}
		catch ( PersistedConfigurationException e )
		{
			log.error( Messages.getMessage( "EDAERCPE0013" ) );
		}
		return newServiceGroupsConfiguration;
	}

	private static void logServiceGroupConfigurationChanges( ServiceGroups previousServiceGroupsConfiguration, ServiceGroups newServiceGroupsConfiguration )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "\n" );
			logServiceGroupConfiguration( previousServiceGroupsConfiguration, "previous service groups configuration" );
			log.debug( "\n" );
			logServiceGroupConfiguration( newServiceGroupsConfiguration, "new service groups configuration" );
			log.debug( "\n" );
		}
	}

	/**
	 * Logs either configuration under the given header. Read errors are reported as a debug line
	 * and never propagate.
	 */
	private static void logServiceGroupConfiguration( ServiceGroups previousServiceGroupsConfiguration, String header )
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "**********************************************************************" );
			log.debug( header );
			log.debug( "**********************************************************************" );
			if ( previousServiceGroupsConfiguration == null ) log.debug( "(null)" );
			else
			{
				try
				{
					for ( ServiceGroup serviceGroup : previousServiceGroupsConfiguration.listServiceGroups() )
					{
						log.debug( "----------------------------------------------------------------------" );
						log.debug( "Service Group: " + serviceGroup.getName() );
						log.debug( "Services:      " + serviceGroup.listServices() );
						log.debug( "Event types:   " + serviceGroup.listEventTypes() );
					}
				}
				catch ( PersistedConfigurationException e )
				{
					log.debug( "Error while analyzing service groups" );
				}
			}
			log.debug( "**********************************************************************" );
		}
	}

	private static Map<QName, ServiceGroup> getRelevantEventTypesMap( ServiceGroups serviceGroups, Set<QName> relevantEventTypes ) throws PersistedConfigurationException
	{
		// The set is copied so that removing found event types does not change the listener map's
		// keys.
		Set<QName> copyOfRelevantEventTypes = new HashSet<QName>( relevantEventTypes );

		Map<QName, ServiceGroup> result = new LinkedHashMap<QName, ServiceGroup>();

		if ( serviceGroups != null )
		{

			// The first group, in listing order, that names an event type owns it. Example: with
			// listeners for A and B, where G1 lists A and G2 lists A and B, the result is A to G1
			// and B to G2. Once every relevant type has been found, the method returns before the
			// default lookup.
			for ( ServiceGroup serviceGroup : serviceGroups.listServiceGroups() )
			{
				for ( QName eventType : serviceGroup.listEventTypes() )
				{
					if ( copyOfRelevantEventTypes.contains( eventType ) )
					{
						result.put( eventType, serviceGroup );
						copyOfRelevantEventTypes.remove( eventType );
						if ( copyOfRelevantEventTypes.isEmpty() ) return result;
					}
				}
			}

			// event types not assigned to any group belong to the default service group
			ServiceGroup defaultServiceGroup = serviceGroups.getServiceGroup( PersistedConfiguration.DEFAULT_SERVICE_GROUP_NAME );
			// Example: a listener for C, where no group lists C, maps C to whatever
			// getServiceGroup returns for "Default".
			for ( QName eventType : copyOfRelevantEventTypes )
			{
				result.put( eventType, defaultServiceGroup );
			}
		}

		return result;
	}

	private static boolean isServiceChanged( ServiceGroup previousServiceGroup, ServiceGroup newServiceGroup )
	{
		checkArguments( newServiceGroup );

		List<ServiceEntry> previousServices = null;
		if ( previousServiceGroup != null ) previousServices = previousServiceGroup.listServices();
		List<ServiceEntry> newServices = newServiceGroup.listServices();

		// Short-circuit order matters: isNewConfiguration comes first, because the later checks
		// read previousServices directly. Entries are compared with ServiceEntry.equals, and order
		// is ignored. [a,b] against [a,c] is a change, because c is added, while [a,a,b] against
		// [a,b,b] has equal sizes and mutual containment, so no change is reported.
		if ( isNewConfiguration( previousServices, newServices ) || isNumberOfServicesChanged( previousServices, newServices ) || isAtLeastOneNewServiceAdded( previousServices, newServices )
				|| isAtLeastOneServiceRemoved( previousServices, newServices ) )
		{
			return true;
		}
		else
		{
			if ( log.isDebugEnabled() )
			{
				log.debug( "isServiceChanged: no change found between " + previousServiceGroup );
				log.debug( "                                      and " + newServiceGroup );
			}
			return false;
		}
	}

	private static void checkArguments( ServiceGroup newServiceGroup )
	{
		if ( newServiceGroup == null ) throw new IllegalArgumentException( Messages.getMessage( "EDAERCPE0035" ) );
	}

	private static boolean isAtLeastOneServiceRemoved( List<ServiceEntry> previousServices, List<ServiceEntry> newServices )
	{
		for ( ServiceEntry previousServiceEntry : previousServices )
		{
			if ( !newServices.contains( previousServiceEntry ) )
			{
				if ( log.isDebugEnabled() ) log.debug( "At least one service removed/changed: " + previousServiceEntry.getServiceName() );
				return true;
			}
		}
		return false;
	}

	private static boolean isAtLeastOneNewServiceAdded( List<ServiceEntry> previousServices, List<ServiceEntry> newServices )
	{
		for ( ServiceEntry newServiceEntry : newServices )
		{
			if ( !previousServices.contains( newServiceEntry ) )
			{
				if ( log.isDebugEnabled() ) log.debug( "At least one service added/changed: " + newServiceEntry.getServiceName() );
				return true;
			}
		}
		return false;
	}

	private static boolean isNewConfiguration( List<ServiceEntry> previousServices, List<ServiceEntry> newServices )
	{
		if ( previousServices == null && newServices != null )
		{
			if ( log.isDebugEnabled() )
			{
				log.debug( "New configuration: " );
				log.debug( "Services before: (null)" );
				log.debug( "Services after:  " + newServices );
			}
			return true;
		}
		return false;
	}

	private static boolean isNumberOfServicesChanged( List<ServiceEntry> previousServices, List<ServiceEntry> newServices )
	{
		if ( previousServices.size() != newServices.size() )
		{
			if ( log.isDebugEnabled() )
			{
				log.debug( "Number of services changed: " );
				log.debug( "Services before: " + previousServices );
				log.debug( "Services after:  " + newServices );
			}
			return true;
		}
		return false;
	}

	private void callListener( QName qname, ServiceGroup previousServiceGroup, ServiceGroup newServiceGroup )
	{
		if ( log.isDebugEnabled() ) log.debug( ">>> callListener" );

		EventTypeChangeListener listener = eventTypeChangeListeners.get( qname );

		if ( listener != null )
		{
			log.debug( "calling onEventTypeChanged" );
			// A failing listener is logged, and the listeners of the other event types are still
			// called.
			try
			{
				// The entry passes both the previous and the new owning group, so the listener can
				// see what moved.
				listener.onEventTypeChanged( new ChangedEventTypeEntryImpl( qname, previousServiceGroup, newServiceGroup ) );
			}
			catch ( RuntimeException e )
			{
				log.error( Messages.getMessage( "EDAERCPE0011", e.getMessage() ), e );
			}
		}
		else
		{
			if ( log.isDebugEnabled() ) log.debug( "Invalid listener (null)" );
		}
	}

	public void addListener( QName qname, EventTypeChangeListener eventTypeChangeListener )
	{
		synchronized ( eventTypeChangeListeners )
		{
			eventTypeChangeListeners.put( qname, eventTypeChangeListener );
		}
	}

	public void removeListener( QName qname )
	{
		synchronized ( eventTypeChangeListeners )
		{
			eventTypeChangeListeners.remove( qname );
		}
	}

	/**
	 * Matches by identity, not equals, and removes the listener under every event type it was
	 * registered for. ConcurrentHashMap allows removal while its entry set is being iterated.
	 */
	public void removeListener( EventTypeChangeListener eventTypeChangeListener )
	{
		if ( log.isDebugEnabled() && eventTypeChangeListeners.isEmpty() )
			log.debug( ">>> No event type change listener available to be removed!" );
		synchronized ( eventTypeChangeListeners )
		{
			for ( Map.Entry<QName, EventTypeChangeListener> entry : eventTypeChangeListeners.entrySet() )
			{
				if ( entry.getValue() == eventTypeChangeListener )
				{
					eventTypeChangeListeners.remove( entry.getKey() );
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so callers' changes directly affect which event types are
	 * compared and who is notified.
	 */
	public AbstractMap<QName, EventTypeChangeListener> getListeners()
	{
		return eventTypeChangeListeners;
	}

}
