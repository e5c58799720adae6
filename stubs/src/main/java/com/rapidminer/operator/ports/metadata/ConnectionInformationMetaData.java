// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.connection.ConnectionInformationContainerIOObject;
import com.rapidminer.connection.configuration.ConnectionConfiguration;

/**
 * What is known of a connection before the process runs: its configuration.
 */
public class ConnectionInformationMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private final ConnectionConfiguration configuration;

	public ConnectionInformationMetaData(ConnectionConfiguration configuration) {
		super(ConnectionInformationContainerIOObject.class);
		this.configuration = configuration;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}

	public String getConnectionType() {
		return configuration == null ? null : configuration.getType();
	}
}
