/*
 * Registers this aggregation as "Median" for numerical attributes only, always with a real-valued
 * result type.
 */
package com.elnoza.tools.aggregation.function;

import com.rapidminer.tools.Ontology;

public class MedianAggregationConfiguration extends AbstractAggregationConfiguration {

	public MedianAggregationConfiguration() {
		super(MedianAggregation.class, "Median", true, false);
	}

	@Override
	public int getTargetAttributeValueType() {
		return Ontology.REAL;
	}

}
