package com.elnoza.tools.skiplist;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * This class handles a pool of arbitrary nodes. It ensures that new and unused nodes can be reapied
 * from an arbitrary source (in this case an array list) by requesting it via #getNext and returning
 * any not needed node via #free .
 *
 *
 * @param <T>
 *            type of the objects that are stored in the pool
 */
class NodeStore<T> {
	/** class that all stored objects have to be derived from */
	private Class<T> objClass;
	/** number of layers in the nodes */
	private int layerDepth;
	/** internal backing store of nodes */
	private ArrayList<T> store;

	/**
	 * objClass stays null here, so getNext must not be called while the store is empty.
	 */
	public NodeStore() {
		store = new ArrayList<T>();
	}

	/**
	 * @param initialCapacity
	 *            - number of initially stored nodes
	 * @param layerDepth
	 *            - layers in the nodes
	 * @param objClass
	 *            - value for {@link #objClass}
	 */
	public NodeStore(int initialCapacity, int layerDepth, Class<T> objClass) {
		store = new ArrayList<>(initialCapacity);
		this.layerDepth = layerDepth;
		this.objClass = objClass;
		for (int i = 0; i < initialCapacity; i++)
			store.add(newInstance());
	}

	/**
	 * retrieve a node from the node pool
	 *
	 * @return a node that is not yet reused
	 */
	public T getNext() {
		// The store grows on demand instead of failing when all nodes are out.
		if (store.isEmpty())
			store.add(newInstance());
		// Taking from the front while free appends at the end reuses nodes in FIFO order; each
		// removal shifts the remaining list.
		T res = store.get(0);
		store.remove(0);
		return res;
	}

	/**
	 * return a node to the list
	 *
	 * @param obj to be put back onto the stack for re-use
	 */
	public void free(T obj) {
		store.add(obj);
	}

	/**
	 * creates a new instance of {@link #objClass}
	 *
	 * @return an empty instance of {@link #objClass}
	 */
	private T newInstance() {
		try {
			// objClass needs a public no-argument constructor. On failure an
			// IllegalStateException is thrown, so getNext never hands out null.
			return objClass.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new IllegalStateException("could not create instance of " + objClass, e);
		}
	}

}
