package com.elnoza.gui.connection;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.gui.AbstractConnectionGUI;
import com.rapidminer.connection.gui.model.ConnectionModel;
import com.rapidminer.connection.gui.model.ConnectionParameterGroupModel;
import com.rapidminer.connection.gui.model.ConnectionParameterModel;
import com.rapidminer.repository.RepositoryLocation;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A connection dialog that shows each setting of a group as a labelled input, enabled while its
 * model is, and offers a combo box for settings with fixed choices.
 */
public class CompatibleConnectionGUI extends AbstractConnectionGUI {

	private static final long serialVersionUID = 1L;

	public CompatibleConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, final boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(final ConnectionParameterGroupModel groupModel, final ConnectionModel connectionModel) {
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		for (ConnectionParameterModel parameter : groupModel.getParameters()) {
			JComponent input = getParameterInputComponent(connectionModel.getType(), parameter);
			input.setName(parameter.getName());
			input.setEnabled(parameter.enabledProperty().get());
			parameter.enabledProperty().addListener((observable, was, is) -> input.setEnabled(is));
			panel.add(new JLabel(parameter.getName()));
			panel.add(input);
		}
		return panel;
	}

	/** A text field that edits the value; a password field for secret values. */
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		JTextField field = parameter.isEncrypted() ? new JPasswordField(parameter.getValue()) : new JTextField(parameter.getValue());
		field.setEditable(parameter.isEditable());
		field.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				parameter.setValue(field.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				parameter.setValue(field.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				parameter.setValue(field.getText());
			}
		});
		return field;
	}

	/** A combo box of the values that sets the value; it starts at the given selection. */
	protected JComponent getInjectableCombobox(ConnectionParameterModel parameter, String[] values, String selected) {
		JComboBox<String> box = new JComboBox<>(values);
		box.setSelectedItem(selected);
		parameter.setValue(selected);
		box.addActionListener(e -> parameter.setValue((String) box.getSelectedItem()));
		return box;
	}
}
