// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.Collection;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.MetaDataError;

/**
 * A named end point of a connection between operators, holding the data and metadata that passed.
 */
public interface Port {

	int CLEAR_META_DATA_ERRORS = 1;
	int CLEAR_METADATA = 2;
	int CLEAR_DATA = 4;
	int CLEAR_SIMPLE_ERRORS = 8;
	int CLEAR_REAL_METADATA = 16;
	int CLEAR_ALL = 31;

	String getName();

	Ports<? extends Port> getPorts();

	boolean isConnected();

	boolean isLocked();

	void lock();

	void unlock();

	IOObject getRawData();

	<T extends IOObject> T getData(Class<T> desiredClass) throws UserError;

	<T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError;

	MetaData getMetaData();

	void clear(int clearFlags);

	void addError(MetaDataError error);

	Collection<MetaDataError> getErrors();

	boolean simulatesStack();
}
