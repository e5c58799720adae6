/*
 * Finds the most frequent value across a window. Each step's store counts occurrences per
 * integer-truncated value. addToResult merges those counts into a max-heap whose priority is the
 * count, and removeFromResult subtracts them again. A map from value to its heap entry allows
 * direct updates, and advanceEndHook reads the value with the highest count. Heap and map must
 * stay in step, with one live heap entry per mapped value.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.ModeState;
import com.elnoza.tools.heap.FibonacciMaxHeap;

import java.util.HashMap;

public final class ModeAggregation extends AbstractAggregation<ModeState> {

    /**
     * Gives direct access to a value's heap entry; it is replaced whenever that entry is
     * re-enqueued.
     */
    private HashMap<Integer, FibonacciMaxHeap.Entry<Integer>> maxHeapEntryMap = new HashMap<>();
    private FibonacciMaxHeap<Integer> maxHeap = new FibonacciMaxHeap<>();

    public ModeAggregation(final AbstractAggregationConfiguration aggregationConfiguration) {
        super(aggregationConfiguration, ModeState.class);
    }

    @Override
    protected void removeFromResult(ModeState result, ModeState value) {

        value.map.forEach((key, valueOfKey) -> {
            FibonacciMaxHeap.Entry<Integer> currentEntry = maxHeapEntryMap.get(key);

            // Expects the key to have been merged earlier, since its entry is read without a
            // check. Example: a count of 5 minus 2 leaves 3, so the key is re-enqueued with
            // priority 3.
            int countLeft = (int) currentEntry.getPriority() - valueOfKey;

            if (countLeft <= 0) {
                maxHeap.delete(currentEntry);
                maxHeapEntryMap.remove(key);
            } else {
                // A lower count is applied by deleting and re-enqueuing the entry, then storing
                // the new entry in the map.
                maxHeap.delete(currentEntry);
                currentEntry = maxHeap.enqueue(key, countLeft);
                maxHeapEntryMap.put(key, currentEntry);
            }
        });

    }

    @Override
    protected void addToResult(ModeState result, ModeState value) {
        value.map.forEach((key, valueOfKey) -> {

            if (maxHeapEntryMap.containsKey(key)) {
                FibonacciMaxHeap.Entry<Integer> currentEntry = maxHeapEntryMap.get(key);

                // Add to value of a key value pair.
                int countAdded = (int) currentEntry.getPriority() + valueOfKey;

                // Raising a count uses increaseKey on the existing entry, so the map entry stays
                // valid.
                maxHeap.increaseKey(currentEntry, countAdded);
            } else {
                FibonacciMaxHeap.Entry<Integer> currentEntry = maxHeap.enqueue(key, valueOfKey);

                maxHeapEntryMap.put(key, currentEntry);
            }
        });
    }

    @Override
    protected void addValueToSubsetAggregationStore(ModeState subsetState, double value) {
        // The cast truncates toward zero, so 2.1 and 2.9 are both counted as 2.
        int key = (int) value;
        int countAdded = subsetState.map.containsKey(key) ? subsetState.map.get(key) + 1 : 1;

        subsetState.map.put(key, countAdded);
    }

    @Override
    protected void advanceEndHook(ModeState result) {
        // With an empty heap the previous result is left unchanged.
        if (!maxHeap.isEmpty()) {
            result.result = maxHeap.max().getValue();
        }
    }


}
