/*
 * Connection editor for remote file connections that enables only the port field matching the
 * chosen connection type. Before handing the group layout to the superclass, getComponentForGroup
 * looks up the type parameter and the three port parameters. An empty type is set to the FTP
 * entry. Each port's enabled state is then bound to the type value, or to the type being injected.
 * When editable, the type parameter is shown as an injectable combo box of the configurator's
 * connection types.
 */
package com.elnoza.gui.connections;

import com.elnoza.gui.connection.CompatibleConnectionGUI;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator;
import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.gui.model.ConnectionModel;
import com.rapidminer.connection.gui.model.ConnectionParameterGroupModel;
import com.rapidminer.connection.gui.model.ConnectionParameterModel;
import com.rapidminer.repository.RepositoryLocation;

import java.awt.Window;

import javafx.beans.binding.Bindings;

import javax.swing.JComponent;

public class RemoteFileConnectionGUI extends CompatibleConnectionGUI {

	public RemoteFileConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location,
			final boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(final ConnectionParameterGroupModel groupModel, final ConnectionModel connectionModel) {
		// Looking up connection_type also fills a null or blank value with the FTP type, so the
		// bindings below start from a real choice.
		ConnectionParameterModel optionParameter = getOrCreateParameter(groupModel, "connection_type");
		ConnectionParameterModel ftpPortParameter = getOrCreateParameter(groupModel, "port_ftp");
		ConnectionParameterModel ftpsPortParameter = getOrCreateParameter(groupModel, "port_ftps");
		ConnectionParameterModel sftpPortParameter = getOrCreateParameter(groupModel, "port_sftp");
		// Example: with the FTPS entry selected only port_ftps is enabled; once connection_type is
		// injected, all three ports are enabled, and the injection check is re-evaluated whenever
		// its injector name changes.
		ftpPortParameter.enabledProperty().bind(optionParameter.valueProperty().isEqualTo(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTP_INDEX])
				.or(Bindings.createBooleanBinding(() -> optionParameter.isInjected(), optionParameter.injectorNameProperty())));
		ftpsPortParameter.enabledProperty().bind(optionParameter.valueProperty().isEqualTo(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTPS_INDEX])
				.or(Bindings.createBooleanBinding(() -> optionParameter.isInjected(), optionParameter.injectorNameProperty())));
		sftpPortParameter.enabledProperty().bind(optionParameter.valueProperty().isEqualTo(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_SFTP_INDEX])
				.or(Bindings.createBooleanBinding(() -> optionParameter.isInjected(), optionParameter.injectorNameProperty())));

		// The superclass builds the actual component from the same parameter models whose enabled
		// properties were just bound.
		return super.getComponentForGroup(groupModel, connectionModel);
	}

	private ConnectionParameterModel getOrCreateParameter(ConnectionParameterGroupModel group, String paramName) {
		ConnectionParameterModel parameter = group.getParameter(paramName);
		if (parameter != null) {
			// Only connection_type gets a default, and only when its value is null or blank.
			if (paramName.equals("connection_type")) {
				if (parameter.getValue() == null || parameter.getValue().trim().isEmpty()) {
					parameter.setValue(RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTP_INDEX]);
				}
			}
			return parameter;
		}
		return group.getParameter(paramName);
	}

	@Override
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		switch (parameter.getName()) {

			case "connection_type":
				// An editable connection_type gets an injectable combo box over connection_types,
				// preselecting the current value or FTP when it is null; a read-only one uses the
				// superclass's component.
				return parameter.isEditable()
						? getInjectableCombobox(parameter, RemoteFileConnectionConfigurator.connection_types,
								parameter.getValue() != null ? parameter.getValue() : RemoteFileConnectionConfigurator.connection_types[RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTP_INDEX])
						: super.getParameterInputComponent(type, parameter);

			// Every other parameter, ports included, uses the superclass's input component.
			default:
				return super.getParameterInputComponent(type, parameter);
		}
	}


}
