package com.elnoza.tools.aggregation.state;

/**
 * A state for the latest aggregation.
 * 
 */
public class LatestValueState extends AbstractState<LatestValueState> {

	public LatestValueState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public double value;

	/**
	 * Returns the latest value.
	 *
	 * @return The result of the aggregation (here: latest value).
	 */
	@Override
	public double getResult() {
		return value;
	}

	@Override
	public void setDefaultValues() {
		// NaN is the result when no value has been recorded.
		value = Double.NaN;
	}

	@Override
	public void setValues(LatestValueState obj) {
		this.value = obj.value;
	}

}
