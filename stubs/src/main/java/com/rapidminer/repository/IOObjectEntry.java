// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.tools.ProgressListener;

/**
 * An entry holding an IO object and its metadata.
 */
public interface IOObjectEntry extends DataEntry {

	IOObject retrieveData(ProgressListener l) throws RepositoryException;

	MetaData retrieveMetaData() throws RepositoryException;

	/** The class of the stored object, or null when it cannot be told. */
	Class<? extends IOObject> getObjectClass();

	void storeData(IOObject data, Operator callingOperator, ProgressListener l) throws RepositoryException;
}
