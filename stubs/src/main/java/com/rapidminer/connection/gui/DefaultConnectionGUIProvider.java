// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.gui;

import java.awt.Window;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.repository.RepositoryLocation;

/**
 * Makes the dialog that edits a connection of a type.
 */
public abstract class DefaultConnectionGUIProvider {

	/** The dialog editing the connection stored at the location (null for none). */
	public abstract AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable);
}
