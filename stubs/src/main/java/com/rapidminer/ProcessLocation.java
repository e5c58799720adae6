// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

/**
 * Where a process is stored.
 */
public interface ProcessLocation {

	String getShortName();

	/** The process's XML. */
	String getRawXML() throws java.io.IOException;
}
