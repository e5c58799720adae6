// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * The common part of result objects.
 */
public abstract class ResultObjectAdapter extends AbstractIOObject implements ResultObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	/** The object as text for result views. */
	public String toResultString() {
		return toString();
	}
}
