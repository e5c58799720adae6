// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.ports.Port;

/**
 * A setup error at a port.
 */
public interface MetaDataError extends ProcessSetupError {

	Port getPort();
}
