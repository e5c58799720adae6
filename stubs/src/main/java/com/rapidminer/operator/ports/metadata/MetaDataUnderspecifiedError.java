// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.InputPort;

/**
 * Tells that the metadata at an input port is too vague to check the operator's setup.
 */
public class MetaDataUnderspecifiedError extends SimpleMetaDataError {

	public MetaDataUnderspecifiedError(InputPort port) {
		super(Severity.WARNING, port, "input_underspecified", port.getName());
	}
}
