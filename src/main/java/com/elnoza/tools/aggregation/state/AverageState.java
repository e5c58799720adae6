package com.elnoza.tools.aggregation.state;

/**
 * A state for the average (arithmetic mean) aggregation.
 * 
 */
public class AverageState extends AbstractState<AverageState> {

	public AverageState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public double sum;
	public int numValues;

	/**
	 * Returns the average.
	 *
	 * @return The result of the aggregation (here: average).
	 */
	@Override
	public double getResult() {
		// With no values this is 0.0 / 0, which gives NaN.
		return sum / numValues;
	}

	@Override
	public void setDefaultValues() {
		sum = 0;
		numValues = 0;
	}

	@Override
	public void setValues(AverageState obj) {
		this.sum = obj.sum;
		this.numValues = obj.numValues;
	}

}
