/*
 * Finds the least frequent value in the window. Each step counts occurrences per integer key. A
 * Fibonacci min-heap ordered by count holds one entry per key in the window, and a map from key to
 * heap entry lets counts be updated. Entering states raise counts, and leaving states lower them
 * or delete the entry once the count reaches zero. advanceEndHook then reports the key with the
 * smallest count.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.LeastState;
import com.elnoza.tools.heap.FibonacciMinHeap;

import java.util.HashMap;

public final class LeastAggregation extends AbstractAggregation<LeastState> {

	private HashMap<Integer, FibonacciMinHeap.Entry<Integer>> minHeapEntryMap = new HashMap<>();
	private FibonacciMinHeap<Integer> minHeap = new FibonacciMinHeap<>();

	public LeastAggregation(AbstractAggregationConfiguration props) {
		super(props, LeastState.class);
	}

	@Override
	protected void removeFromResult(LeastState result, LeastState value) {
		value.map.forEach((key, valueOfKey) -> {
			FibonacciMinHeap.Entry<Integer> currentEntry = minHeapEntryMap.get(key);
			// Each key of a leaving state was added when that state entered, so its heap entry is
			// in the map.
			int countLeft = (int) currentEntry.getPriority() - valueOfKey;
			if (countLeft <= 0) {
				minHeap.delete(currentEntry);
				minHeapEntryMap.remove(key);
			} else {
				// decreaseKey can lower a count in place; raising it in addToResult needs delete
				// and re-enqueue instead.
				minHeap.decreaseKey(currentEntry, countLeft);
			}
		});
	}

	@Override
	protected void addToResult(LeastState result, LeastState value) {
		value.map.forEach((key, valueOfKey) -> {
			FibonacciMinHeap.Entry<Integer> currentEntry;

			/*
			 * If the key is already in the heap, its old entry is removed and a new entry
			 * with the increased priority is enqueued and put into the map again
			 */
			if (minHeapEntryMap.containsKey(key)) {
				currentEntry = minHeapEntryMap.get(key);
				int countAdded = (int) currentEntry.getPriority() + valueOfKey;
				minHeap.delete(currentEntry);
				currentEntry = minHeap.enqueue(key, countAdded);
				minHeapEntryMap.put(key, currentEntry);
			} else {
				currentEntry = minHeap.enqueue(key, valueOfKey);
				minHeapEntryMap.put(key, currentEntry);
			}
		});
	}

	@Override
	protected void addValueToSubsetAggregationStore(LeastState subsetState, double value) {
		// Keys are values truncated to int, e.g. 2.7 counts as 2.
		int key = (int) value;
		int countAdded = subsetState.map.containsKey(key) ? (subsetState.map.get(key) + 1) : 1;
		subsetState.map.put(key, countAdded);
	}

	@Override
	protected void advanceEndHook(LeastState result) {
		// An empty heap leaves the previous result in place.
		if (!minHeap.isEmpty()) {
			result.result = minHeap.min().getValue();
		}
	}

}
