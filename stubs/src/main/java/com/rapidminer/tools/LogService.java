// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.util.logging.Logger;

/**
 * The host's log.
 */
public class LogService {

	private static final Logger ROOT = Logger.getLogger("com.rapidminer");

	public static Logger getRoot() {
		return ROOT;
	}
}
