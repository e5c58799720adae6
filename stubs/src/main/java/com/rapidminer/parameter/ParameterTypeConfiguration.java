// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.Map;

import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;

/**
 * A button that opens a configuration wizard; it holds no value.
 */
public class ParameterTypeConfiguration extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final Class<? extends AbstractConfigurationWizardCreator> wizardCreatorClass;
	private final transient Object[] constructorArguments;

	public ParameterTypeConfiguration(Class<? extends AbstractConfigurationWizardCreator> wizardCreatorClass,
			Map<String, String> parameters, Object wizardListener, Object... constructorArguments) {
		super("configure_operator", "Configure this operator by means of a wizard.", null);
		this.wizardCreatorClass = wizardCreatorClass;
		this.constructorArguments = constructorArguments;
		setOptional(true);
	}

	/** Creates the wizard creator with the constructor arguments. */
	public AbstractConfigurationWizardCreator getWizardCreator() {
		for (java.lang.reflect.Constructor<?> constructor : wizardCreatorClass.getConstructors()) {
			if (constructor.getParameterCount() == constructorArguments.length) {
				try {
					return (AbstractConfigurationWizardCreator) constructor.newInstance(constructorArguments);
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					// try the next constructor
				}
			}
		}
		throw new IllegalStateException("Cannot create " + wizardCreatorClass.getName());
	}
}
