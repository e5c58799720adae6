// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import com.rapidminer.operator.ports.InputPort;

/**
 * The name of an attribute of the example set at an input port.
 */
public class ParameterTypeAttribute extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inputPort;

	public ParameterTypeAttribute(String key, String description, InputPort inputPort) {
		this(key, description, inputPort, false);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional) {
		super(key, description, optional);
		this.inputPort = inputPort;
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional, boolean expert) {
		this(key, description, inputPort, optional);
		setExpert(expert);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional, int... valueTypes) {
		this(key, description, inputPort, optional);
	}

	/** An attribute of one of the value types. */
	public ParameterTypeAttribute(String key, String description, InputPort inputPort, int... valueTypes) {
		this(key, description, inputPort, false);
	}

	/** An attribute of the metadata the provider gives, of one of the value types. */
	public ParameterTypeAttribute(String key, String description, MetaDataProvider metaDataProvider, boolean optional, int... valueTypes) {
		this(key, description, (InputPort) null, optional);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional, boolean expert, int... valueTypes) {
		this(key, description, inputPort, optional, expert);
	}

	public InputPort getInputPort() {
		return inputPort;
	}
}
