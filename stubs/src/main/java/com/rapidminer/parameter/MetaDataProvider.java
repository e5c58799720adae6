// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import com.rapidminer.operator.ports.MetaDataChangeListener;
import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * Gives the metadata a parameter offers its choices from, and tells of its changes.
 */
public interface MetaDataProvider {

	MetaData getMetaData();

	void addMetaDataChangeListener(MetaDataChangeListener listener);

	void removeMetaDataChangeListener(MetaDataChangeListener listener);
}
