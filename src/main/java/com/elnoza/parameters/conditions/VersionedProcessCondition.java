package com.elnoza.parameters.conditions;

import com.elnoza.operator.annotation.ProcessAnnotation;
import com.elnoza.operator.annotation.TrackVersionProcessAnnotation;
import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.conditions.ParameterCondition;

/**
 * Condition that is met only if the track version annotation is not attached to the current process.
 */
public final class VersionedProcessCondition extends ParameterCondition {

	/**
	 * The process is looked up from this operator on every check, so the result follows whichever
	 * process the operator currently belongs to.
	 */
	private Operator operator;

	/**
	 * Creates an instance that is only valid if the track version annotation is not attached to the
	 * process of the given operator.
	 * 
	 * @param operator
	 *            the operator holding the parameter
	 * @param becomeMandatory
	 *            indicates if this parameter is mandatory when condition is valid
	 */
	public VersionedProcessCondition(Operator operator, boolean becomeMandatory) {
		super(operator, becomeMandatory);

		this.operator = operator;
	}

	@Override
	public boolean isConditionFullfilled() {
		// Evaluated on each call, so attaching or removing the annotation takes effect without
		// recreating the condition.
		return !ProcessAnnotation.isProcessesAnnotated(operator.getProcess(), new TrackVersionProcessAnnotation());
	}
}
