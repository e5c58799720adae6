/*
 * Registers this aggregation as "Latest" for numerical and nominal attributes.
 */
package com.elnoza.tools.aggregation.function;

public class LatestValueAggregationConfiguration extends AbstractAggregationConfiguration {

	public LatestValueAggregationConfiguration() {
		super(LatestValueAggregation.class, "Latest", true, true);
	}

}
