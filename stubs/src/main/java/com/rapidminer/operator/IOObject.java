// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.io.Serializable;
import java.util.List;

import com.rapidminer.operator.ports.ProcessingStep;

/**
 * An object that ports carry between operators.
 */
public interface IOObject extends Serializable {

	String getSource();

	void setSource(String source);

	Annotations getAnnotations();

	/** A deep copy. */
	IOObject copy();

	/** The operators and ports the object passed, oldest first. */
	List<ProcessingStep> getProcessingHistory();

	Object getUserData(String key);
}
