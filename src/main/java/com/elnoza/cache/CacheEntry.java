package com.elnoza.cache;

import com.rapidminer.operator.IOObject;

import java.io.Serializable;
import java.util.List;

/**
 * A simple wrapper object for storing in {@link CacheManager}. It requires that the mapdb has been
 * correctly initialized.
 * 
 * 
 */
public class CacheEntry implements Serializable {

	private static final long serialVersionUID = -1772119926750434172L;

	public final List<IOObject> payload;
	public final long timestamp;

	public CacheEntry(List<IOObject> payload) {
		this.payload = payload;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Package-private so the serializer can rebuild an entry with its stored timestamp instead of
	 * the current time.
	 */
	CacheEntry(List<IOObject> payload, long timestamp) {
		this.payload = payload;
		this.timestamp = timestamp;
	}

}
