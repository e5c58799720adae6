// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dialog makers of the connection types.
 */
public final class ConnectionGUIRegistry {

	public static final ConnectionGUIRegistry INSTANCE = new ConnectionGUIRegistry();

	private final Map<String, DefaultConnectionGUIProvider> providers = new ConcurrentHashMap<>();

	private ConnectionGUIRegistry() {
	}

	public void registerGUIProvider(DefaultConnectionGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	/** The dialog maker of the type ("namespace:id"), or null. */
	public DefaultConnectionGUIProvider getGUIProvider(String type) {
		return providers.get(type);
	}
}
