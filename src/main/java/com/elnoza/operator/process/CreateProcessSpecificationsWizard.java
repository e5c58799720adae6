package com.elnoza.operator.process;

import com.rapidminer.gui.tools.SwingTools;
import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the inputs of the last call of an {@link ExecuteProcessOperator}, the listener, as
 * specifications of the linked process NAME: input i goes to "NAME specifications/input i" beside
 * it.
 */
public class CreateProcessSpecificationsWizard extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 2810514997453904741L;

	@Override
	public String getI18NKey() {
		return "toolkit.create_process_specifications";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		try {
			storeSpecifications((ExecuteProcessOperator) listener);
		} catch (UserError | RepositoryException | MalformedRepositoryLocationException e) {
			SwingTools.showSimpleErrorMessage("toolkit.linked_process", e, e.getMessage());
		}
	}

	/**
	 * Stores the inputs as specifications and returns the location of each, empty for an input
	 * that held nothing. Without kept inputs (no call yet, or headless) this is a UserError.
	 */
	static List<String> storeSpecifications(ExecuteProcessOperator operator)
			throws UserError, RepositoryException, MalformedRepositoryLocationException {
		RepositoryLocation process = operator.getParameterAsRepositoryLocation(ExecuteProcessOperator.PARAMETER_PROCESS_LOCATION);
		IOContainer inputs = operator.getDebugInputs();
		if (process == null || inputs == null) {
			throw new UserError(operator, "toolkit.no_debug_inputs", operator.getName());
		}
		RepositoryLocation folder = new RepositoryLocation(process.parent(), process.getName() + " specifications");
		List<String> locations = new ArrayList<>();
		for (int i = 0; i < inputs.size(); i++) {
			RepositoryLocation location = new RepositoryLocation(folder, "input " + (i + 1));
			if (inputs.getElementAt(i) == null) {
				locations.add("");
			} else {
				RepositoryManager.getInstance(null).store(inputs.getElementAt(i), location, operator, null);
				locations.add(location.getAbsoluteLocation());
			}
		}
		return locations;
	}
}
