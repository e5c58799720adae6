/*
 * Opens the remote file connection editor through the host's connection GUI registry for an FTP
 * connection on port 21. It checks that choosing a protocol enables only that protocol's port
 * field, then runs the dialog's connection test against an SFTP server on loopback. collect()
 * indexes the dialog's widgets so the test can address them by name or by button text.
 */
package com.elnoza.gui;

import com.elnoza.tools.files.remote.RemoteFileTestServers;
import com.rapidminer.RapidMiner;
import com.rapidminer.connection.gui.AbstractConnectionGUI;
import com.rapidminer.connection.gui.ConnectionGUIRegistry;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.sshd.server.SshServer;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/**
 * The remote file connection's dialog, as the host opens it for the connection type, testing a
 * real SFTP server on loopback. Needs a display (e.g. xvfb-run).
 */
public class RemoteFileConnectionGUITest {

	/** The named components of the container and its children by name, buttons by text. */
	private static void collect(Container container, Map<String, Component> components) {
		// Walks all children depth-first. putIfAbsent keeps the first component found for each
		// key, and components without a name share the null key.
		for (Component component : container.getComponents()) {
			String name = component instanceof AbstractButton ? ((AbstractButton) component).getText() : component.getName();
			components.putIfAbsent(name, component);
			if (component instanceof Container) {
				collect((Container) component, components);
			}
		}
	}

	@Test
	public void theDialogEnablesThePortOfTheChosenProtocolAndTestsTheConnection() throws Exception {
		Assume.assumeFalse("needs a display, e.g. xvfb-run", GraphicsEnvironment.isHeadless());
		RapidMiner.init();
		// Reads the server's real port back with getPort and types it into the SFTP port field.
		SshServer sftp = RemoteFileTestServers.sftp(Files.createTempDirectory("sftp").toFile(), 0);
		Map<String, Component> fields = new HashMap<>();
		// All dialog work runs in one dispatch-thread task, the Test click included, and the
		// server is stopped only after it.
		SwingUtilities.invokeAndWait(() -> {
			AbstractConnectionGUI dialog = ConnectionGUIRegistry.INSTANCE.getGUIProvider("toolkit:RemoteFileConnection").edit(null,
					RemoteFileTestServers.connection("FTP", 21).getConnectionInformation(), null, true);
			collect(dialog.getContentPane(), fields);
			Assert.assertTrue(fields.get("port_ftp").isEnabled());
			Assert.assertFalse(fields.get("port_sftp").isEnabled());
			((JComboBox<?>) fields.get("connection_type")).setSelectedItem("SFTP");
			Assert.assertFalse(fields.get("port_ftp").isEnabled());
			Assert.assertTrue(fields.get("port_sftp").isEnabled());
			((JTextField) fields.get("port_sftp")).setText(String.valueOf(sftp.getPort()));
			((AbstractButton) fields.get("Test")).doClick();
		});
		sftp.stop();
		// The result label is read after that task has finished and the server has stopped.
		Assert.assertEquals("SUCCESS: Connection successful.", ((JLabel) fields.get("test result")).getText());
	}
}
