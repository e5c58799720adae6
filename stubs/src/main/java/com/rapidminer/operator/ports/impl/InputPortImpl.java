// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.impl;

import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;

/**
 * A plain input port.
 */
public class InputPortImpl extends AbstractInputPort {

	public InputPortImpl(Ports<? extends Port> owner, String name, boolean simulatesStack) {
		super(owner, name, simulatesStack);
	}
}
