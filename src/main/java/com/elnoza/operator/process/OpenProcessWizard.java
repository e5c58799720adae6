/*
 * Reads the process location parameter of the listener, which must be an ExecuteProcessOperator,
 * and hands its absolute location to the navigation service to open. A UserError while reading the
 * parameter is shown as a message.
 */
package com.elnoza.operator.process;

import com.elnoza.gui.ProcessNavigationService;
import com.rapidminer.gui.tools.SwingTools;
import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.repository.RepositoryLocation;

/**
 * Opens the process linked by an {@link ExecuteProcessOperator}, the listener, in the main window.
 */
public class OpenProcessWizard extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = -3153337391307442093L;

	@Override
	public String getI18NKey() {
		return "toolkit.open_process";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		// Any other listener type makes this cast throw ClassCastException, which the catch below
		// does not handle.
		ExecuteProcessOperator operator = (ExecuteProcessOperator) listener;
		try {
			RepositoryLocation location = operator.getParameterAsRepositoryLocation(ExecuteProcessOperator.PARAMETER_PROCESS_LOCATION);
			// An unset location opens nothing and shows no message.
			if (location != null) {
				ProcessNavigationService.open(location.getAbsoluteLocation());
			}
		} catch (UserError e) {
			SwingTools.showSimpleErrorMessage("toolkit.linked_process", e, e.getMessage());
		}
	}
}
