// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.Map;

import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;

/**
 * A button that opens a configuration wizard; it holds no value.
 */
public class ParameterTypeConfiguration extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final Class<? extends AbstractConfigurationWizardCreator> wizardCreatorClass;
	private final transient Object[] constructorArguments;
	private final transient ConfigurationListener wizardListener;

	public ParameterTypeConfiguration(Class<? extends AbstractConfigurationWizardCreator> wizardCreatorClass,
			Map<String, String> parameters, ConfigurationListener wizardListener, Object... constructorArguments) {
		super("configure_operator", "Configure this operator by means of a wizard.", null);
		this.wizardCreatorClass = wizardCreatorClass;
		this.wizardListener = wizardListener;
		this.constructorArguments = constructorArguments;
		setOptional(true);
	}

	/** A button whose wizard is told the listener, e.g. the operator that offers it. */
	public ParameterTypeConfiguration(Class<? extends AbstractConfigurationWizardCreator> wizardCreatorClass, ConfigurationListener wizardListener) {
		this(wizardCreatorClass, null, wizardListener);
	}

	/** The listener to hand to the wizard, or null. */
	public ConfigurationListener getWizardListener() {
		return wizardListener;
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
