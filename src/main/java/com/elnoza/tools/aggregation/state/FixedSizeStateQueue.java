package com.elnoza.tools.aggregation.state;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

/**
 * A fixed-size queue for any state object that extends {@link AbstractState}. The two main
 * operations are:
 * 
 * <ol>
 * <li>Adding an element to the current write position by calling
 * {@link FixedSizeStateQueue#advanceWriteState()}.</li>
 * <li>Returning an element from the current read position by calling
 * {@link FixedSizeStateQueue#nextReadState()}.</li>
 * </ol>
 * <p>
 * Both operations automatically move the corresponding pointer forward, wrapping around at the
 * end of the queue.
 * </p>
 * 
 *
 * @param <T>
 *            State class extending {@link AbstractState}
 */
public class FixedSizeStateQueue<T extends AbstractState> {

	/**
	 * size must be at least 1. A negative size fails when the buffer is created, and 0 fails on
	 * the first access.
	 */
	public final int size;

	private int writeIndex = 0;
	private int readIndex = 0;

	private final T[] buffer;

	// Initializes a new fixed size queue.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public FixedSizeStateQueue(int size, Class<T> stateClass, boolean ignoreMissings) {
		this.size = size;

		// A reflective array creation is needed, because a generic array cannot be created
		// directly.
		buffer = (T[]) Array.newInstance(stateClass, size);

		int i = 0;
		try {
			for (i = 0; i < size; i++) {
				// Every state class needs a public constructor that takes a single boolean, since
				// getConstructor finds only public constructors.
				buffer[i] = stateClass.getConstructor(boolean.class).newInstance(ignoreMissings);
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new RuntimeException("Could not instantiate the state \"" + stateClass + "\". Received error: " + e
					.getMessage(), e);
		}
	}

	// Returns the state at the current write position.
	public T getCurrentWriteState() {
		return buffer[writeIndex];
	}

	// Moves write pointer forward without returning the state. Wraps around at the end of the
	// queue.
	public void advanceWriteState() {
		// The read and write indices wrap independently, and nothing stops one from overtaking the
		// other. With size 3, index 2 advances to 0.
		if (++writeIndex >= size)
			writeIndex = 0;
	}

	// Returns the current read element and moves to the next position in the queue. Moves back if
	// the end is reached.
	public T nextReadState() {
		// Post-increment returns the current slot, then moves the index to the next slot.
		T res = buffer[readIndex++];
		if (readIndex >= size)
			readIndex = 0;

		return res;
	}
}
