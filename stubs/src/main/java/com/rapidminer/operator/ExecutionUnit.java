// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.operator.ports.impl.InputPortsImpl;
import com.rapidminer.operator.ports.impl.OutputPortsImpl;

/**
 * A subprocess of an operator chain: its operators, and the inner sources and sinks that connect
 * them to the chain.
 */
public class ExecutionUnit {

	private final OperatorChain enclosingOperator;
	private final String name;
	private final List<Operator> operators = new ArrayList<>();

	private final PortOwner portOwner = new PortOwner() {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Operator getOperator() {
			return enclosingOperator;
		}

		@Override
		public ExecutionUnit getConnectionContext() {
			return ExecutionUnit.this;
		}
	};

	private final OutputPorts innerSources = new OutputPortsImpl(portOwner);
	private final InputPorts innerSinks = new InputPortsImpl(portOwner);

	public ExecutionUnit(OperatorChain enclosingOperator, String name) {
		this.enclosingOperator = enclosingOperator;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public OperatorChain getEnclosingOperator() {
		return enclosingOperator;
	}

	public OutputPorts getInnerSources() {
		return innerSources;
	}

	public InputPorts getInnerSinks() {
		return innerSinks;
	}

	public void addOperator(Operator operator) {
		operators.add(operator);
		operator.setEnclosingProcess(this);
	}

	public List<Operator> getOperators() {
		return new ArrayList<>(operators);
	}

	public List<Operator> getEnabledOperators() {
		List<Operator> enabled = new ArrayList<>();
		for (Operator operator : operators) {
			if (operator.isEnabled()) {
				enabled.add(operator);
			}
		}
		return enabled;
	}

	/** All operators inside, at any depth. */
	public List<Operator> getAllInnerOperators() {
		List<Operator> result = new ArrayList<>();
		for (Operator operator : operators) {
			result.add(operator);
			if (operator instanceof OperatorChain) {
				result.addAll(((OperatorChain) operator).getAllInnerOperators());
			}
		}
		return result;
	}

	/**
	 * The operators in an order that runs each after those it receives from, otherwise in the order
	 * they were added.
	 */
	public List<Operator> topologicalSort() {
		List<Operator> sorted = new ArrayList<>();
		Set<Operator> placed = new HashSet<>();
		while (sorted.size() < operators.size()) {
			Operator next = null;
			for (Operator candidate : operators) {
				if (!placed.contains(candidate) && predecessorsPlaced(candidate, placed)) {
					next = candidate;
					break;
				}
			}
			if (next == null) {
				for (Operator candidate : operators) {
					if (!placed.contains(candidate)) {
						next = candidate;
						break;
					}
				}
			}
			sorted.add(next);
			placed.add(next);
		}
		return sorted;
	}

	private boolean predecessorsPlaced(Operator operator, Set<Operator> placed) {
		for (InputPort port : operator.getInputPorts().getAllPorts()) {
			OutputPort source = port.getSource();
			if (source != null) {
				Operator predecessor = source.getPorts().getOwner().getOperator();
				if (predecessor != enclosingOperator && operators.contains(predecessor) && !placed.contains(predecessor)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Puts copies of the operators and of the connections between them and the inner ports into the copy. */
	void copyInto(ExecutionUnit copy, boolean forParallelExecution) {
		List<OutputPort> sources = new ArrayList<>(innerSources.getAllPorts());
		for (Operator operator : operators) {
			copy.addOperator(operator.cloneOperator(operator.getName(), forParallelExecution));
			sources.addAll(operator.getOutputPorts().getAllPorts());
		}
		// extenders add ports as the earlier ones get connected, so a connection may wait for its ports
		boolean connected = true;
		while (connected) {
			connected = false;
			for (Iterator<OutputPort> iterator = sources.iterator(); iterator.hasNext();) {
				OutputPort source = iterator.next();
				InputPort destination = source.getDestination();
				if (destination == null) {
					iterator.remove();
					continue;
				}
				OutputPort from = (OutputPort) portsOfCopy(source.getPorts(), copy).getPortByName(source.getName());
				InputPort to = (InputPort) portsOfCopy(destination.getPorts(), copy).getPortByName(destination.getName());
				if (from != null && to != null) {
					from.connectTo(to);
					iterator.remove();
					connected = true;
				}
			}
		}
	}

	/** The ports of the copy that stand where these ports stand in this subprocess. */
	private Ports<? extends Port> portsOfCopy(Ports<? extends Port> ports, ExecutionUnit copy) {
		if (ports == innerSources) {
			return copy.innerSources;
		}
		if (ports == innerSinks) {
			return copy.innerSinks;
		}
		Operator operator = copy.operators.get(operators.indexOf(ports.getOwner().getOperator()));
		return ports instanceof InputPorts ? operator.getInputPorts() : operator.getOutputPorts();
	}

	/** Clears the inner ports and those of the operators, as {@link Port#clear(int)} does. */
	public void clear(int clearFlags) {
		innerSources.clear(clearFlags);
		innerSinks.clear(clearFlags);
		for (Operator operator : operators) {
			operator.getInputPorts().clear(clearFlags);
			operator.getOutputPorts().clear(clearFlags);
		}
	}

	/** Lets go of the data at the ports inside. */
	public void freeMemory() {
		clear(Port.CLEAR_DATA);
	}

	/** Runs the enabled operators in order. */
	public void execute() throws OperatorException {
		for (Operator operator : topologicalSort()) {
			operator.execute();
		}
	}

	/** Runs the operators' metadata rules in order. */
	public void transformMetaData() {
		for (Operator operator : topologicalSort()) {
			operator.transformMetaData();
		}
		for (InputPort sink : getInnerSinks().getAllPorts()) {
			sink.clear(Port.CLEAR_META_DATA_ERRORS);
			sink.checkPreconditions();
		}
	}

	/** Brings the subprocess to the front of a GUI; without a GUI nothing happens. */
	public void bringToFront() {
	}

	/** Moves the operators to run right after the given one, or first when it is null. */
	public void bringToFront(Collection<Operator> movedOperators, Operator insertAfter) {
		operators.removeAll(movedOperators);
		operators.addAll(insertAfter == null ? 0 : operators.indexOf(insertAfter) + 1, movedOperators);
		com.rapidminer.Process process = enclosingOperator.getProcess();
		if (process != null) {
			process.fireExecutionOrderChanged(this);
		}
	}
}
