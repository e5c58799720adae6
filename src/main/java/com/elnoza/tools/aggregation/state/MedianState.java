package com.elnoza.tools.aggregation.state;

/**
 * A state for the median aggregation.
 * 
 */
public class MedianState extends AbstractState<MedianState> {

	public MedianState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public double value;

	/**
	 * Returns the median.
	 *
	 * @return The result of the aggregation (here: median).
	 */
	@Override
	public double getResult() {
		return value;
	}

	@Override
	public void setDefaultValues() {
		// NaN is the result when no value has been set.
		value = Double.NaN;
	}

	@Override
	public void setValues(MedianState obj) {
		this.value = obj.value;
	}

}
