// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import java.io.File;
import java.util.List;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeString;

/**
 * The host's Open File, in its plainest form: a local file as a file object.
 */
public class OpenFileOperator extends Operator {

	public static final String PARAMETER_FILENAME = "filename";

	private final OutputPort output = getOutputPorts().createPort("file");

	public OpenFileOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(output, FileObject.class);
	}

	@Override
	public void doWork() throws OperatorException {
		output.deliver(new SimpleFileObject(new File(getParameterAsString(PARAMETER_FILENAME))));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_FILENAME, "The local file to open."));
		return types;
	}
}
