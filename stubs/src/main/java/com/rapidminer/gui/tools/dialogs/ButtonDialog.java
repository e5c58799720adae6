// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.rapidminer.tools.I18N;

/**
 * A dialog with a main component above a row of buttons. Its title is the GUI text
 * gui.dialog.KEY.title with the arguments, or else the key.
 */
public class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public ButtonDialog(Window owner, String key, ModalityType type, Object... arguments) {
		super(owner, title(key, arguments), type);
	}

	private static String title(String key, Object... arguments) {
		String title = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.dialog." + key + ".title", arguments);
		return title != null ? title : key;
	}

	protected JButton makeOkButton() {
		JButton button = new JButton("OK");
		button.addActionListener(e -> ok());
		return button;
	}

	protected JButton makeCancelButton() {
		JButton button = new JButton("Cancel");
		button.addActionListener(e -> cancel());
		return button;
	}

	/** Lays out the main component above the buttons. */
	protected void layoutDefault(JComponent mainComponent, AbstractButton... buttons) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (AbstractButton button : buttons) {
			buttonPanel.add(button);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainComponent, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	protected void ok() {
		dispose();
	}

	protected void cancel() {
		dispose();
	}
}
