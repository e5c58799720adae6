// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.List;

import com.rapidminer.gui.tools.ResourceAction;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.ProgressListener;

/**
 * Suggests values for a parameter.
 */
public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator operator, ProgressListener progressListener);

	/** An action that adds suggestions, or null. */
	ResourceAction getAction();
}
