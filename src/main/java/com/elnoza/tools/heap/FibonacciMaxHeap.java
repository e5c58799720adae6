package com.elnoza.tools.heap;

import java.util.NoSuchElementException;

/**
 * A Fibonacci heap of values ordered by descending {@code double} priority. It keeps the values in
 * a {@link FibonacciMinHeap} under negated priorities, so it has the same running times. Equal
 * priorities are allowed, NaN is rejected. Not thread-safe.
 *
 * @param <T>
 *            type of the stored values
 */
public final class FibonacciMaxHeap<T> {

	/**
	 * A handle to a value in the heap, as returned by {@link FibonacciMaxHeap#enqueue}. It stays
	 * valid until it is passed to {@link FibonacciMaxHeap#delete}.
	 *
	 * @param <T>
	 *            type of the stored value
	 */
	public static final class Entry<T> {

		private final T value;
		/** the entry in the underlying min heap, holding the negated priority */
		private FibonacciMinHeap.Entry<Entry<T>> negated;

		private Entry(T value) {
			this.value = value;
		}

		/**
		 * @return the stored value
		 */
		public T getValue() {
			return value;
		}

		/**
		 * @return the current priority of the value
		 */
		public double getPriority() {
			// + 0.0 turns the -0.0 stored for a priority of 0 back into 0.0
			return -negated.getPriority() + 0.0;
		}
	}

	private final FibonacciMinHeap<Entry<T>> heap = new FibonacciMinHeap<>();

	/**
	 * Adds a value to the heap.
	 *
	 * @param value
	 *            the value, may be {@code null}
	 * @param priority
	 *            its priority, not NaN
	 * @return the entry for the value, used to change its priority or delete it
	 */
	public Entry<T> enqueue(T value, double priority) {
		Entry<T> entry = new Entry<>(value);
		entry.negated = heap.enqueue(entry, -priority);
		return entry;
	}

	/**
	 * Raises the priority of an entry of this heap.
	 *
	 * @param entry
	 *            an entry of this heap
	 * @param priority
	 *            the new priority, not NaN and not less than the current one
	 * @throws IllegalArgumentException
	 *             if the entry is not in this heap or the priority is NaN or less than the current
	 *             one
	 */
	public void increaseKey(Entry<T> entry, double priority) {
		if (priority < entry.getPriority()) {
			throw new IllegalArgumentException("New priority " + priority + " is less than the current priority " + entry.getPriority());
		}
		heap.decreaseKey(entry.negated, -priority);
	}

	/**
	 * Removes an entry from this heap. The entry cannot be used with the heap afterwards.
	 *
	 * @param entry
	 *            an entry of this heap
	 * @throws IllegalArgumentException
	 *             if the entry is not in this heap
	 */
	public void delete(Entry<T> entry) {
		heap.delete(entry.negated);
	}

	/**
	 * @return {@code true} if the heap holds no entries
	 */
	public boolean isEmpty() {
		return heap.isEmpty();
	}

	/**
	 * Returns, without removing it, an entry with the highest priority.
	 *
	 * @return an entry with the highest priority
	 * @throws NoSuchElementException
	 *             if the heap is empty
	 */
	public Entry<T> max() {
		return heap.min().getValue();
	}
}
