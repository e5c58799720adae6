// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection;

import com.rapidminer.operator.ResultObjectAdapter;

/**
 * A connection as an object that ports carry.
 */
public class ConnectionInformationContainerIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final ConnectionInformation connectionInformation;

	public ConnectionInformationContainerIOObject(ConnectionInformation connectionInformation) {
		this.connectionInformation = connectionInformation;
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	@Override
	public String toString() {
		return "Connection " + connectionInformation.getConfiguration().getName() + " (" + connectionInformation.getConfiguration().getType() + ")";
	}
}
