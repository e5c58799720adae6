// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * A port that delivers data to the input port it is connected to.
 */
public interface OutputPort extends Port {

	@Override
	Ports<OutputPort> getPorts();

	void deliver(IOObject object);

	void deliverMD(MetaData metaData);

	void connectTo(InputPort inputPort);

	void disconnect();

	InputPort getDestination();
}
