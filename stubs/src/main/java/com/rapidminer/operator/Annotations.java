// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.LinkedHashMap;

/**
 * Key/value annotations of an IO object or attribute.
 */
public class Annotations extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public Annotations() {
	}

	public Annotations(Annotations other) {
		super(other);
	}

	public void setAnnotation(String key, String value) {
		put(key, value);
	}
}
