package com.elnoza.tools.aggregation.state;

/**
 * A state for the max aggregation.
 * 
 */
public class MaxState extends AbstractState<MaxState> {

	public MaxState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public double value;

	/**
	 * Returns the maximum value.
	 *
	 * @return The result of the aggregation (here: maximum value).
	 */
	@Override
	public double getResult() {
		return value;
	}

	@Override
	public void setDefaultValues() {
		// Negative infinity is the neutral start for a maximum. A non-missing state without values
		// returns it.
		value = Double.NEGATIVE_INFINITY;
	}

	@Override
	public void setValues(MaxState obj) {
		this.value = obj.value;
	}

}
