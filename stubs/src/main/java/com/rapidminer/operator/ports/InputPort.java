// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.Collection;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.Precondition;

/**
 * A port that receives data from the output port it is connected to.
 */
public interface InputPort extends Port {

	@Override
	Ports<InputPort> getPorts();

	/** Takes data, as from a connected output port; tests hand data in this way. */
	void receive(IOObject object);

	void receiveMD(MetaData metaData);

	/** The data received, of whatever class, or null. */
	IOObject getAnyDataOrNull();

	OutputPort getSource();

	void addPrecondition(Precondition precondition);

	Collection<Precondition> getAllPreconditions();

	void checkPreconditions();

	<T extends MetaData> T getMetaData(Class<T> desiredClass) throws IncompatibleMDClassException;

	void registerMetaDataChangeListener(MetaDataChangeListener listener);

	void removeMetaDataChangeListener(MetaDataChangeListener listener);
}
