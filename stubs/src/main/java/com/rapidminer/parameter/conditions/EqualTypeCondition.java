// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.UndefinedParameterError;

/**
 * Holds when a category parameter has one of the given indices.
 */
public class EqualTypeCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final int[] types;

	public EqualTypeCondition(ParameterHandler handler, String conditionParameter, String[] options, boolean becomeMandatory, int... types) {
		super(handler, conditionParameter, becomeMandatory);
		this.types = types;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			int value = parameterHandler.getParameterAsInt(conditionParameter);
			for (int type : types) {
				if (type == value) {
					return true;
				}
			}
			return false;
		} catch (UndefinedParameterError e) {
			return false;
		}
	}
}
