// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection;

import java.io.Serializable;

import com.rapidminer.connection.configuration.ConnectionConfiguration;

/**
 * A connection as it is stored in a repository: its configuration.
 */
public class ConnectionInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ConnectionConfiguration configuration;

	public ConnectionInformation(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}
}
