package com.elnoza.objects.indexed;

import com.rapidminer.operator.ports.metadata.MetaData;

public class IndexedIOObjectCollectionMetaData extends MetaData {

    private static final long serialVersionUID = 1168143165701449291L;

    /**
     * The meta data of the elements.
     */
    private MetaData elementMetaData;

    /**
     * This leaves elementMetaData null, and getDescription then returns just "Indexed Collection".
     */
    public IndexedIOObjectCollectionMetaData() {}

    /**
     * Creates meta data of a homogeneous indexed IOObject collection with the given element meta
     * data.
     */
    public IndexedIOObjectCollectionMetaData(MetaData elementMetaData) {
        super(IndexedIOObjectsCollection.class);
        this.elementMetaData = elementMetaData;
    }

    /**
     * Element meta data comes from the first element only, which assumes all elements are alike.
     * An empty collection gets plain MetaData.
     */
    public IndexedIOObjectCollectionMetaData(IndexedIOObjectsCollection col, boolean shortened) {
        super(IndexedIOObjectsCollection.class);
        if (col.getAll().size() > 0) {
            this.elementMetaData = MetaData.forIOObject(col.getElement(0, false), shortened);
        } else {
            this.elementMetaData = new MetaData();
        }

    }

    @Override
    public String getDescription() {
        if (elementMetaData != null) {
            return "Indexed Collection of " + elementMetaData.getDescription();
        } else {
            return "Indexed Collection";
        }
    }

    /**
     * Returns the meta data for the elements. This can be even other collections.
     */
    public MetaData getElementMetaData() {
        return elementMetaData;
    }

    @Override
    public IndexedIOObjectCollectionMetaData clone() {
        IndexedIOObjectCollectionMetaData clone = (IndexedIOObjectCollectionMetaData) super.clone();
        // The element meta data is cloned too, so changes to the clone do not reach the original.
        clone.elementMetaData = elementMetaData != null ? elementMetaData.clone() : null;
        return clone;
    }

}
