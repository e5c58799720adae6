/*
 * Action whose only effect is calling restoreNextProcess on the shared ProcessNavigationService
 * instance; the navigation state lives in that service, and the action keeps none of its own.
 */
package com.elnoza.gui.actions;

import com.elnoza.gui.ProcessNavigationService;
import com.rapidminer.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

/**
 * the action to navigate to the next/newer process
 */
public class NavigateNextProcessAction extends ResourceAction {

	private static final long serialVersionUID = -6393968843333727115L;

	public NavigateNextProcessAction() {
		super(false, "toolkit.navigate_next_process");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ProcessNavigationService.service.restoreNextProcess();
	}
}
