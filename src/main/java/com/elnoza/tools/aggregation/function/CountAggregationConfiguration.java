/*
 * Registers counting as "Count" for numerical and nominal attributes, always with an integer
 * result type.
 */
package com.elnoza.tools.aggregation.function;

import com.rapidminer.tools.Ontology;

public class CountAggregationConfiguration extends AbstractAggregationConfiguration {

	public CountAggregationConfiguration() {
		super(CountAggregation.class, "Count", true, true);
	}

	@Override
	public int getTargetAttributeValueType() {
		return Ontology.INTEGER;
	}

}
