package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.AverageState;

/**
 * Averages the per-timestep results, so every non-missing timestep weighs the same, however many
 * values it held. E.g. timesteps [1, 3] and [10] give (2 + 10) / 2 = 6, not 14 / 3.
 */
public class MacroAverageAggregation extends AbstractAggregation<AverageState> {

	public MacroAverageAggregation(AbstractAggregationConfiguration props) {
		super(props, AverageState.class);
	}

	@Override
	protected void removeFromResult(AverageState result, AverageState value) {
		// Subtracts exactly what addToResult added for this state.
		result.sum -= value.getResult();
		result.numValues--;
	}

	@Override
	protected void addToResult(AverageState result, AverageState value) {
		result.sum += value.getResult();
		result.numValues++;
	}

	@Override
	protected void addValueToSubsetAggregationStore(AverageState subsetStore, double value) {
		// if this is ever called, it is because the targetFeature is not missing
		subsetStore.sum += value;
		subsetStore.numValues++;
	}

	@Override
	protected void advanceEndHook(AverageState result) {
		// we don't need to do anything here
	}

}
