package com.elnoza.gui.parameter.provider;

import java.util.List;

/**
 * Provider to provide options for various parameter
 */
public interface OptionsProvider {

	/**
	 * Returns the current options. The listener methods default to no-ops, so providers with fixed
	 * options need not track listeners.
	 */
	public List<String> getOptions();

	/**
	 * Can be used to register a listener that will be informed when the options change
	 *
	 * @param l
	 */
	default void addOptionsChangeListener(final OptionsChangeListener l) {}

	/**
	 * remove a listener that is known to this provider.
	 *
	 * @param l
	 */
	default void removeOptionsChangeListener(final OptionsChangeListener l) {}
}
