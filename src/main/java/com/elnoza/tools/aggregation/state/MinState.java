package com.elnoza.tools.aggregation.state;

/**
 * A state for the min aggregation.
 *
 * 
 */
public class MinState extends AbstractState<MinState> {

	public MinState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public double value;

	/**
	 * Returns the minimum value.
	 *
	 * @return The result of the aggregation (here: minimum value).
	 */
	@Override
	public double getResult() {
		return value;
	}

	@Override
	public void setDefaultValues() {
		// Positive infinity is the neutral start for a minimum. A non-missing state without values
		// returns it.
		value = Double.POSITIVE_INFINITY;
	}

	@Override
	public void setValues(MinState obj) {
		this.value = obj.value;
	}
}
