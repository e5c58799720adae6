// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.tools.I18N;

/**
 * A setup error whose message is looked up as metadata.error.KEY.
 */
public class SimpleProcessSetupError implements ProcessSetupError {

	private final Severity severity;
	private final PortOwner owner;
	private final String message;

	public SimpleProcessSetupError(Severity severity, PortOwner owner, String i18nKey, Object... arguments) {
		this.severity = severity;
		this.owner = owner;
		this.message = I18N.getErrorMessage("metadata.error." + i18nKey, arguments);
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
		return owner;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
