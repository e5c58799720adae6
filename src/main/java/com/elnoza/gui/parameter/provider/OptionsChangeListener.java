package com.elnoza.gui.parameter.provider;

import java.util.List;

/**
 * Provider Change Listener for option changes
 */
public interface OptionsChangeListener {

	/**
	 * inform that the option list has changed
	 * 
	 * @param options
	 */
	public void informOptionsChanged(List<String> options);

}
