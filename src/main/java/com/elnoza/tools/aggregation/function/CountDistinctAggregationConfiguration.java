/*
 * Registers distinct counting as "Count Distinct" for nominal attributes only, with an integer
 * result type that needs no prior init.
 */
package com.elnoza.tools.aggregation.function;

import com.rapidminer.tools.Ontology;

public class CountDistinctAggregationConfiguration extends AbstractAggregationConfiguration {

	public CountDistinctAggregationConfiguration() {
		super(CountDistinctAggregation.class, "Count Distinct", false, true);
	}

	@Override
	public int getTargetAttributeValueType() {
		return Ontology.INTEGER;
	}

}
