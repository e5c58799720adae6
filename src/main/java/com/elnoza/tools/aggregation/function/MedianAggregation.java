/*
 * Computes the median of per-step averages over the window. A helper state averages each step's
 * values. That average enters an indexable skip list when the step enters the window and is
 * removed when it leaves. advanceEndHook reads the median from the list and resets the helper.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.AverageState;
import com.elnoza.tools.aggregation.state.MedianState;
import com.elnoza.tools.skiplist.IndexableSkipList;

public final class MedianAggregation extends AbstractAggregation<MedianState> {
	private final AverageState averageState = new AverageState(true);
	private final IndexableSkipList skipList;

	public MedianAggregation(AbstractAggregationConfiguration props) {
		super(props, MedianState.class);
		this.averageState.setDefault();
		this.skipList = new IndexableSkipList(this.getAggregationQueueSize(), 0.5d);
	}

	@Override
	protected void removeFromResult(MedianState result, MedianState value) {
		skipList.remove(value.value);
	}

	@Override
	protected void addToResult(MedianState result, MedianState value) {
		skipList.insert(value.value);
	}

	@Override
	protected void addValueToSubsetAggregationStore(MedianState subsetStore, double value) {
		// if this is ever called, it is because the targetFeature is not missing
		averageState.sum += value;
		averageState.numValues++;
		// The step's value is rewritten with the running average on every call, so after values 2
		// and 4 it holds 3.
		subsetStore.value = averageState.getResult(); // average of the values in this timestep
	}

	@Override
	protected void advanceEndHook(MedianState result) {
		result.value = skipList.getMedian();
		averageState.setDefault();
	}

}
