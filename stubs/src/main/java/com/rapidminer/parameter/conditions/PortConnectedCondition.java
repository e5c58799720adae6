// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.PortProvider;

/**
 * Holds when the port is connected, or, if asked so, when it is not.
 */
public class PortConnectedCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final transient PortProvider portProvider;
	private final boolean shouldBeConnected;

	public PortConnectedCondition(ParameterHandler handler, PortProvider portProvider, boolean becomeMandatory, boolean shouldBeConnected) {
		super(handler, becomeMandatory);
		this.portProvider = portProvider;
		this.shouldBeConnected = shouldBeConnected;
	}

	@Override
	public boolean isConditionFullfilled() {
		return portProvider.getPort().isConnected() == shouldBeConnected;
	}
}
