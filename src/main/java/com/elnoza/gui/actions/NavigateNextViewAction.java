/*
 * Action whose only effect is calling restoreNext on the shared ProcessNavigationService instance;
 * the navigation state lives in that service, and the action keeps none.
 */
package com.elnoza.gui.actions;

import com.elnoza.gui.ProcessNavigationService;
import com.rapidminer.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

/**
 * the action to navigate to the next/newer view
 */
public class NavigateNextViewAction extends ResourceAction {

	private static final long serialVersionUID = -6393968843333727115L;

	public NavigateNextViewAction() {
		super(false, "toolkit.navigate_next");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ProcessNavigationService.service.restoreNext();
	}
}
