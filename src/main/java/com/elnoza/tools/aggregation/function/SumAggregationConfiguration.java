/*
 * Registers SumAggregation with the base configuration under the name "Sum".
 */
package com.elnoza.tools.aggregation.function;

public class SumAggregationConfiguration extends AbstractAggregationConfiguration {

    public SumAggregationConfiguration() {
        super(SumAggregation.class, "Sum", true, false);
    }

}
