package com.zallador.event.routing.service.um.util;

import com.pcbsys.nirvana.client.Channel;
import com.pcbsys.nirvana.client.nSession;
import com.zallador.event.routing.service.um.UMConfiguration;
import java.io.IOException;

/**
 * Helpers to reach messaging realm channels.
 */
public final class UMEndpointUtils {

	private static final String JNDI_SEPARATOR = "::";

	private UMEndpointUtils() {
	}

	/**
	 * Turns a JNDI name such as Event::WebM::External::Foo into the channel name
	 * Event/WebM/External/Foo.
	 */
	public static String convertChannelUriToUmChannelName(String jndiName) {
		return jndiName.replace(JNDI_SEPARATOR, "/");
	}

	/**
	 * Opens and initialises a session on the configured realm, with user and password when
	 * given.
	 */
	public static nSession createSession(UMConfiguration configuration) throws IOException {
		nSession session = new nSession(configuration.getRealmUrl(), configuration.getUser(),
				configuration.getPassword());
		session.init();
		return session;
	}

	/**
	 * Finds the channel, creating it when the realm has none of that name; tries up to
	 * {@code attempts} times.
	 */
	public static Channel getUmChannel(nSession session, String channelName, int attempts) throws IOException {
		IOException failure = null;
		for (int attempt = 0; attempt < attempts; attempt++) {
			try {
				Channel channel = session.findChannel(channelName);
				return channel != null ? channel : session.createChannel(channelName);
			} catch (IOException e) {
				failure = e;
			}
		}
		throw failure != null ? failure : new IOException("No attempt made to get channel " + channelName);
	}
}
