/*
 * Contract for objects that hand out a single output port.
 */
package com.elnoza.process.ports;

import com.rapidminer.operator.ports.OutputPort;

public interface OutputPortProvider {

	public OutputPort getOutputPort();

}
