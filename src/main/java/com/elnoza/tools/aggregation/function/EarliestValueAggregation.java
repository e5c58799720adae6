/*
 * Reports the earliest value still in the window. Each step keeps its first present value, and
 * addToResult appends it to a deque stamped with an expiry index one window length ahead.
 * advanceEndHook drops expired front entries and reports the front value, or NaN when the deque is
 * empty.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.EarliestValueState;

import java.util.ArrayDeque;
import java.util.Deque;

public final class EarliestValueAggregation extends AbstractAggregation<EarliestValueState> {

	private int index = 0;
	private boolean savedValue = false;
	private final Deque<ValueTracker> earliestValue = new ArrayDeque<>();

	public EarliestValueAggregation(AbstractAggregationConfiguration props) {
		super(props, EarliestValueState.class);
	}

	@Override
	protected void removeFromResult(EarliestValueState result, EarliestValueState value) {
		// nothing to do, expired values are dropped from the deque in advanceEndHook
	}

	@Override
	protected void addToResult(EarliestValueState result, EarliestValueState value) {
		earliestValue.add(new ValueTracker(value.value, index + getAggregationQueueSize()));
	}

	@Override
	protected void addValueToSubsetAggregationStore(EarliestValueState subsetState, double value) {
		// savedValue is reset in advanceEndHook, so only the first value of each step is kept.
		if (savedValue == false) {
			subsetState.value = value;
			savedValue = true;
		}
	}

	@Override
	protected void advanceEndHook(EarliestValueState result) {
		savedValue = false;
		// With window size 3, a value added while index is 0 gets deathTime 3 and is reported
		// during steps 0 to 2.
		while (earliestValue.peekFirst() != null && index >= earliestValue.peekFirst().deathTime) {
			earliestValue.removeFirst();
		}
		if (earliestValue.peekFirst() != null) {
			result.value = earliestValue.peekFirst().value;
		} else {
			result.value = Double.NaN;
		}
		index++;
	}

	private class ValueTracker {
		double value;
		double deathTime;

		public ValueTracker(double value, double deathTime) {
			this.value = value;
			this.deathTime = deathTime;
		}
	}

}
