package com.elnoza.tools.aggregation.state;

/**
 * A state object provides the means to perform partial aggregation. This class is the abstract
 * superclass of all states, providing an interface to handle them correctly.
 * 
 *
 * @param <T>
 *            The state class extending the abstract state.
 */
public abstract class AbstractState<T> {
	/**
	 * Constructs a new state.
	 */
	public AbstractState(boolean ignoreMissings) {
		// init must run before setDefault or setMissing, because setDefaultValues clears
		// containers created in init. This runs inside the superclass constructor, so a subclass
		// field initializer would overwrite what init set.
		init();

		// Decides whether a fresh state counts as present but empty, or as missing.
		if (ignoreMissings)
			setDefault();
		else
			setMissing();
	}

	/**
	 * This method can be used to perform initializations, e.g., needed objects or data structures.
	 */
	protected void init() {
		// override in implementing states if required
	}

	private boolean isMissing;

	public boolean isMissing() {
		return isMissing;
	}

	/**
	 * Returns the result of the aggregation for a state.
	 * 
	 * @return The result of the aggregation (e.g., maximum, mean).
	 */
	abstract public double getResult();

	/**
	 * Sets all state values to default for a missing value.
	 */
	public void setMissing() {
		isMissing = true;
		setDefaultValues();
	}

	/**
	 * Sets all state values to default for an existing value.
	 */
	public void setDefault() {
		isMissing = false;
		setDefaultValues();
	}

	protected abstract void setDefaultValues();

	/**
	 * Sets this neutral object to the state of the given state. This will copy all states that are
	 * required to store the state of the given object. Missing values will be transferred
	 * correctly.
	 * 
	 * @param obj
	 *            The state to be given to this state object.
	 */
	public void setState(T obj) {
		// The cast holds only because every subclass passes itself as T.
		AbstractState<T> state = (AbstractState<T>) obj;
		if (state.isMissing()) {
			isMissing = true;
		} else
			isMissing = false;

		// setValues may swap containers with obj, so obj can be left holding this state's cleared
		// contents.
		setValues(obj);
	}

	public abstract void setValues(T obj);
}
