// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import java.io.Serializable;

import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.ParameterHandler;

/**
 * A condition under which a parameter applies, usually on the value of another parameter.
 */
public abstract class ParameterCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	protected transient ParameterHandler parameterHandler;
	protected String conditionParameter;
	protected boolean becomeMandatory;

	public ParameterCondition(ParameterHandler parameterHandler, boolean becomeMandatory) {
		this(parameterHandler, null, becomeMandatory);
	}

	public ParameterCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		this.parameterHandler = parameterHandler;
		this.conditionParameter = conditionParameter;
		this.becomeMandatory = becomeMandatory;
	}

	/** Whether the condition holds; true when there is no handler to ask. */
	public boolean dependencyMet() {
		if (parameterHandler == null) {
			return true;
		}
		try {
			return isConditionFullfilled();
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Checks the condition against the parameters of another operator. */
	public void setOperator(Operator operator) {
		this.parameterHandler = operator;
	}

	public abstract boolean isConditionFullfilled();
}
