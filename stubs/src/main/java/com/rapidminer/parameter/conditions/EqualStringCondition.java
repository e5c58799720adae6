// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import java.util.Arrays;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.UndefinedParameterError;

/**
 * Holds when a parameter has one of the given values.
 */
public class EqualStringCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final String[] values;

	public EqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, String... values) {
		super(handler, conditionParameter, becomeMandatory);
		this.values = values;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			return Arrays.asList(values).contains(parameterHandler.getParameterAsString(conditionParameter));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}
}
