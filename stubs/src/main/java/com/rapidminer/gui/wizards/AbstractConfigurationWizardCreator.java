// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.wizards;

import java.io.Serializable;

import com.rapidminer.parameter.ParameterType;

/**
 * Opens a wizard that configures a parameter.
 */
public abstract class AbstractConfigurationWizardCreator implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract String getI18NKey();

	public abstract void createConfigurationWizard(ParameterType type, ConfigurationListener listener);
}
