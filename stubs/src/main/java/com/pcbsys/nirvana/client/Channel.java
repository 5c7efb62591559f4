/*
 * Stand-in for a channel of a messaging realm server, which cannot be had here.
 */
package com.pcbsys.nirvana.client;

/**
 * A channel of the realm.
 */
public class Channel {

	private final String name;

	public Channel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
