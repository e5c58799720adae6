// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import java.util.LinkedList;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * An operator's metadata rules, run in order.
 */
public class MDTransformer {

	private final LinkedList<MDTransformationRule> rules = new LinkedList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	public void addRuleAtBeginning(MDTransformationRule rule) {
		rules.addFirst(rule);
	}

	public void addPassThroughRule(InputPort input, OutputPort output) {
		addRule(new PassThroughRule(input, output, false));
	}

	public void addGenerationRule(OutputPort output, Class<? extends IOObject> generatedClass) {
		addRule(new GenerateNewMDRule(output, generatedClass));
	}

	public void transformMetaData() {
		for (MDTransformationRule rule : rules) {
			rule.transformMD();
		}
	}
}
