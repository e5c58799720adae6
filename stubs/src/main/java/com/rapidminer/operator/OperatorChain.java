// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.operator.ports.InputPort;

/**
 * An operator that holds subprocesses and runs them.
 */
public abstract class OperatorChain extends Operator {

	private final ExecutionUnit[] subprocesses;

	public OperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description);
		subprocesses = new ExecutionUnit[subprocessNames.length];
		for (int i = 0; i < subprocessNames.length; i++) {
			subprocesses[i] = new ExecutionUnit(this, subprocessNames[i]);
		}
	}

	public ExecutionUnit getSubprocess(int index) {
		return subprocesses[index];
	}

	public List<ExecutionUnit> getSubprocesses() {
		return List.of(subprocesses);
	}

	public int getNumberOfSubprocesses() {
		return subprocesses.length;
	}

	/** All operators inside, at any depth. */
	public List<Operator> getAllInnerOperators() {
		List<Operator> result = new ArrayList<>();
		for (ExecutionUnit subprocess : subprocesses) {
			result.addAll(subprocess.getAllInnerOperators());
		}
		return result;
	}

	/** The errors of the operator and those at the inner sinks of its subprocesses. */
	@Override
	public List<ProcessSetupError> getErrorList() {
		List<ProcessSetupError> errors = super.getErrorList();
		for (ExecutionUnit subprocess : subprocesses) {
			for (InputPort sink : subprocess.getInnerSinks().getAllPorts()) {
				errors.addAll(sink.getErrors());
			}
		}
		return errors;
	}

	/** Runs the subprocesses in order. */
	@Override
	public void doWork() throws OperatorException {
		for (ExecutionUnit subprocess : subprocesses) {
			subprocess.execute();
		}
	}
}
