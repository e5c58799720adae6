// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.ports.Port;

/**
 * A setup error at a port whose message is looked up as metadata.error.KEY.
 */
public class SimpleMetaDataError extends SimpleProcessSetupError implements MetaDataError {

	private final Port port;

	public SimpleMetaDataError(Severity severity, Port port, String i18nKey, Object... arguments) {
		super(severity, port.getPorts().getOwner(), i18nKey, arguments);
		this.port = port;
	}

	@Override
	public Port getPort() {
		return port;
	}

	@Override
	public String toString() {
		return getSeverity() + " at " + port + ": " + getMessage();
	}
}
