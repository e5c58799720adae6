// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import com.rapidminer.parameter.ParameterHandler;

/**
 * Holds when a parameter has none of the given values.
 */
public class NonEqualStringCondition extends EqualStringCondition {

	private static final long serialVersionUID = 1L;

	public NonEqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, String... values) {
		super(handler, conditionParameter, becomeMandatory, values);
	}

	@Override
	public boolean isConditionFullfilled() {
		return !super.isConditionFullfilled();
	}
}
