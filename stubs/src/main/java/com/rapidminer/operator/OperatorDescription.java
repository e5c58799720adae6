// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import com.rapidminer.tools.plugin.Plugin;

/**
 * The registered key, class and name of an operator.
 */
public class OperatorDescription {

	private final String key;
	private final Class<? extends Operator> operatorClass;
	private final String name;
	private String iconName;

	public OperatorDescription(String key, Class<? extends Operator> operatorClass, String name) {
		this.key = key;
		this.operatorClass = operatorClass;
		this.name = name;
	}

	/** A description outside the registry, of an operator that another one uses internally. */
	public OperatorDescription(String groupKey, String key, Class<? extends Operator> operatorClass, ClassLoader classLoader, String iconName,
			Plugin provider) {
		this(key, operatorClass, key);
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}

	public String getKey() {
		return key;
	}

	public Class<? extends Operator> getOperatorClass() {
		return operatorClass;
	}

	public String getName() {
		return name;
	}

	/** The plug-in whose namespace prefixes the key, or null for the host's own operators. */
	public Plugin getProvider() {
		int colon = key.indexOf(':');
		return colon < 0 ? null : Plugin.getPluginByExtensionId("rmx_" + key.substring(0, colon));
	}

	/** A new operator of this description, with its parameters and the ports they make (connection ports). */
	public Operator createOperatorInstance() throws OperatorCreationException {
		try {
			Operator operator = operatorClass.getConstructor(OperatorDescription.class).newInstance(this);
			operator.getParameters();
			return operator;
		} catch (ReflectiveOperationException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new OperatorCreationException("Cannot create operator " + key + ": " + cause, cause);
		}
	}
}
