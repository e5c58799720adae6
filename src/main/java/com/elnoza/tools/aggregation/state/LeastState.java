package com.elnoza.tools.aggregation.state;

import java.util.HashMap;

/**
 * A state for the least aggregation.
 * 
 */
public class LeastState extends AbstractState<LeastState> {

	public LeastState(boolean ignoreMissings) {
		super(ignoreMissings);

	}

	public HashMap<Integer, Integer> map;
	public int result;

	/**
	 * Initializes the HashMap.
	 */
	@Override
	protected void init() {
		map = new HashMap<Integer, Integer>();
	}

	/**
	 * Returns the least frequently occurring value in the values.
	 *
	 * @return The result of the aggregation.
	 */
	@Override
	public double getResult() {
		return result;
	}

	@Override
	public void setDefaultValues() {
		map.clear();
	}

	@Override
	public void setValues(LeastState obj) {
		// Swaps maps instead of copying. obj is left with this state's emptied map.
		this.map.clear();

		HashMap<Integer, Integer> temp = obj.map;
		obj.map = this.map;
		this.map = temp;
	}

}
