// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.io.Serializable;

import com.rapidminer.operator.Operator;

/**
 * One step in the history of an object: the operator and the port it left by.
 */
public class ProcessingStep implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String operatorName;
	private final String portName;

	public ProcessingStep(Operator operator, OutputPort port) {
		this.operatorName = operator.getName();
		this.portName = port == null ? null : port.getName();
	}

	@Override
	public String toString() {
		return operatorName + (portName == null ? "" : "." + portName);
	}
}
