// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The common part of IO objects: source, annotations, and a copy made by serialization.
 */
public abstract class AbstractIOObject implements IOObject {

	private static final long serialVersionUID = 1L;

	private String source;
	private Annotations annotations = new Annotations();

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
