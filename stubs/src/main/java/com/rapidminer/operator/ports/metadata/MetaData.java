// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.rapidminer.connection.ConnectionInformationContainerIOObject;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Annotations;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.ports.OutputPort;

/**
 * What is known of the object a port will carry before the process runs: its class, annotations
 * and the ports it passed.
 */
public class MetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Class<? extends IOObject> dataClass;
	private Annotations annotations = new Annotations();
	private transient List<OutputPort> history = new ArrayList<>();

	public MetaData() {
		this(IOObject.class);
	}

	public MetaData(Class<? extends IOObject> dataClass) {
		this.dataClass = dataClass;
	}

	public Class<? extends IOObject> getObjectClass() {
		return dataClass;
	}

	public Annotations getAnnotations() {
		return annotations;
	}

	public void addToHistory(OutputPort port) {
		history.add(port);
	}

	public List<OutputPort> getGenerationHistory() {
		return history;
	}

	/** Whether metadata of this kind can stand where the given metadata is expected. */
	public boolean isCompatible(MetaData expected) {
		return expected == null || expected.getObjectClass().isAssignableFrom(getObjectClass());
	}

	public String getDescription() {
		return dataClass.getSimpleName();
	}

	@Override
	public MetaData clone() {
		try {
			MetaData clone = (MetaData) super.clone();
			clone.annotations = new Annotations(annotations);
			clone.history = new ArrayList<>(history);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static MetaData forIOObject(IOObject object) {
		return forIOObject(object, false);
	}

	/** The metadata that describes the object. */
	public static MetaData forIOObject(IOObject object, boolean shortened) {
		MetaData result;
		if (object instanceof ExampleSet) {
			result = new ExampleSetMetaData((ExampleSet) object);
		} else if (object instanceof IOObjectCollection && !((IOObjectCollection<?>) object).getObjects().isEmpty()) {
			result = new CollectionMetaData(forIOObject(((IOObjectCollection<?>) object).getObjects().get(0), shortened));
		} else if (object instanceof ConnectionInformationContainerIOObject) {
			result = new ConnectionInformationMetaData(((ConnectionInformationContainerIOObject) object).getConnectionInformation().getConfiguration());
		} else {
			result = new MetaData(object.getClass());
		}
		result.annotations.putAll(object.getAnnotations());
		return result;
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
