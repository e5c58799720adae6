// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.config;

import java.util.List;
import java.util.Map;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.ParameterType;

/**
 * Describes one type of configurables: its id, its settings, and the class that holds them.
 */
public abstract class AbstractConfigurator<T extends Configurable> {

	public abstract Class<T> getConfigurableClass();

	public abstract String getTypeId();

	public abstract String getI18NBaseKey();

	/** The settings of the type; conditions among them look at the given handler's values. */
	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

	/** A new configurable of the type with the given name and settings. */
	public T create(String name, Map<String, String> parameters) throws ConfigurationException {
		try {
			T configurable = getConfigurableClass().getDeclaredConstructor().newInstance();
			configurable.setName(name);
			configurable.setParameters(parameters);
			return configurable;
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot create configurable " + name + " of type " + getTypeId() + ": " + e, e);
		}
	}
}
