// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import com.rapidminer.parameter.ParameterHandler;

/**
 * Holds when any of its conditions holds.
 */
public class OrParameterCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final ParameterCondition[] conditions;

	public OrParameterCondition(ParameterHandler handler, boolean becomeMandatory, ParameterCondition... conditions) {
		super(handler, becomeMandatory);
		this.conditions = conditions;
	}

	@Override
	public boolean isConditionFullfilled() {
		for (ParameterCondition condition : conditions) {
			if (condition.dependencyMet()) {
				return true;
			}
		}
		return false;
	}
}
