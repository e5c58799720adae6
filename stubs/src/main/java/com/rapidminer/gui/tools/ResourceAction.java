// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.tools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.rapidminer.tools.I18N;

/**
 * A Swing action named by an i18n key: its label is the GUI text gui.action.KEY.label, or else the
 * key. The stand-in draws no icons.
 */
public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ResourceAction(String i18nKey, Object... args) {
		this(false, i18nKey, args);
	}

	public ResourceAction(boolean smallIcon, String i18nKey, Object... args) {
		super(label(i18nKey, args));
	}

	private static String label(String i18nKey, Object... args) {
		String label = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action." + i18nKey + ".label", args);
		return label != null ? label : i18nKey;
	}

	/** Does the action's work in {@link #loggedActionPerformed(ActionEvent)}. */
	@Override
	public void actionPerformed(ActionEvent e) {
		loggedActionPerformed(e);
	}

	/** The action's work, for actions that do not override {@link #actionPerformed(ActionEvent)}. */
	public void loggedActionPerformed(ActionEvent e) {
	}
}
