// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.concurrent.Callable;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorVersion;

/**
 * An expression, as a text; the callable gives the compatibility level its editor parses for.
 */
public class ParameterTypeExpression extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	/** The compatibility level of an operator. */
	public static class OperatorVersionCallable implements Callable<OperatorVersion> {

		private final Operator operator;

		public OperatorVersionCallable(Operator operator) {
			this.operator = operator;
		}

		@Override
		public OperatorVersion call() {
			return operator.getCompatibilityLevel();
		}
	}

	public ParameterTypeExpression(String key, String description, OperatorVersionCallable operatorVersion) {
		super(key, description);
	}
}
