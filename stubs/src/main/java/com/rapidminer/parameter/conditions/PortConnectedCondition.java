// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.PortProvider;

/**
 * Holds when the provided port's connection state is the given one.
 */
public class PortConnectedCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final transient PortProvider portProvider;
	private final boolean connected;

	public PortConnectedCondition(ParameterHandler handler, PortProvider portProvider, boolean becomeMandatory, boolean connected) {
		super(handler, becomeMandatory);
		this.portProvider = portProvider;
		this.connected = connected;
	}

	@Override
	public boolean isConditionFullfilled() {
		return portProvider.getPort().isConnected() == connected;
	}
}
