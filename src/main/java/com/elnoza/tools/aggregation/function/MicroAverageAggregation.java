/*
 * Keeps a running sum and count of values, so a window's average pools every raw value instead of
 * averaging per-step averages. Each step's store adds its value to the sum and increments the
 * count. Whole stores are then added to or subtracted from the result's totals. Nothing is left to
 * do at step end because the totals are current after each add and remove.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.AverageState;

public class MicroAverageAggregation extends AbstractAggregation<AverageState> {

    public MicroAverageAggregation(final AbstractAggregationConfiguration aggregationConfiguration) {
        super(aggregationConfiguration, AverageState.class);
    }

    @Override
    protected void removeFromResult(AverageState result, AverageState value) {
        // Subtracting both the sum and the count keeps them paired. For example, result (sum 10,
        // count 4) minus store (sum 4, count 1) leaves (6, 3).
        result.sum -= value.sum;
        result.numValues -= value.numValues;
    }

    @Override
    protected void addToResult(AverageState result, AverageState value) {
        result.sum += value.sum;
        result.numValues += value.numValues;
    }

    @Override
    protected void addValueToSubsetAggregationStore(AverageState subsetStore, double value) {
        subsetStore.sum += value;
        subsetStore.numValues++;
    }

    @Override
    protected void advanceEndHook(AverageState result) {
        // empty
    }

}
