package com.elnoza.tools.aggregation.state;

/**
 * A state for the earliest aggregation.
 * 
 */
public class EarliestValueState extends AbstractState<EarliestValueState> {

	public EarliestValueState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public double value;

	/**
	 * Returns the earliest value.
	 *
	 * @return The result of the aggregation (here: earliest value).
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
	public void setValues(EarliestValueState obj) {
		this.value = obj.value;
	}

}
