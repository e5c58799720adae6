// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects a process keeps under names while it runs.
 */
public class IOObjectMap {

	private final Map<String, IOObject> objects = new ConcurrentHashMap<>();

	public IOObject get(String name) {
		return objects.get(name);
	}

	public void store(String name, IOObject object) {
		objects.put(name, object);
	}
}
