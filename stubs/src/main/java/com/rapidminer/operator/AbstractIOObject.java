// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.rapidminer.operator.ports.ProcessingStep;

/**
 * The common part of IO objects: source, annotations, and a copy made by serialization.
 */
public abstract class AbstractIOObject implements IOObject {

	private static final long serialVersionUID = 1L;

	private String source;
	private Annotations annotations = new Annotations();
	private final List<ProcessingStep> processingHistory = new LinkedList<>();
	private final Map<String, Object> userData = new HashMap<>();

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}

	@Override
	public List<ProcessingStep> getProcessingHistory() {
		return processingHistory;
	}

	@Override
	public Object getUserData(String key) {
		return userData.get(key);
	}

	@Override
	public IOObject copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (IOObject) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot copy " + getClass().getName() + ": " + e, e);
		}
	}
}
