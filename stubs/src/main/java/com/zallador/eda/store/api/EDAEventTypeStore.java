/*
 * Stand-in for the event type store of the event platform, which is not available here.
 */
package com.zallador.eda.store.api;

import java.util.Collection;

/**
 * Read access to the event types known to the platform.
 */
public interface EDAEventTypeStore {

	/**
	 * @param namespaceFilter only event types of this namespace, or all when null
	 * @return the event types in the store
	 * @throws EDAEventTypeStoreException when the store cannot be read
	 */
	Collection<EDAEventTypeID> listEventTypeIDs(String namespaceFilter) throws EDAEventTypeStoreException;
}
