/*
 * Computes a sliding-window aggregate over per-timestep values. addValueInTimestep folds a step's
 * values into a pre-aggregation state. advanceTimeframe stores that state in a detachment queue,
 * which delays it, and then moves the oldest delayed state into the aggregation queue that forms
 * the window. Leaving and entering states go to subclass hooks that update a running result, and
 * advanceEndHook runs last. A missing-slot counter decides when getCurrentResult returns NaN. The
 * configuration must be initialised first, since getIgnoreMissings throws otherwise.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.AbstractState;
import com.elnoza.tools.aggregation.state.FixedSizeStateQueue;

public abstract class AbstractAggregation<T extends AbstractState> {

	protected final AbstractAggregationConfiguration container;

	// aggregation storage
	private final FixedSizeStateQueue<T> aggregationQueue;
	private int aggregationQueueSize;
	private final FixedSizeStateQueue<T> detachmentQueue;
	private int detachmentQueueSize;
	private boolean anyValueWasAddedInCurrentTimestep;

	private int aggregationQueueMissingValuesCounter = 0;
	private T currentResultState;
	private T preAggregationState;

	public AbstractAggregation(AbstractAggregationConfiguration metaData, Class<T> stateStoreClass) {
		this.container = metaData;

		//create detachment queue
		this.detachmentQueueSize = 0 - (metaData.upperBound / metaData.aggregationStepSize) + 1;
		// Delay length is 1 - upperBound/stepSize with integer division, e.g. upperBound -2 and
		// step 1 give 3 slots.
		this.detachmentQueue = new FixedSizeStateQueue<>(detachmentQueueSize, stateStoreClass, false);
		this.detachmentQueue.nextReadState(); //advance to the first state

		//create aggregation queue
		this.aggregationQueueSize = (metaData.upperBound - metaData.lowerBound) / metaData.aggregationStepSize;
		// Window length is (upperBound - lowerBound)/stepSize, e.g. bounds -5 and -2 with step 1
		// give 3 slots.
		this.aggregationQueue = new FixedSizeStateQueue<>(aggregationQueueSize, stateStoreClass, false);
		// Every window slot starts counted as missing; the count falls only when a missing state
		// leaves the window.
		this.aggregationQueueMissingValuesCounter = aggregationQueueSize;

		try {
			// The state class needs a public constructor taking a boolean; any reflective failure
			// is rethrown as a RuntimeException.
			this.preAggregationState = stateStoreClass.getConstructor(Boolean.TYPE).newInstance(metaData.getIgnoreMissings());
			this.preAggregationState.setDefault();
			this.currentResultState = stateStoreClass.getConstructor(Boolean.TYPE).newInstance(metaData.getIgnoreMissings());
			this.currentResultState.setDefault();
		} catch (Exception e) {
			throw new RuntimeException("Could not instantiate stateStore \"" + stateStoreClass + "\" for "
					+ "selected aggregation \"" + metaData.getAggregationClass() + "\". Received error: " + e.getMessage(), e);
		}
	}

	public void addValueInTimestep(double value) {
		if (Double.isNaN(value)) {
			if (container.getIgnoreMissings()) {
				return;
			}
			this.preAggregationState.setMissing();
		} else {
			// Without ignoreMissings one NaN spoils the whole step, so later values in that step
			// are dropped.
			if (this.preAggregationState.isMissing()) {
				return; //Leaves state as missing
			}

			addValueToSubsetAggregationStore(this.preAggregationState, value);
			anyValueWasAddedInCurrentTimestep = true;
		}
	}

	public void advanceTimeframe() {
		if (!anyValueWasAddedInCurrentTimestep) {
			this.preAggregationState.setMissing();
		}
		// The write slot must take the state before setDefault clears it for the next step.
		this.detachmentQueue.getCurrentWriteState().setState(preAggregationState);
		this.detachmentQueue.advanceWriteState();

		anyValueWasAddedInCurrentTimestep = false;
		this.preAggregationState.setDefault();

		//remove current data out of aggregated results
		T nextOut = aggregationQueue.nextReadState();
		// A missing state leaving the window only lowers the counter; a present one is subtracted
		// from the running result.
		if (aggregationQueueMissingValuesCounter > 0 && nextOut.isMissing()) {
			aggregationQueueMissingValuesCounter--;
		}
		if (!nextOut.isMissing()) {
			this.removeFromResult(this.currentResultState, nextOut);
		}

		//add oldest detached data to aggregation result queue
		T nextInput = detachmentQueue.nextReadState();
		if (nextInput.isMissing()) {
			aggregationQueueMissingValuesCounter++;
		} else {
			this.addToResult(this.currentResultState, nextInput);
		}
		aggregationQueue.getCurrentWriteState().setState(nextInput);
		aggregationQueue.advanceWriteState();

		this.advanceEndHook(this.currentResultState);
	}

	public double getCurrentResult() {
		boolean ignoreMissings = this.container.getIgnoreMissings();
		boolean shouldReturnMissing;
		// With ignoreMissings NaN comes only when every slot is missing; otherwise any missing
		// slot gives NaN.
		if(ignoreMissings) {
			boolean queueConsistsOfMissings = aggregationQueueMissingValuesCounter == this.aggregationQueueSize;
			shouldReturnMissing = queueConsistsOfMissings;
		} else {
			boolean queueContainsMissings = aggregationQueueMissingValuesCounter > 0;
			shouldReturnMissing = queueContainsMissings;
		}

		if (shouldReturnMissing) {
			return Double.NaN;
		}
		return this.currentResultState.getResult();
	}

	protected int getAggregationQueueSize() {
		return this.aggregationQueueSize;
	}

	protected int getDetachmentQueueSize() {
		return this.detachmentQueueSize;
	}

	protected abstract void advanceEndHook(T result);

	protected abstract void removeFromResult(T result, T value);

	protected abstract void addToResult(T result, T value);

	protected abstract void addValueToSubsetAggregationStore(T subsetState, double value);

}
