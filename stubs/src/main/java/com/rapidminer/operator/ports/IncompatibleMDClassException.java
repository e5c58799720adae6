// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.UserError;

/**
 * Thrown when a port's metadata is not of the wanted class.
 */
public class IncompatibleMDClassException extends UserError {

	private static final long serialVersionUID = 1L;

	public IncompatibleMDClassException(Class<?> wanted, Port port) {
		super(port.getPorts().getOwner().getOperator(), 156, wanted.getSimpleName(), port.getName());
	}
}
