/*
 * Registers this aggregation as "Maximum" for numerical attributes only.
 */
package com.elnoza.tools.aggregation.function;

public class MaxAggregationConfiguration extends AbstractAggregationConfiguration {

	public MaxAggregationConfiguration() {
		super(MaxAggregation.class, "Maximum", true, false);
	}

}
