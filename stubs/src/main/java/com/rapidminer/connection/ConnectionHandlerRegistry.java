// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rapidminer.connection.adapter.ConnectionAdapterHandler;
import com.rapidminer.operator.OperatorVersion;

/**
 * The handlers of the connection types, by type ("namespace:id").
 */
public class ConnectionHandlerRegistry {

	/** Operators at or below this version knew only connections configured in the operator. */
	public static final OperatorVersion BEFORE_NEW_CONNECTION_MANAGEMENT = new OperatorVersion(9, 2, 1);

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

	private final Map<String, ConnectionAdapterHandler<?>> handlers = new ConcurrentHashMap<>();

	public static ConnectionHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public void registerHandler(ConnectionAdapterHandler<?> handler) {
		handlers.put(handler.getType(), handler);
	}

	/** The handler of the type, or of the type id without namespace; null if none is registered. */
	public ConnectionAdapterHandler<?> getHandler(String type) {
		ConnectionAdapterHandler<?> handler = handlers.get(type);
		if (handler == null) {
			handler = handlers.values().stream().filter(h -> h.getTypeId().equals(type)).findFirst().orElse(null);
		}
		return handler;
	}
}
