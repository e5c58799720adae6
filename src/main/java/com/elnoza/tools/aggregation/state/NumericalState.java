package com.elnoza.tools.aggregation.state;

/**
 * A state for the sum aggregation function, which will store the sum of values as a double.
 * 
 */
public class NumericalState extends AbstractState<NumericalState> {

	public NumericalState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public double value;

	/**
	 * Returns the sum of values.
	 *
	 * @return The result of the aggregation (here: sum).
	 */
	@Override
	public double getResult() {
		return value;
	}

	@Override
	public void setDefaultValues() {
		// 0 is the neutral sum. A non-missing state without values returns 0.
		value = 0;
	}

	@Override
	public void setValues(NumericalState obj) {
		this.value = obj.value;
	}

}
