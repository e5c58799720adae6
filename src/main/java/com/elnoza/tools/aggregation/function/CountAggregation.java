/*
 * Counts present values in the window: each step's state holds how many values arrived, and the
 * running result adds entering counts and subtracts leaving ones.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.NumericalState;

public final class CountAggregation extends AbstractAggregation<NumericalState> {

	public CountAggregation(AbstractAggregationConfiguration props) {
		super(props, NumericalState.class);
	}

	@Override
	protected void removeFromResult(NumericalState result, NumericalState value) {
		// Subtracting the leaving step's count keeps the total equal to the sum over window slots.
		result.value -= value.value;
	}

	@Override
	protected void addToResult(NumericalState result, NumericalState value) {
		result.value += value.value;
	}

	@Override
	protected void addValueToSubsetAggregationStore(NumericalState subsetState, double value) {
		//value does not matter, we simply count.
		subsetState.value += 1;
	}

	@Override
	protected void advanceEndHook(NumericalState result) {
		//we don't need to do anything here
	}

}
