/*
 * Registers this aggregation as "Earliest" for numerical and nominal attributes.
 */
package com.elnoza.tools.aggregation.function;

public class EarliestValueAggregationConfiguration extends AbstractAggregationConfiguration {

	public EarliestValueAggregationConfiguration() {
		super(EarliestValueAggregation.class, "Earliest", true, true);
	}

}
