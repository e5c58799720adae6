package com.elnoza.operator.process;

import com.rapidminer.Process;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.tools.SwingTools;
import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.tools.container.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the process linked by an {@link ExecuteProcessOperator}, the listener, in the main window
 * with the inputs and macros of the operator's last call: the inputs are stored as specifications
 * (see {@link CreateProcessSpecificationsWizard}) and become the inputs of the process's context,
 * the macros its context macros, so a run there repeats the call.
 */
public class DebugProcessWizard extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = -6340946541009958208L;

	@Override
	public String getI18NKey() {
		return "toolkit.debug_process";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		ExecuteProcessOperator operator = (ExecuteProcessOperator) listener;
		try {
			List<String> inputs = CreateProcessSpecificationsWizard.storeSpecifications(operator);
			List<Pair<String, String>> macros = new ArrayList<>();
			HashMap<String, String> debugMacros = operator.getDebugMacros();
			if (debugMacros != null) {
				debugMacros.forEach((name, value) -> macros.add(new Pair<>(name, value)));
			}
			MainFrame mainFrame = RapidMinerGUI.getMainFrame();
			if (mainFrame.close(true)) {
				Process process = new RepositoryProcessLocation(operator.getParameterAsRepositoryLocation(ExecuteProcessOperator.PARAMETER_PROCESS_LOCATION))
						.load(null);
				process.getContext().setInputRepositoryLocations(inputs);
				process.getContext().setMacros(macros);
				mainFrame.setOpenedProcess(process);
			}
		} catch (Exception e) {
			SwingTools.showSimpleErrorMessage("toolkit.linked_process", e, e.getMessage());
		}
	}
}
