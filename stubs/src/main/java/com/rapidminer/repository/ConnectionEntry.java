// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import com.rapidminer.connection.ConnectionInformation;

/**
 * An entry holding a connection.
 */
public interface ConnectionEntry extends IOObjectEntry {

	void storeConnectionInformation(ConnectionInformation connectionInformation) throws RepositoryException;

	/** The type of the stored connection, or null. */
	String getConnectionType();
}
