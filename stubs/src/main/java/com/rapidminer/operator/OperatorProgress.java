// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * The progress of an operator's work; each step checks whether the process was stopped.
 */
public class OperatorProgress {

	private final Operator operator;
	private int total;
	private int completed;

	OperatorProgress(Operator operator) {
		this.operator = operator;
	}

	public void setTotal(int total) {
		this.total = total;
		this.completed = 0;
	}

	public void setCompleted(int completed) throws ProcessStoppedException {
		this.completed = completed;
		operator.checkForStop();
	}

	public void step() throws ProcessStoppedException {
		setCompleted(completed + 1);
	}

	public void step(int steps) throws ProcessStoppedException {
		setCompleted(completed + steps);
	}

	public void complete() {
		completed = total;
	}
}
