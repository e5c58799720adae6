// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.gui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.adapter.ConnectionAdapter;
import com.rapidminer.connection.adapter.ConnectionAdapterHandler;
import com.rapidminer.connection.gui.model.ConnectionModel;
import com.rapidminer.connection.gui.model.ConnectionParameterGroupModel;
import com.rapidminer.repository.ConnectionEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.TestConfigurableAction;
import com.rapidminer.tools.config.actions.ActionResult;

/**
 * The dialog that edits a connection: a tab per group of settings, which subclasses lay out, a
 * Test button running the type's test on the values as edited, and a Save button storing them
 * back to the connection's repository entry.
 */
public abstract class AbstractConnectionGUI extends JDialog {

	private static final long serialVersionUID = 1L;

	private final transient ConnectionModel connectionModel;
	private final transient RepositoryLocation location;
	private final JLabel testResult = new JLabel(" ");

	public AbstractConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, "Connection " + connection.getConfiguration().getName(), ModalityType.MODELESS);
		this.connectionModel = new ConnectionModel(connection, editable);
		this.location = location;
		JTabbedPane groups = new JTabbedPane();
		for (ConnectionParameterGroupModel group : connectionModel.getParameterGroups()) {
			groups.addTab(group.getName(), getComponentForGroup(group, connectionModel));
		}
		testResult.setName("test result");
		JButton test = new JButton("Test");
		test.addActionListener(e -> test());
		JButton save = new JButton("Save");
		save.setEnabled(editable && location != null);
		save.addActionListener(e -> {
			try {
				save();
			} catch (RepositoryException ex) {
				testResult.setText(ex.getMessage());
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(testResult);
		buttons.add(test);
		buttons.add(save);
		getContentPane().add(groups, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/** The component that edits the settings of the group. */
	public abstract JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel);

	/** Runs the type's test on the values as edited and shows its result beside the buttons. */
	public ActionResult test() {
		ActionResult result;
		try {
			ConnectionAdapter adapter = ConnectionAdapterHandler.getHandler(connectionModel.getType()).getAdapter(connectionModel.toConnectionInformation(), null);
			TestConfigurableAction action = adapter.getTestAction();
			result = action == null ? simpleResult(ActionResult.Result.NONE, "This connection offers no test.") : action.doWork();
		} catch (ConfigurationException | RuntimeException e) {
			result = simpleResult(ActionResult.Result.FAILURE, e.getMessage());
		}
		testResult.setText(result.getResult() + ": " + result.getMessage());
		return result;
	}

	/** Stores the values as edited in the connection's repository entry. */
	public void save() throws RepositoryException {
		if (!(location.locateEntry() instanceof ConnectionEntry)) {
			throw new RepositoryException("No connection entry at " + location);
		}
		((ConnectionEntry) location.locateEntry()).storeConnectionInformation(connectionModel.toConnectionInformation());
	}

	private static ActionResult simpleResult(ActionResult.Result outcome, String message) {
		return new ActionResult() {

			@Override
			public Result getResult() {
				return outcome;
			}

			@Override
			public String getMessage() {
				return message;
			}
		};
	}
}
