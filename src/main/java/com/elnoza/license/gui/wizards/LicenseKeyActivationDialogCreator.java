/*
 * Connects the activation dialog to the configuration wizard framework: each
 * createConfigurationWizard call builds a new dialog for the product given at construction, using
 * the "activate_license" key, and shows it. The type is passed on to the dialog, and the listener
 * is not used.
 */
package com.elnoza.license.gui.wizards;

import com.elnoza.license.ProductInformation;
import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.parameter.ParameterType;

public class LicenseKeyActivationDialogCreator extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 4169439759243174632L;
	private ProductInformation productInformation;
	
	

	public LicenseKeyActivationDialogCreator(ProductInformation productInformation) {
		this.productInformation = productInformation;
	}

	@Override
	public String getI18NKey() {
		return "activate_license";
	}

	@Override
	public void createConfigurationWizard(final ParameterType type, final ConfigurationListener listener) {
		LicenseKeyActivationDialog newWizard = new LicenseKeyActivationDialog(type, getI18NKey(), productInformation);
		newWizard.setVisible(true);
	}
}
