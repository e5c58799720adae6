// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import com.rapidminer.operator.ports.PortOwner;

/**
 * A problem found while a process is set up, before it runs.
 */
public interface ProcessSetupError {

	/** How severe a setup error is. */
	enum Severity {
		INFORMATION, WARNING, ERROR, HINT
	}

	String getMessage();

	Severity getSeverity();

	PortOwner getOwner();
}
