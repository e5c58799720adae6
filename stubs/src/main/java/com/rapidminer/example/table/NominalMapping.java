// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import java.io.Serializable;
import java.util.List;

/**
 * Maps the nominal values of an attribute to the numbers stored in the table.
 */
public interface NominalMapping extends Serializable, Cloneable {

	/** The index of the value, adding it when it is new. */
	int mapString(String value);

	/** The index of the value, or -1. */
	int getIndex(String value);

	String mapIndex(int index);

	void setMapping(String value, int index);

	List<String> getValues();

	int size();

	Object clone();
}
