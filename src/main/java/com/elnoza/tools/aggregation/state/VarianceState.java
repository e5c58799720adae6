package com.elnoza.tools.aggregation.state;

import java.util.ArrayList;

/**
 * A state for the variance aggregation, using the Welford algorithm for one-pass online variance
 * computation.
 * 
 * 
 */
public class VarianceState extends AbstractState<VarianceState> {

	public VarianceState(boolean ignoreMissings) {
		super(ignoreMissings);

	}

	/**
	 * Saved values, to enable correct removal of values.
	 */
	public ArrayList<Double> savedValues;
	public int numberOfValues;
	public double mean;
	public double sumOfSquaresOfDifferencesFromCurrentMean;

	/**
	 * Returns the variance of the values.
	 * 
	 * @return The variance of the values.
	 */
	@Override
	public double getResult() {
		// With fewer than two values, the n - 1 divisor would be 0, so the result is NaN.
		if (numberOfValues > 1) {
			// Rounding can leave the sum slightly below 0, and a variance is never negative, so it
			// is clamped to 0.
			if (sumOfSquaresOfDifferencesFromCurrentMean < 0) {
				return 0;
			} else {
				// Example: {1,1,2} gives squared deviations of 2/3, and 2/3 / (3 - 1) = 1/3.
				return sumOfSquaresOfDifferencesFromCurrentMean / (numberOfValues - 1);
			}
		}
		return Double.NaN;
	}

	/**
	 * Sets the elements to their default values.
	 */
	@Override
	public void setDefaultValues() {
		// savedValues already exists here, because init runs before the constructor reaches
		// setDefaultValues.
		savedValues.clear();
		mean = 0;
		sumOfSquaresOfDifferencesFromCurrentMean = 0;
		numberOfValues = 0;
	}

	/**
	 * Sets the values of a given state to this state. The method overwrites all current states of
	 * this VarianceState.
	 * 
	 * @param obj
	 *            received previous state
	 */
	@Override
	public void setValues(VarianceState obj) {
		this.mean = obj.mean;
		this.sumOfSquaresOfDifferencesFromCurrentMean = obj.sumOfSquaresOfDifferencesFromCurrentMean;
		this.numberOfValues = obj.numberOfValues;
		// The list is cleared before the swap, so obj receives an empty list and no longer holds
		// its saved values.
		this.savedValues.clear();
		// swap the lists instead of copying the values
		ArrayList<Double> temp = obj.savedValues;
		obj.savedValues = this.savedValues;
		this.savedValues = temp;
	}

	/**
	 * Initializes the savedValues list.
	 */
	@Override
	protected void init() {
		savedValues = new ArrayList<Double>();
	}

}
