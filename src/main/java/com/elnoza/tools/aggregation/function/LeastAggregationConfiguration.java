/*
 * Registers this aggregation as "Least" for nominal attributes only.
 */
package com.elnoza.tools.aggregation.function;

public class LeastAggregationConfiguration extends AbstractAggregationConfiguration {

	public LeastAggregationConfiguration() {
		super(LeastAggregation.class, "Least", false, true);
	}

}
