/*
 * Input port extender whose row bounds follow a parameter condition. updatePorts sets both the
 * minimum and maximum row count to 1 when the condition's dependency is met and to 0 otherwise,
 * then defers to the inherited resize. No output groups are passed, so any row holds only an input
 * port.
 */
package com.elnoza.process.ports;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.conditions.ParameterCondition;

public class ConditionalInputPort extends OneToManyExtender {

	private ParameterCondition condition;

	public ConditionalInputPort(String name, InputPorts inputPorts, ParameterCondition condition) {
		this(name, inputPorts, condition, null);
	}

	public ConditionalInputPort(String name, InputPorts inputPorts, ParameterCondition condition, MetaData preconditionMetaData) {
		super(name, inputPorts, new OutputPorts[] {}, preconditionMetaData);
		this.condition = condition;
		// This is set before start triggers the first updatePorts, since the inherited default of
		// 1 would keep an extra empty row.
		numberOfFreePorts = 0;
	}

	@Override
	protected synchronized void updatePorts() {
		if (condition.dependencyMet()) {
			minNumberOfPorts = 1;
			maxNumberOfPorts = 1;
		} else {
			minNumberOfPorts = 0;
			maxNumberOfPorts = 0;
		}
		super.updatePorts();
	}

	public InputPort getInputPort() {
		// This is null when no row exists, for example before start.
		if (getPortRows().size() >= 1) {
			return getPortRows().get(0).getInputPort();
		} else {
			return null;
		}
	}
}
