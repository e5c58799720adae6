// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rapidminer.connection.configuration.ConnectionConfiguration;
import com.rapidminer.repository.RepositoryLocation;

/**
 * Writes connections and their configurations as JSON, and reads them back.
 */
public class ConnectionInformationSerializer {

	/** The serializer for connections stored on this machine. */
	public static final ConnectionInformationSerializer LOCAL = new ConnectionInformationSerializer();

	private final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
			.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

	public void serialize(ConnectionInformation connection, OutputStream out) throws IOException {
		writeJson(out, connection.getConfiguration());
	}

	/** The connection stored at the location, read from the stream. */
	public ConnectionInformation loadConnection(InputStream in, RepositoryLocation location) throws IOException {
		return new ConnectionInformation(loadConfiguration(in));
	}

	public void writeJson(OutputStream out, ConnectionConfiguration configuration) throws IOException {
		mapper.writeValue(out, configuration);
		out.flush();
	}

	public ConnectionConfiguration loadConfiguration(InputStream in) throws IOException {
		return mapper.readValue(in, ConnectionConfiguration.class);
	}
}
