// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.operator.ResultObject;

/**
 * A table of examples seen through its attributes.
 */
public interface ExampleSet extends ResultObject, Cloneable, Iterable<Example> {

	Attributes getAttributes();

	int size();

	Example getExample(int index);

	ExampleTable getExampleTable();

	Object clone();

	void cleanup();

	void recalculateAllAttributeStatistics();

	void recalculateAttributeStatistics(Attribute attribute);

	double getStatistics(Attribute attribute, String statisticsName);

	double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter);
}
