// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.rapidminer.Process;
import com.rapidminer.ProcessListener;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPortExtender;
import com.rapidminer.operator.ports.metadata.SubprocessTransformRule;

/**
 * The outermost operator of a process. Its subprocess's inner sources "input n" take the process's
 * inputs, and its inner sinks "result n" give the results.
 */
public class ProcessRootOperator extends OperatorChain {

	private Process process;
	private final List<ProcessListener> processListeners = new CopyOnWriteArrayList<>();

	public ProcessRootOperator() {
		this(new OperatorDescription("process", ProcessRootOperator.class, "Process"));
	}

	public ProcessRootOperator(OperatorDescription description) {
		super(description, "Main Process");
		new OutputPortExtender("input", getSubprocess(0).getInnerSources()).start();
		new InputPortExtender("result", getSubprocess(0).getInnerSinks()).start();
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
	}

	@Override
	public Process getProcess() {
		return process;
	}

	/** Makes this the root of the process, and its inner operators part of it. */
	public void setProcess(Process process) {
		this.process = process;
		for (Operator operator : getAllInnerOperators()) {
			operator.registerOperator(process);
		}
	}

	public void addProcessListener(ProcessListener listener) {
		processListeners.add(listener);
	}

	public void removeProcessListener(ProcessListener listener) {
		processListeners.remove(listener);
	}

	/** The listeners told about the runs of this process and the work of its operators. */
	public List<ProcessListener> getProcessListeners() {
		return processListeners;
	}

	/** Tells the listeners that the operator started its work. */
	public void processStartedOperator(Operator operator) {
		processListeners.forEach(listener -> listener.processStartedOperator(process, operator));
	}

	/** Tells the listeners that the operator finished its work. */
	public void processFinishedOperator(Operator operator) {
		processListeners.forEach(listener -> listener.processFinishedOperator(process, operator));
	}

	@Override
	public ProcessRootOperator getRoot() {
		return this;
	}
}
