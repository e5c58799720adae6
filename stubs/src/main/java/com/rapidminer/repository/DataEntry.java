// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

/**
 * An entry that holds data, as opposed to a folder.
 */
public interface DataEntry extends Entry {

	long getDate();

	int getRevision();

	long getSize();
}
