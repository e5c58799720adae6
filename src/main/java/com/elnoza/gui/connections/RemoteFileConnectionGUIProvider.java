/*
 * Connection GUI provider that keeps the default provider's behaviour except for editing, where
 * each call builds a new RemoteFileConnectionGUI with the type-dependent port fields.
 */
package com.elnoza.gui.connections;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.gui.AbstractConnectionGUI;
import com.rapidminer.connection.gui.DefaultConnectionGUIProvider;
import com.rapidminer.repository.RepositoryLocation;

import java.awt.Window;

public class RemoteFileConnectionGUIProvider extends DefaultConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		return new RemoteFileConnectionGUI(parent, connection, location, editable);
	}

}
