// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import java.io.Serializable;
import java.util.Iterator;

import com.rapidminer.example.table.DataRow;
import com.rapidminer.example.table.NominalMapping;
import com.rapidminer.operator.Annotations;

/**
 * A column of an example set: a name, a value type, the index of its column in the table and, for
 * nominal values, the mapping of strings to numbers.
 */
public interface Attribute extends Cloneable, Serializable {

	String getName();

	void setName(String name);

	/** The value type, one of the {@link com.rapidminer.tools.Ontology} constants. */
	int getValueType();

	int getTableIndex();

	void setTableIndex(int index);

	double getValue(DataRow row);

	void setValue(DataRow row, double value);

	NominalMapping getMapping();

	void setMapping(NominalMapping mapping);

	boolean isNominal();

	boolean isNumerical();

	boolean isDateTime();

	/** The statistics kept for this attribute. */
	Iterator<Statistics> getAllStatistics();

	Annotations getAnnotations();

	/** How the attribute was built, or null when that is not known. */
	String getConstruction();

	void setConstruction(String construction);

	Object clone();
}
