// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.flow.processrendering.annotations.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes of one subprocess.
 */
public class WorkflowAnnotations {

	private final List<WorkflowAnnotation> annotations = new ArrayList<>();

	public void addAnnotation(WorkflowAnnotation annotation) {
		annotations.add(annotation);
	}

	/** The notes in the order they are drawn, the last on top. */
	public List<WorkflowAnnotation> getAnnotationsDrawOrder() {
		return new ArrayList<>(annotations);
	}
}
