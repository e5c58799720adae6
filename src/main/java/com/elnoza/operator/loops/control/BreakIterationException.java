package com.elnoza.operator.loops.control;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.Port;

/**
 * Thrown inside a loop's subprocess to end the loop. The loop keeps the results of the earlier
 * iterations and stops.
 */
public class BreakIterationException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public BreakIterationException(String message) {
		super(message);
	}

	/** Drops what the broken iteration left at the loop's inner sinks. */
	public void finishBrokenOperators(OperatorChain loop) {
		for (ExecutionUnit subprocess : loop.getSubprocesses()) {
			for (InputPort sink : subprocess.getInnerSinks().getAllPorts()) {
				sink.clear(Port.CLEAR_DATA);
			}
		}
	}
}
