// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.file;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.PortProvider;
import com.rapidminer.parameter.conditions.PortConnectedCondition;

/**
 * Lets an operator take its file either from a file input port or from a file parameter.
 */
public class FileInputPortHandler {

	/**
	 * A file parameter that applies while the provided port is not connected. The extensions only
	 * serve a file chooser, which the stand-in does not have.
	 */
	public static ParameterType makeFileParameterType(ParameterHandler handler, String key, String description, PortProvider portProvider,
			boolean optional, String... extensions) {
		ParameterType type = new ParameterTypeString(key, description, optional);
		type.registerDependencyCondition(new PortConnectedCondition(handler, portProvider, true, false));
		return type;
	}
}
