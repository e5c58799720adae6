/*
 * Lets an operator hold one connection selector per key, such as a parameter prefix, and list
 * those keys.
 */
package com.elnoza.tools.files.remote.connection;

public interface ConnectionSelectionProviderAdvanced {
	ConnectionInformationSelectorAdvanced getConnectionSelector(String key);

	void setConnectionSelector(String key, ConnectionInformationSelectorAdvanced cis);

	String[] getAvailableKeys();
}
