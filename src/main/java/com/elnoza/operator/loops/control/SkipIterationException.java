package com.elnoza.operator.loops.control;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.Port;

/**
 * Thrown inside a loop's subprocess to end the current iteration early. The loop goes on with the
 * next iteration, and the skipped one adds no results.
 */
public class SkipIterationException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public SkipIterationException(String message) {
		super(message);
	}

	/** Drops what the skipped iteration left at the loop's inner sinks, so nothing is collected. */
	public void finishSkippedOperators(OperatorChain loop) {
		for (ExecutionUnit subprocess : loop.getSubprocesses()) {
			for (InputPort sink : subprocess.getInnerSinks().getAllPorts()) {
				sink.clear(Port.CLEAR_DATA);
			}
		}
	}
}
