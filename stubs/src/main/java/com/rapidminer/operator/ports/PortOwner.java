// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;

/**
 * The operator or subprocess that ports belong to.
 */
public interface PortOwner {

	String getName();

	/** The operator, or the chain whose subprocess owns the ports. */
	Operator getOperator();

	/** The subprocess in which the ports connect. */
	ExecutionUnit getConnectionContext();
}
