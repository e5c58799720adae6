// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

/**
 * A repository location that does not follow the form //Repository/path.
 */
public class MalformedRepositoryLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalformedRepositoryLocationException(String message) {
		super(message);
	}
}
