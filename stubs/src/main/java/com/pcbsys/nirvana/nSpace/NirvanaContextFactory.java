/*
 * Stand-in for the JNDI provider of a messaging realm server, which cannot be had here. Bindings
 * are kept by Realm in the realm folder.
 */
package com.pcbsys.nirvana.nSpace;

import com.pcbsys.nirvana.client.Realm;
import com.pcbsys.nirvana.nJMS.TopicImpl;
import java.io.IOException;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.spi.InitialContextFactory;

/**
 * Creates the JNDI context of the realm named by {@link Context#PROVIDER_URL}.
 */
public class NirvanaContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		String realmUrl = (String) environment.get(Context.PROVIDER_URL);
		try {
			return new RealmContext(Realm.connect(realmUrl));
		} catch (IOException e) {
			ServiceUnavailableException failure = new ServiceUnavailableException(e.getMessage());
			failure.setRootCause(e);
			throw failure;
		}
	}

	/**
	 * Binds and looks up topics by name.
	 */
	private static class RealmContext extends InitialContext {

		private final Realm realm;

		RealmContext(Realm realm) throws NamingException {
			super(true);
			this.realm = realm;
		}

		@Override
		public void rebind(String name, Object topic) throws NamingException {
			try {
				realm.bind(name, ((TopicImpl) topic).getTopicName());
			} catch (IOException e) {
				throw wrap(e);
			}
		}

		@Override
		public Object lookup(String name) throws NamingException {
			try {
				String topicName = realm.getBindings().getProperty(name);
				if (topicName == null) {
					throw new NameNotFoundException(name);
				}
				return new TopicImpl(topicName);
			} catch (IOException e) {
				throw wrap(e);
			}
		}

		@Override
		public void close() {
		}

		private static NamingException wrap(IOException e) {
			NamingException failure = new NamingException(e.getMessage());
			failure.setRootCause(e);
			return failure;
		}
	}
}
