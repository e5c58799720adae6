// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.io;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * An operator that writes the object at its "input" port somewhere and passes it on at "through".
 */
public abstract class AbstractWriter<T extends IOObject> extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input");
	private final OutputPort outputPort = getOutputPorts().createPort("through");
	private final Class<T> savedClass;

	public AbstractWriter(OperatorDescription description, Class<T> savedClass) {
		super(description);
		this.savedClass = savedClass;
		getTransformer().addPassThroughRule(inputPort, outputPort);
	}

	/** Writes the object and returns what to pass on. */
	public abstract T write(T ioobject) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(write(inputPort.getData(savedClass)));
	}
}
