// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.preprocessing;

import com.rapidminer.operator.AbstractExampleSetProcessing;
import com.rapidminer.operator.OperatorDescription;

/**
 * An example set processing that prepares data.
 */
public abstract class AbstractDataProcessing extends AbstractExampleSetProcessing {

	public AbstractDataProcessing(OperatorDescription description) {
		super(description);
	}
}
