/*
 * Merges macro settings into an operator's macros list. The listener's existing entries are read
 * first into an insertion-ordered map, then the context macros of the loaded linked process are
 * added only under names not yet present, and the merged map is written back as the list
 * parameter. Errors from reading the parameter or loading the process are shown in a message
 * dialog instead of being thrown.
 */
package com.elnoza.operator.process;

import com.rapidminer.Process;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.tools.SwingTools;
import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.XMLException;
import com.rapidminer.tools.container.Pair;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Copies the context macros of the process linked by an {@link ExecuteProcessOperator}, the
 * listener, into its macros list. Macros the list already names keep their values.
 */
public class MacroCopyWizard extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 7447906413838306185L;

	@Override
	public String getI18NKey() {
		return "toolkit.copy_macros";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		ExecuteProcessOperator operator = (ExecuteProcessOperator) listener;
		try {
			RepositoryLocation location = operator.getParameterAsRepositoryLocation(ExecuteProcessOperator.PARAMETER_PROCESS_LOCATION);
			if (location == null) {
				// Without a linked process there is nothing to copy, so the list stays as it is
				// and no message appears.
				return;
			}
			Process process = new RepositoryProcessLocation(location).load(null);
			// The existing entries come first in their order, followed by the new macros in the
			// process's order; a name listed twice in the operator keeps its last value at the
			// place it first appeared.
			Map<String, String> macros = new LinkedHashMap<>();
			for (String[] pair : operator.getParameterList(ExecuteProcessOperator.PARAMETER_MACROS)) {
				macros.put(pair[0], pair[1]);
			}
			for (Pair<String, String> macro : process.getContext().getMacros()) {
				macros.putIfAbsent(macro.getFirst(), macro.getSecond());
			}
			List<String[]> list = new LinkedList<>();
			macros.forEach((name, value) -> list.add(new String[] { name, value }));
			// Replaces the whole parameter with the merged entries.
			operator.setListParameter(ExecuteProcessOperator.PARAMETER_MACROS, list);
		} catch (UserError | IOException | XMLException e) {
			SwingTools.showSimpleErrorMessage("toolkit.linked_process", e, e.getMessage());
		}
	}
}
