package com.elnoza.tools.heap;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A Fibonacci heap of values ordered by ascending {@code double} priority. Enqueueing, reading the
 * minimum and lowering a priority take amortised O(1) time; deleting an entry takes amortised
 * O(log n) time. Equal priorities are allowed, NaN is rejected. Not thread-safe.
 *
 * @param <T>
 *            type of the stored values
 */
public final class FibonacciMinHeap<T> {

	/**
	 * A handle to a value in the heap, as returned by {@link FibonacciMinHeap#enqueue}. It stays
	 * valid until it is passed to {@link FibonacciMinHeap#delete}.
	 *
	 * @param <T>
	 *            type of the stored value
	 */
	public static final class Entry<T> {

		private final T value;
		private double priority;
		/** the heap holding this entry, or {@code null} once it has been deleted */
		private FibonacciMinHeap<T> heap;
		private Entry<T> parent;
		/** any one child; the children form a circular list */
		private Entry<T> child;
		/** neighbours in the circular list of siblings (or of roots) */
		private Entry<T> left = this;
		private Entry<T> right = this;
		private int degree;
		/** whether this entry has lost a child since it last became a child itself */
		private boolean marked;

		private Entry(T value, double priority, FibonacciMinHeap<T> heap) {
			this.value = value;
			this.priority = priority;
			this.heap = heap;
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
			return priority;
		}
	}

	/** the root with the lowest priority, {@code null} when the heap is empty */
	private Entry<T> min;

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
		checkPriority(priority);
		Entry<T> entry = new Entry<>(value, priority, this);
		min = merge(min, entry);
		return entry;
	}

	/**
	 * Lowers the priority of an entry of this heap.
	 *
	 * @param entry
	 *            an entry of this heap
	 * @param priority
	 *            the new priority, not NaN and not greater than the current one
	 * @throws IllegalArgumentException
	 *             if the entry is not in this heap or the priority is NaN or greater than the
	 *             current one
	 */
	public void decreaseKey(Entry<T> entry, double priority) {
		checkEntry(entry);
		checkPriority(priority);
		if (priority > entry.priority) {
			throw new IllegalArgumentException("New priority " + priority + " is greater than the current priority " + entry.priority);
		}
		entry.priority = priority;
		if (entry.parent != null && priority < entry.parent.priority) {
			cutToRoot(entry);
		}
		if (priority < min.priority) {
			min = entry;
		}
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
		checkEntry(entry);
		cutToRoot(entry);
		min = entry;
		removeMin();
	}

	/**
	 * @return {@code true} if the heap holds no entries
	 */
	public boolean isEmpty() {
		return min == null;
	}

	/**
	 * Returns, without removing it, an entry with the lowest priority.
	 *
	 * @return an entry with the lowest priority
	 * @throws NoSuchElementException
	 *             if the heap is empty
	 */
	public Entry<T> min() {
		if (min == null) {
			throw new NoSuchElementException("Heap is empty");
		}
		return min;
	}

	private void checkEntry(Entry<T> entry) {
		if (entry.heap != this) {
			throw new IllegalArgumentException("Entry is not in this heap");
		}
	}

	private static void checkPriority(double priority) {
		if (Double.isNaN(priority)) {
			throw new IllegalArgumentException("Priority must not be NaN");
		}
	}

	/**
	 * Joins two circular lists, either of which may be {@code null}.
	 *
	 * @return the entry with the lower priority of the two given, or the non-null one
	 */
	private static <T> Entry<T> merge(Entry<T> a, Entry<T> b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		Entry<T> aRight = a.right;
		a.right = b.right;
		a.right.left = a;
		b.right = aRight;
		aRight.left = b;
		return b.priority < a.priority ? b : a;
	}

	/** Takes an entry out of its circular list, leaving it as a list of its own. */
	private static <T> void unlink(Entry<T> entry) {
		entry.left.right = entry.right;
		entry.right.left = entry.left;
		entry.left = entry;
		entry.right = entry;
	}

	/**
	 * Moves an entry to the root list, followed by the cascading cut: each ancestor that had already
	 * lost a child is moved to the root list too, and the first one that had not is marked.
	 */
	private void cutToRoot(Entry<T> entry) {
		Entry<T> parent = entry.parent;
		while (parent != null) {
			if (parent.child == entry) {
				parent.child = entry.right == entry ? null : entry.right;
			}
			unlink(entry);
			parent.degree--;
			entry.parent = null;
			entry.marked = false;
			min = merge(min, entry);

			if (!parent.marked) {
				// roots are never marked
				parent.marked = parent.parent != null;
				return;
			}
			entry = parent;
			parent = entry.parent;
		}
	}

	/** Removes the entry {@link #min} points at, which must be a root. */
	private void removeMin() {
		Entry<T> removed = min;
		Entry<T> children = removed.child;
		if (children != null) {
			Entry<T> child = children;
			do {
				child.parent = null;
				child.marked = false;
				child = child.right;
			} while (child != children);
			removed.child = null;
		}
		Entry<T> otherRoots = removed.right == removed ? null : removed.right;
		unlink(removed);
		removed.heap = null;
		removed.degree = 0;

		min = merge(otherRoots, children);
		if (min != null) {
			consolidate();
		}
	}

	/** Links roots of equal degree until all degrees differ, then finds the new minimum. */
	private void consolidate() {
		List<Entry<T>> roots = new ArrayList<>();
		Entry<T> root = min;
		do {
			roots.add(root);
			root = root.right;
		} while (root != min);

		List<Entry<T>> byDegree = new ArrayList<>();
		for (Entry<T> tree : roots) {
			while (true) {
				while (byDegree.size() <= tree.degree) {
					byDegree.add(null);
				}
				Entry<T> other = byDegree.get(tree.degree);
				if (other == null) {
					break;
				}
				byDegree.set(tree.degree, null);
				if (other.priority < tree.priority) {
					Entry<T> swap = tree;
					tree = other;
					other = swap;
				}
				// other becomes a child of tree
				unlink(other);
				other.parent = tree;
				other.marked = false;
				tree.child = merge(tree.child, other);
				tree.degree++;
			}
			byDegree.set(tree.degree, tree);
		}

		min = null;
		for (Entry<T> tree : byDegree) {
			if (tree != null && (min == null || tree.priority < min.priority)) {
				min = tree;
			}
		}
	}
}
