// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

import java.io.Serializable;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;

/**
 * The rows of data behind example sets, with the attributes that index its columns.
 */
public interface ExampleTable extends Serializable {

	int size();

	DataRow getDataRow(int index);

	/** The attributes by column index; unused columns are null. */
	Attribute[] getAttributes();

	int getAttributeCount();

	/** Adds a column for the attribute and returns its index. */
	int addAttribute(Attribute attribute);

	void removeAttribute(Attribute attribute);

	/** An example set of all this table's attributes, all regular. */
	ExampleSet createExampleSet();
}
