/*
 * A parameter condition met only when the watched parameter's string value is neither null nor
 * empty; the handler and parameter key come from the ParameterCondition base.
 */
package com.elnoza.parameters.conditions;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.ParameterCondition;

/**
 * Holds when a string parameter is set to a non-empty value.
 */
public class NonEmptyStringParameterCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	public NonEmptyStringParameterCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		super(parameterHandler, conditionParameter, becomeMandatory);
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			String value = parameterHandler.getParameterAsString(conditionParameter);
			return value != null && !value.isEmpty();
		} catch (UndefinedParameterError e) {
			return false;
		}
	}
}
