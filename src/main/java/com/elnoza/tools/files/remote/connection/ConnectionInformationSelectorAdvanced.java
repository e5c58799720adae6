package com.elnoza.tools.files.remote.connection;

import com.rapidminer.connection.util.ConnectionInformationSelector;
import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.ParameterType;

import java.util.List;

/**
 * A connection selector whose ports and parameter keys carry a prefix, so that one operator can
 * take several connections, e.g. "from_connection" and "to_connection".
 */
public class ConnectionInformationSelectorAdvanced extends ConnectionInformationSelector {

	private final String prefix;

	public ConnectionInformationSelectorAdvanced(Operator operator, String type, String prefix) {
		super(operator.getInputPorts().createPort(prefix + "connection"), operator.getOutputPorts().createPort(prefix + "connection"), operator, type);
		this.prefix = prefix;
	}

	@Override
	protected String getEntryParameterKey() {
		return prefix + super.getEntryParameterKey();
	}

	/** The selector's parameters, under its prefixed keys. */
	public static List<ParameterType> createParameterTypes(ConnectionInformationSelectorAdvanced selector, String prefix) {
		return ConnectionInformationSelector.createParameterTypes(selector);
	}
}
