/*
 * Tracks the window maximum with a monotonic deque. Each step keeps its largest value. addToResult
 * drops smaller-or-equal tail entries before appending the new one, stamped with an expiry index
 * one window length ahead, so values decrease from front to back. advanceEndHook drops expired
 * front entries and reports the front value, or NaN when the deque is empty.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.MaxState;

import java.util.ArrayDeque;
import java.util.Deque;

public class MaxAggregation extends AbstractAggregation<MaxState> {

	private int index = 0;
	private Deque<ValueTracker> ascendingMax = new ArrayDeque<ValueTracker>();

	public MaxAggregation(AbstractAggregationConfiguration props) {
		super(props, MaxState.class);
	}

	@Override
	protected void removeFromResult(MaxState result, MaxState value) {
		//nothing to do, as we use deque
	}

	@Override
	protected void addToResult(MaxState result, MaxState value) {
		// Example: with deque 5, 3 a new 4 removes 3, giving 5, 4.
		while (ascendingMax.peekLast() != null && ascendingMax.peekLast().value <= value.value) {
			ascendingMax.removeLast();
		}
		ascendingMax.add(new ValueTracker(value.value, index + getAggregationQueueSize()));
	}

	@Override
	protected void addValueToSubsetAggregationStore(MaxState subsetStore, double value) {
		if (value > subsetStore.value) {
			subsetStore.value = value;
		}
	}

	@Override
	protected void advanceEndHook(MaxState result) {
		while (ascendingMax.peekFirst() != null && index >= ascendingMax.peekFirst().deathTime) {
			ascendingMax.removeFirst();
		}
		if (ascendingMax.peekFirst() != null) {
			result.value = ascendingMax.peekFirst().value;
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
