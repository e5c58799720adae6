/*
 * Registers MinAggregation with the base configuration under the name "Minimum".
 */
package com.elnoza.tools.aggregation.function;

public class MinAggregationConfiguration extends AbstractAggregationConfiguration {

    public MinAggregationConfiguration() {
        super(MinAggregation.class, "Minimum", true, false);
    }
}
