// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The objects a process takes in or gives back, in order.
 */
public class IOContainer {

	private final List<IOObject> objects;

	public IOContainer(IOObject... objects) {
		this.objects = new ArrayList<>(Arrays.asList(objects));
	}

	public IOContainer(Collection<? extends IOObject> objects) {
		this.objects = new ArrayList<>(objects);
	}

	public int size() {
		return objects.size();
	}

	public IOObject getElementAt(int index) {
		return objects.get(index);
	}

	public List<IOObject> asList() {
		return objects;
	}

	/** The first object of the class. */
	public <T extends IOObject> T get(Class<T> desiredClass) throws MissingIOObjectException {
		for (IOObject object : objects) {
			if (desiredClass.isInstance(object)) {
				return desiredClass.cast(object);
			}
		}
		throw new MissingIOObjectException(desiredClass);
	}

	@Override
	public String toString() {
		return objects.toString();
	}
}
