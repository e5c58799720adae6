// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import com.rapidminer.operator.ports.Port;

/**
 * Gives a port, looked up when it is needed.
 */
public interface PortProvider {

	Port getPort();
}
