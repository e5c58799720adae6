// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import com.rapidminer.parameter.ParameterHandler;

/**
 * Holds when a boolean parameter has the given value.
 */
public class BooleanParameterCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final boolean conditionValue;

	public BooleanParameterCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, boolean conditionValue) {
		super(handler, conditionParameter, becomeMandatory);
		this.conditionValue = conditionValue;
	}

	@Override
	public boolean isConditionFullfilled() {
		return parameterHandler.getParameterAsBoolean(conditionParameter) == conditionValue;
	}
}
