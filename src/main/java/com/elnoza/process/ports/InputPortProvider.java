/*
 * Contract for objects that hand out a single input port.
 */
package com.elnoza.process.ports;

import com.rapidminer.operator.ports.InputPort;

public interface InputPortProvider {

	public InputPort getInputPort();

}
