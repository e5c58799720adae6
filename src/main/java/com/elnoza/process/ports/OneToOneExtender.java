package com.elnoza.process.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * Pairs of input and output ports named "name 1", "name 2", … that grow as they are connected.
 * Each input belongs to the output of the same number.
 */
public class OneToOneExtender extends PortPairExtender {

	public OneToOneExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}

	public OneToOneExtender(String name, InputPorts inPorts, OutputPorts outPorts, MetaData preconditionMetaData) {
		super(name, inPorts, outPorts, preconditionMetaData);
	}

	public OneToOneExtender startAndReturn() {
		start();
		return this;
	}

	/**
	 * Delivers to each output the input's metadata changed by the function; an output whose input
	 * has none gets none.
	 */
	public MDTransformationRule makeTransformationRule(Function<MetaData, MetaData> transformFunction) {
		return () -> {
			for (PortPair pair : getManagedPairs()) {
				MetaData metaData = pair.getInputPort().getMetaData();
				MetaData result = null;
				if (metaData != null) {
					result = transformFunction.apply(metaData.clone());
					result.addToHistory(pair.getOutputPort());
				}
				pair.getOutputPort().deliverMD(result);
			}
		};
	}

	/** The data at each input, null where there is none, in port order. */
	public <T extends IOObject> List<T> getDataOrNull(Class<T> desiredClass) throws UserError {
		List<T> results = new LinkedList<>();
		for (PortPair pair : getManagedPairs()) {
			results.add(pair.getInputPort().getDataOrNull(desiredClass));
		}
		return results;
	}

	/** The data at the inputs that have any, in port order. */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		List<T> results = new LinkedList<>();
		for (PortPair pair : getManagedPairs()) {
			T data = pair.getInputPort().getDataOrNull(desiredClass);
			if (data != null) {
				results.add(data);
			}
		}
		return results;
	}

	/** Delivers the objects to the outputs in order; null clears an output. */
	public void deliver(List<? extends IOObject> ioObjects) {
		List<PortPair> pairs = getManagedPairs();
		for (int i = 0; i < ioObjects.size() && i < pairs.size(); i++) {
			pairs.get(i).getOutputPort().deliver(ioObjects.get(i));
		}
	}

	/** Whether any output is connected. */
	public boolean isConnected() {
		for (PortPair pair : getManagedPairs()) {
			if (pair.getOutputPort().isConnected()) {
				return true;
			}
		}
		return false;
	}
}
