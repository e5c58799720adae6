/*
 * Builds port metadata for a cached entry, one element per payload object in the same order: an
 * ExampleSet gets full ExampleSetMetaData, any other object gets metadata from its class alone,
 * and a null stays a null placeholder so the positions still match the payload. The entry's
 * timestamp is copied unchanged.
 */
package com.elnoza.cache;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Metadata for branching of results. It requires that the mapdb has been correctly initialized.
 * 
 * 
 */
public class CacheEntryMetaData implements Serializable {

	private static final long serialVersionUID = -7143762658824234664L;

	public final List<MetaData> payload = new LinkedList<>();
	public final long timestamp;

	public CacheEntryMetaData(CacheEntry entry) {
		for (IOObject object : entry.payload) {
			if (object != null) {
				if (object instanceof ExampleSet) {
					payload.add(new ExampleSetMetaData((ExampleSet) object));
				} else {
					payload.add(new MetaData(object.getClass()));
				}
			} else {
				payload.add(null);
			}
		}
		this.timestamp = entry.timestamp;
	}

}
