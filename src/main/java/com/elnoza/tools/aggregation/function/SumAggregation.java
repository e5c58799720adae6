/*
 * Keeps a windowed sum. Each step's store accumulates its values into one total, which is added to
 * the running result and later subtracted when that step is removed. No step-end work is needed
 * because the result stays current.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.NumericalState;

public final class SumAggregation extends AbstractAggregation<NumericalState> {


    public SumAggregation(final AbstractAggregationConfiguration aggregationConfiguration) {
        super(aggregationConfiguration, NumericalState.class);
    }

    @Override
    protected void removeFromResult(NumericalState result, NumericalState value) {
        result.value -= value.value;
    }

    @Override
    protected void addToResult(NumericalState result, NumericalState value) {
        result.value += value.value;
    }

    @Override
    protected void addValueToSubsetAggregationStore(NumericalState subsetState, double value) {
        subsetState.value += value;
    }

    @Override
    protected void advanceEndHook(NumericalState result) {
        // empty
    }

}
