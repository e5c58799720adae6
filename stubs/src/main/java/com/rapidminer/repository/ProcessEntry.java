// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

/**
 * An entry holding a process's XML.
 */
public interface ProcessEntry extends DataEntry {

	String retrieveXML() throws RepositoryException;

	void storeXML(String xml) throws RepositoryException;
}
