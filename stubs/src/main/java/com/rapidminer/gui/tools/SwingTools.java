// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.tools;

import java.util.logging.Level;

import javax.swing.JOptionPane;

import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.tools.I18N;
import com.rapidminer.tools.LogService;

/**
 * Message dialogs whose texts are GUI texts: gui.dialog.confirm.KEY.message and
 * gui.dialog.error.KEY.message.
 */
public class SwingTools {

	/** Asks the question; returns the answer as a {@link JOptionPane} option. */
	public static int showConfirmDialog(String key, int mode, Object... arguments) {
		return JOptionPane.showConfirmDialog(RapidMinerGUI.getMainFrame(), I18N.getGUIMessage("gui.dialog.confirm." + key + ".message", arguments), "Confirm",
				mode);
	}

	/** Logs the error and shows its message. */
	public static void showSimpleErrorMessage(String key, Throwable e, Object... arguments) {
		String message = I18N.getGUIMessage("gui.dialog.error." + key + ".message", arguments);
		LogService.getRoot().log(Level.WARNING, message, e);
		JOptionPane.showMessageDialog(RapidMinerGUI.getMainFrame(), message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
