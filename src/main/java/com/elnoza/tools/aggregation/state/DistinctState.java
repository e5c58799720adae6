package com.elnoza.tools.aggregation.state;

import java.util.HashMap;

/**
 * A state for distinct count, saving distinct values in a HashMap.
 * 
 */
public class DistinctState extends AbstractState<DistinctState> {

	public DistinctState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	public HashMap<Integer, Integer> map;

	/**
	 * Initializes the state with a new HashMap.
	 */
	@Override
	protected void init() {
		map = new HashMap<Integer, Integer>();
	}

	/**
	 * Returns the number of distinct values in the map.
	 *
	 * @return The result of the aggregation (here: distinct count).
	 */
	@Override
	public double getResult() {
		return map.size();
	}

	@Override
	public void setDefaultValues() {
		map.clear();
	}

	@Override
	public void setValues(DistinctState obj) {
		// Swaps instead of copying. This state takes obj's map, and obj receives this state's
		// emptied map, losing its own entries.
		this.map.clear();

		HashMap<Integer, Integer> temp = obj.map;
		obj.map = this.map;
		this.map = temp;
	}

}
