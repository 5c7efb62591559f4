package com.zallador.event.routing.service.um;

/**
 * Connection settings of a messaging realm: the realm URL and optional credentials.
 */
public class UMConfiguration {

	private final String realmUrl;
	private final String user;
	private final String password;

	/**
	 * @param name name of the configuration, may be null; not needed to connect
	 * @param realmUrl URL of the realm, such as nsp://localhost:9000
	 * @param user user name, or null to connect without credentials
	 * @param password password, or null
	 */
	public UMConfiguration(String name, String realmUrl, String user, String password) {
		this.realmUrl = realmUrl;
		this.user = user;
		this.password = password;
	}

	public String getRealmUrl() {
		return realmUrl;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
