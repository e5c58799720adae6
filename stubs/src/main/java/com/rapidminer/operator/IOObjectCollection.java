// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of IO objects that travels as one object.
 */
public class IOObjectCollection<T extends IOObject> extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<T> objects = new ArrayList<>();

	public IOObjectCollection() {
	}

	public IOObjectCollection(Collection<T> objects) {
		this.objects.addAll(objects);
	}

	public void add(T object) {
		objects.add(object);
	}

	public List<T> getObjects() {
		return objects;
	}

	/** The objects, those of inner collections in their place. */
	public List<IOObject> getObjectsRecursive() {
		List<IOObject> result = new ArrayList<>();
		for (T object : objects) {
			if (object instanceof IOObjectCollection) {
				result.addAll(((IOObjectCollection<?>) object).getObjectsRecursive());
			} else {
				result.add(object);
			}
		}
		return result;
	}

	public T getElement(int index, boolean unfold) {
		return objects.get(index);
	}

	public int size() {
		return objects.size();
	}

	@Override
	public String toString() {
		return "Collection of " + objects.size() + " objects: " + objects;
	}
}
