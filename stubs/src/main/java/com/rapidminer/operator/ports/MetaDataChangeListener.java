// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * Told when the metadata at a port changes.
 */
public interface MetaDataChangeListener {

	void informMetaDataChanged(MetaData newMetadata);
}
