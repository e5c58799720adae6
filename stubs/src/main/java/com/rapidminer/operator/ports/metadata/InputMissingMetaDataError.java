// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.InputPort;

/**
 * A setup error at an input port that gets no metadata although it needs some.
 */
public class InputMissingMetaDataError extends SimpleMetaDataError {

	public InputMissingMetaDataError(InputPort inputPort, Class<? extends IOObject> desiredClass, Class<? extends IOObject> receivedClass) {
		super(Severity.ERROR, inputPort, "input_missing", inputPort.getName());
	}
}
