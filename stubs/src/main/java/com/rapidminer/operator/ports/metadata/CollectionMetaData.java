// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.IOObjectCollection;

/**
 * Metadata of a collection: that of its elements.
 */
public class CollectionMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private final MetaData elementMetaData;

	public CollectionMetaData(MetaData elementMetaData) {
		super(IOObjectCollection.class);
		this.elementMetaData = elementMetaData;
	}

	public MetaData getElementMetaData() {
		return elementMetaData;
	}

	/** The metadata of the innermost elements. */
	public MetaData getElementMetaDataRecursive() {
		return elementMetaData instanceof CollectionMetaData ? ((CollectionMetaData) elementMetaData).getElementMetaDataRecursive()
				: elementMetaData;
	}

	/** A collection can stand where its elements are expected, as ports hand out its elements too. */
	@Override
	public boolean isCompatible(MetaData expected) {
		MetaData element = getElementMetaDataRecursive();
		return super.isCompatible(expected) || element != null && element.isCompatible(expected);
	}

	@Override
	public String getDescription() {
		return "Collection of " + (elementMetaData == null ? "?" : elementMetaData.getDescription());
	}
}
