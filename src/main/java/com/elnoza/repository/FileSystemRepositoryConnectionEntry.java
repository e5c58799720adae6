/*
 * Repository entry for stored connection information, reusing the IOObject entry's store and
 * retrieve logic by overriding its read and write hooks. Data is the connection wrapped in a
 * container IOObject and serialized with the local ConnectionInformationSerializer; metadata is
 * the connection configuration written as JSON. The connection type is read from the metadata once
 * and then kept.
 */
package com.elnoza.repository;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.ConnectionInformationContainerIOObject;
import com.rapidminer.connection.ConnectionInformationSerializer;
import com.rapidminer.connection.configuration.ConnectionConfiguration;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.ConnectionInformationMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.repository.ConnectionEntry;
import com.rapidminer.repository.RepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

public class FileSystemRepositoryConnectionEntry extends FileSystemRepositoryIOObjectEntry implements ConnectionEntry {

	protected String cachedConnectionType;

	public FileSystemRepositoryConnectionEntry(String name, Path child, FileSystemRepositoryFolder parent, FileSystemRepository repository) throws RepositoryException {
		super(name, child, parent, repository);
	}

	@Override
	public void storeConnectionInformation(ConnectionInformation connectionInformation) throws RepositoryException {
		if (connectionInformation == null)
			throw new RepositoryException("No connection provided for storing");
		// The wrapped connection goes to the inherited storeData with no calling operator or
		// progress listener.
		storeData(new ConnectionInformationContainerIOObject(connectionInformation), null, null);
	}

	@Override
	protected void writeDataToFile(IOObject data, OutputStream fos) throws IOException {
		if (data instanceof ConnectionInformationContainerIOObject) {
			ConnectionInformation connectionInformation = ((ConnectionInformationContainerIOObject) data).getConnectionInformation();
			ConnectionInformationSerializer.LOCAL.serialize(connectionInformation, fos);
		} else {
			// Any other IOObject type is rejected with an IOException instead of being written.
			throw new IOException("Mismatched IOObject, expected connection but was " + data.getClass());
		}
	}

	@Override
	protected void writeMetaDataToFile(MetaData md, ObjectOutputStream out) throws IOException {
		// Metadata of any other type writes nothing to the stream.
		if (md instanceof ConnectionInformationMetaData) {
			ConnectionConfiguration configuration = ((ConnectionInformationMetaData) md).getConfiguration();
			ConnectionInformationSerializer.LOCAL.writeJson(out, configuration);
		}
	}

	@Override
	protected MetaData readMetaDataObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reading expects the JSON configuration written above and wraps it as connection
		// metadata.
		return new ConnectionInformationMetaData(ConnectionInformationSerializer.LOCAL.loadConfiguration(in));
	}

	@Override
	protected IOObject readDataFromFile(InputStream fis) throws IOException {
		// The entry's location is passed to the loader together with the stream.
		return new ConnectionInformationContainerIOObject(ConnectionInformationSerializer.LOCAL.loadConnection(fis, getLocation()));
	}

	@Override
	public String getType() {
		return "connection";
	}

	@Override
	public String getConnectionType() {
		// Once read, the type is kept for the lifetime of this object and the metadata is not read
		// again.
		if (cachedConnectionType != null) {
			return cachedConnectionType;
		}
		try {
			// The cast expects connection metadata; a RepositoryException leaves the cache empty,
			// so the next call tries again.
			cachedConnectionType = ((ConnectionInformationMetaData) retrieveMetaData()).getConnectionType();
			return cachedConnectionType;
		} catch (RepositoryException e) {
			return null;
		}
	}

}
