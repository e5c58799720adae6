/*
 * Registers ModeAggregation with the base configuration under the name "Mode".
 */
package com.elnoza.tools.aggregation.function;

public class ModeAggregationConfiguration extends AbstractAggregationConfiguration {

    public ModeAggregationConfiguration() {
        super(ModeAggregation.class, "Mode", false, true);
    }
}
