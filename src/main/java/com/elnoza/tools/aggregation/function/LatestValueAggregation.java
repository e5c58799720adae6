package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.LatestValueState;

/**
 * Reports the last value of the most recent non-missing timestep that entered the window.
 */
public final class LatestValueAggregation extends AbstractAggregation<LatestValueState> {

	public LatestValueAggregation(AbstractAggregationConfiguration props) {
		super(props, LatestValueState.class);
	}

	@Override
	protected void removeFromResult(LatestValueState result, LatestValueState value) {
		//nothing to do since we only consider the newest value
	}

	@Override
	protected void addToResult(LatestValueState result, LatestValueState value) {
		// Missing timesteps never reach this, so they leave the previous value in place.
		result.value = value.value;
	}

	@Override
	protected void addValueToSubsetAggregationStore(LatestValueState subsetState, double value) {
		// Later values in a timestep overwrite earlier ones.
		subsetState.value = value;
	}

	@Override
	protected void advanceEndHook(LatestValueState result) {
		//we don't need to do anything here
	}

}
