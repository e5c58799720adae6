// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.config.actions;

/**
 * How an action on a configurable went, with a message for the user.
 */
public interface ActionResult {

	/** The outcome. */
	enum Result {
		SUCCESS, FAILURE, NONE
	}

	Result getResult();

	String getMessage();
}
