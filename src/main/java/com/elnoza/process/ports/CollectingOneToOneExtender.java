/*
 * Gathers input data into collections on output ports. reset puts an empty IOObjectCollection on
 * each output whose pair is connected on both sides, delivers null when only the output is
 * connected, and clears unconnected outputs. Each collect call then appends every pair's current
 * input to the collection already on its output. Meta data rules wrap the input meta data in
 * CollectionMetaData.
 */
package com.elnoza.process.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;

import java.util.function.Function;

public class CollectingOneToOneExtender extends OneToOneExtender {

	public CollectingOneToOneExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}

	public void collect() {
		synchronized (this) {
			for (PortPair pair : getManagedPairs()) {
				IOObject data = pair.getInputPort().getRawData();
				if (data != null) {
					IOObject output = pair.getOutputPort().getRawData();
					// Without a collection left on the output by reset, the input data is dropped
					// and not added.
					if (output != null) {
						((IOObjectCollection<IOObject>) output).add(data);
						pair.getOutputPort().deliver(output);
					}
				}
				// Clearing the input each round keeps a value from being appended twice if collect
				// runs again before new data arrives.
				pair.getInputPort().clear(Port.CLEAR_DATA);
			}
		}
	}

	@Override
	public MDTransformationRule makePassThroughRule() {
		return super.makeTransformationRule(metaData -> new CollectionMetaData(metaData));
	}

	@Override
	public MDTransformationRule makeTransformationRule(Function<MetaData, MetaData> transformFunction) {
		// The wrapping happens first, so transformFunction receives the CollectionMetaData, not
		// the element meta data.
		return super.makeTransformationRule(metaData -> transformFunction.apply(new CollectionMetaData(metaData)));
	}

	public void reset() {
		for (PortPair pair : getManagedPairs()) {
			if (pair.getOutputPort().isConnected()) {
				if (pair.getInputPort().isConnected()) {
					pair.getOutputPort().deliver(new IOObjectCollection<IOObject>());
				} else {
					pair.getOutputPort().deliver(null);
				}
			} else {
				pair.getOutputPort().clear(Port.CLEAR_DATA);
			}
		}
	}
}
