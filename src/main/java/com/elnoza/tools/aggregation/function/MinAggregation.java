/*
 * Tracks a sliding-window minimum with a monotonic deque instead of rescanning the window. Each
 * step's store keeps its smallest value. addToResult pushes that value together with the index at
 * which it leaves the window. advanceEndHook drops expired entries from the front, reads the
 * minimum there and advances the index.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.MinState;

import java.util.ArrayDeque;
import java.util.Deque;

public class MinAggregation extends AbstractAggregation<MinState> {

    /**
     * Counts advanceEndHook calls; entry death times are compared against it.
     */
    private int index = 0;

    // Values are kept in ascending order
    private final Deque<ValueTracker> ascendingMin = new ArrayDeque<>();


    public MinAggregation(AbstractAggregationConfiguration aggregationConfiguration) {
        super(aggregationConfiguration, MinState.class);
    }

    /**
     * Left empty: expired values leave the deque by their death time in advanceEndHook rather than
     * by explicit removal.
     */
    @Override
    protected void removeFromResult(MinState result, MinState value) {
    }

    @Override
    protected void addToResult(MinState result, MinState value) {
        // Delete all elements that are larger than the current element.
        while (ascendingMin.peekLast() != null && ascendingMin.peekLast().value >= value.value) {
            ascendingMin.removeLast();
        }

        // Entries not smaller than the new value were popped above because they can never be the
        // minimum while this smaller, newer value is alive; e.g. [2,5,8] plus 4 becomes [2,4].
        // With index 4 and queue size 3 the entry dies at 7.
        ascendingMin.add(new ValueTracker(value.value, index + getAggregationQueueSize()));
    }

    @Override
    protected void addValueToSubsetAggregationStore(MinState subsetStore, double value) {
        if (value < subsetStore.value) {
            subsetStore.value = value;
        }
    }

    @Override
    protected void advanceEndHook(MinState result) {
        // Delete all elements in the deque that are not alive by the current index
        while (ascendingMin.peekFirst() != null && index >= ascendingMin.peekFirst().deathTime) {
            // An entry whose death time has been reached by the index is no longer in the window.
            ascendingMin.removeFirst();
        }

        // Set minimum
        if (ascendingMin.peekFirst() != null) {
            // The front holds the smallest live value because the deque stays ascending.
            result.value = ascendingMin.peekFirst().value;
        } else {
            // NaN marks a step where no value is live.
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
