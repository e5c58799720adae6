// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.gui.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.adapter.ConnectionAdapterHandler;
import com.rapidminer.connection.configuration.ConnectionConfiguration;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypePassword;

/**
 * A connection as its dialog edits it: the settings its type's handler declares, in one group,
 * holding the stored values or else the defaults.
 */
public class ConnectionModel {

	private final String name;
	private final String type;
	private final boolean editable;
	private final List<ConnectionParameterGroupModel> groups = new ArrayList<>();

	public ConnectionModel(ConnectionInformation connection, boolean editable) {
		ConnectionConfiguration configuration = connection.getConfiguration();
		this.name = configuration.getName();
		this.type = configuration.getType();
		this.editable = editable;
		ConnectionParameterGroupModel basic = new ConnectionParameterGroupModel("basic");
		ConnectionAdapterHandler<?> handler = ConnectionAdapterHandler.getHandler(type);
		if (handler != null) {
			for (ParameterType parameter : handler.getParameterTypes(null)) {
				String value = configuration.getValues().getOrDefault(parameter.getKey(), parameter.getDefaultValueAsString());
				basic.getParameters().add(new ConnectionParameterModel(parameter.getKey(), value, editable, parameter instanceof ParameterTypePassword));
			}
		}
		groups.add(basic);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isEditable() {
		return editable;
	}

	public List<ConnectionParameterGroupModel> getParameterGroups() {
		return groups;
	}

	/** The connection with the values as edited; unset values are left out. */
	public ConnectionInformation toConnectionInformation() {
		Map<String, String> values = new LinkedHashMap<>();
		for (ConnectionParameterGroupModel group : groups) {
			for (ConnectionParameterModel parameter : group.getParameters()) {
				if (parameter.getValue() != null) {
					values.put(parameter.getName(), parameter.getValue());
				}
			}
		}
		return new ConnectionInformation(new ConnectionConfiguration(name, type, values));
	}
}
