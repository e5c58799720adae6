/*
 * Rule bound to an ExecuteProcessOperator with a slot for a cached process; its transformMD leaves
 * port metadata unchanged.
 */
package com.elnoza.metadata;

import com.elnoza.operator.process.ExecuteProcessOperator;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;

public class ProcessExecutionRule implements MDTransformationRule {

	private Process cachedProcess = null;

	private ExecuteProcessOperator operator;

	public ProcessExecutionRule(ExecuteProcessOperator operator) {
		this.operator = operator;
	}

	@Override
	public void transformMD() {
	}
}
