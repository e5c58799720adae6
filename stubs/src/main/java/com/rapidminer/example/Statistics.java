// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import java.io.Serializable;

/**
 * Statistics of an attribute's values, counted over an example set.
 */
public interface Statistics extends Serializable, Cloneable {

	String AVERAGE = "average";
	String AVERAGE_WEIGHTED = "average_weighted";
	String VARIANCE = "variance";
	String VARIANCE_WEIGHTED = "variance_weighted";
	String MINIMUM = "minimum";
	String MAXIMUM = "maximum";
	String SUM = "sum";
	String SUM_WEIGHTED = "sum_weighted";
	String MODE = "mode";
	String LEAST = "least";
	String COUNT = "count";
	String UNKNOWN = "unknown";

	void startCounting(Attribute attribute);

	void count(double value, double weight);

	boolean handleStatistics(String statisticsName);

	double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter);

	Object clone();
}
