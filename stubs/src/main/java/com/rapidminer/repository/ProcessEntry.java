// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.io.IOException;

/**
 * A process stored in a repository, as its XML.
 */
public interface ProcessEntry extends Entry {

	String retrieveXML() throws IOException;
}
