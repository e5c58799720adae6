// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.util;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.ConnectionInformationContainerIOObject;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.ConnectionInformationMetaData;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.repository.ConnectionEntry;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

/**
 * Takes an operator's connection of one type from its connection input port, or else from the
 * repository entry its parameter names, and passes it on to the connection output port.
 */
public class ConnectionInformationSelector {

	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	private final InputPort input;
	private final OutputPort output;
	private final Operator operator;
	private final String type;

	public ConnectionInformationSelector(InputPort input, OutputPort output, Operator operator, String type) {
		this.input = input;
		this.output = output;
		this.operator = operator;
		this.type = type;
	}

	public InputPort getInput() {
		return input;
	}

	/** The connection type, "namespace:id". */
	public String getConnectionType() {
		return type;
	}

	/** The key of the parameter naming the repository entry. */
	protected String getEntryParameterKey() {
		return PARAMETER_CONNECTION_ENTRY;
	}

	/** The connection passes from the input to the output port. */
	public void makeDefaultPortTransformation() {
		operator.getTransformer().addPassThroughRule(input, output);
	}

	public void passDataThrough() throws UserError {
		if (output != null && input != null) {
			output.deliver(input.getDataOrNull(IOObject.class));
		}
	}

	/** The connection at the input port, or else the one stored at the entry the parameter names. */
	public ConnectionInformation getConnection() throws UserError {
		ConnectionInformationContainerIOObject given = input == null ? null : input.getDataOrNull(ConnectionInformationContainerIOObject.class);
		if (given != null) {
			return given.getConnectionInformation();
		}
		RepositoryLocation location = operator.getParameterAsRepositoryLocation(getEntryParameterKey());
		if (location == null) {
			throw new UserError(operator, "connection.no_connection");
		}
		try {
			Entry entry = location.locateEntry();
			if (!(entry instanceof ConnectionEntry)) {
				throw new UserError(operator, "connection.no_connection_entry", location);
			}
			return ((ConnectionInformationContainerIOObject) ((ConnectionEntry) entry).retrieveData(null)).getConnectionInformation();
		} catch (RepositoryException e) {
			throw new UserError(operator, e, "repository_access_failed", location, e.getMessage());
		}
	}

	/** An error at the input port when the connection known there is of another type; else null. */
	public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
		if (input != null && input.getMetaData() instanceof ConnectionInformationMetaData) {
			String given = ((ConnectionInformationMetaData) input.getMetaData()).getConnectionType();
			if (given != null && !given.equals(type)) {
				return new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, input, "connection.mismatched_type", given, type);
			}
		}
		return null;
	}

	/** The parameter naming the repository entry of the connection. */
	public static List<ParameterType> createParameterTypes(ConnectionInformationSelector selector) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeRepositoryLocation(selector.getEntryParameterKey(), "The repository entry of the connection.", true));
		return types;
	}
}
