// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.model;

import com.rapidminer.operator.OperatorException;

/**
 * A cell that cannot be read as asked.
 */
public class ParseException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
