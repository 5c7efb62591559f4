/*
 * Stand-in for a session with a messaging realm server, which cannot be had here. It works on
 * the realm folder that Realm keeps.
 */
package com.pcbsys.nirvana.client;

import java.io.IOException;

/**
 * A session with a realm: opened by init, used to find and create channels.
 */
public class nSession {

	private final String realmUrl;
	private Realm realm;

	/**
	 * @param realmUrl the realm URL
	 * @param user user name, or null
	 * @param password password, or null
	 */
	public nSession(String realmUrl, String user, String password) {
		this.realmUrl = realmUrl;
	}

	/**
	 * Connects to the realm.
	 * @throws IOException when the realm cannot be reached
	 */
	public void init() throws IOException {
		realm = Realm.connect(realmUrl);
	}

	/**
	 * @return the channel, or null when the realm has none of that name
	 */
	public Channel findChannel(String name) throws IOException {
		return getRealm().getChannelNames().contains(name) ? new Channel(name) : null;
	}

	public Channel createChannel(String name) throws IOException {
		getRealm().addChannel(name);
		return new Channel(name);
	}

	public void close() {
		realm = null;
	}

	private Realm getRealm() throws IOException {
		if (realm == null) {
			throw new IOException("Session to " + realmUrl + " is not initialised");
		}
		return realm;
	}
}
