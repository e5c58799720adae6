// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * The input ports of one owner.
 */
public interface InputPorts extends Ports<InputPort> {

	/** A port that expects data of the class. */
	InputPort createPort(String name, Class<? extends IOObject> desiredClass);

	/** A port that expects data matching the metadata. */
	InputPort createPort(String name, MetaData precondition);
}
