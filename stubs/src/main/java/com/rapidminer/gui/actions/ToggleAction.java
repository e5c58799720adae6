// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

import com.rapidminer.gui.tools.ResourceAction;

/**
 * An action that switches a state on and off each time it is performed.
 */
public abstract class ToggleAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private boolean selected;

	public ToggleAction(boolean smallIcon, String i18nKey, Object... args) {
		super(smallIcon, i18nKey, args);
		putValue(SELECTED_KEY, false);
	}

	public boolean isSelected() {
		return selected;
	}

	/** Switches the state, shows it on the menu items, then calls {@link #actionToggled(ActionEvent)}. */
	@Override
	public void loggedActionPerformed(ActionEvent e) {
		selected = !selected;
		putValue(SELECTED_KEY, selected);
		actionToggled(e);
	}

	/** Called after each switch; {@link #isSelected()} tells the new state. */
	public abstract void actionToggled(ActionEvent e);

	/** A check box menu item that shows and switches the state. */
	public JCheckBoxMenuItem createMenuItem() {
		return new JCheckBoxMenuItem(this);
	}
}
