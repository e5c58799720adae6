// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter.conditions;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorVersion;

/**
 * Holds when the operator's compatibility level is above the version.
 */
public class AboveOperatorVersionCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final OperatorVersion version;

	public AboveOperatorVersionCondition(Operator operator, OperatorVersion version) {
		super(operator, false);
		this.version = version;
	}

	@Override
	public boolean isConditionFullfilled() {
		return !((Operator) parameterHandler).getCompatibilityLevel().isAtMost(version);
	}
}
