// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rapidminer.repository.RepositoryAccessor;

/**
 * The configurators of each type and the configurables made with them, by type and name.
 */
public class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<String, AbstractConfigurator<?>> configurators = new ConcurrentHashMap<>();
	private final Map<String, Configurable> configurables = new ConcurrentHashMap<>();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public void register(AbstractConfigurator<?> configurator) {
		configurators.put(configurator.getTypeId(), configurator);
	}

	/** Makes a configurable of the registered type and keeps it under its name. */
	public Configurable addConfigurable(String typeId, String name, Map<String, String> parameters) throws ConfigurationException {
		AbstractConfigurator<?> configurator = configurators.get(typeId);
		if (configurator == null) {
			throw new ConfigurationException("Unknown configuration type " + typeId);
		}
		Configurable configurable = configurator.create(name, parameters);
		configurables.put(typeId + "/" + name, configurable);
		return configurable;
	}

	/** The configurable of the type and name; every accessor may see every configurable. */
	public Configurable lookup(String typeId, String name, RepositoryAccessor accessor) throws ConfigurationException {
		Configurable configurable = configurables.get(typeId + "/" + name);
		if (configurable == null) {
			throw new ConfigurationException("No configuration " + name + " of type " + typeId);
		}
		return configurable;
	}
}
