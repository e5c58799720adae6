// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.tools.I18N;

/**
 * A setup error at a port whose message is looked up as metadata.error.KEY.
 */
public class SimpleMetaDataError implements MetaDataError {

	private final Severity severity;
	private final Port port;
	private final String message;

	public SimpleMetaDataError(Severity severity, Port port, String i18nKey, Object... arguments) {
		this.severity = severity;
		this.port = port;
		this.message = I18N.getErrorMessage("metadata.error." + i18nKey, arguments);
	}

	@Override
	public Port getPort() {
		return port;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public PortOwner getOwner() {
		return port.getPorts().getOwner();
	}

	@Override
	public String toString() {
		return severity + " at " + port + ": " + message;
	}
}
