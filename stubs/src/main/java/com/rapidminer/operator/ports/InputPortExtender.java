// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;

/**
 * A growing group of input ports, each with an optional precondition.
 */
public class InputPortExtender extends SinglePortExtender<InputPort> {

	private final MetaData preconditionMetaData;
	private final boolean firstIsMandatory;

	public InputPortExtender(String name, Ports<InputPort> ports) {
		this(name, ports, null, false);
	}

	public InputPortExtender(String name, Ports<InputPort> ports, MetaData preconditionMetaData, boolean firstIsMandatory) {
		super(name, ports);
		this.preconditionMetaData = preconditionMetaData;
		this.firstIsMandatory = firstIsMandatory;
	}

	@Override
	protected void updatePorts() {
		int before = getManagedPorts().size();
		super.updatePorts();
		if (preconditionMetaData != null) {
			for (int i = before; i < getManagedPorts().size(); i++) {
				InputPort port = getManagedPorts().get(i);
				port.addPrecondition(new SimplePrecondition(port, preconditionMetaData, i == 0 && firstIsMandatory));
			}
		}
	}

	/** The data at the ports, collections unfolded when asked. */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass, boolean unfold) throws UserError {
		List<T> result = new ArrayList<>();
		for (InputPort port : getManagedPorts()) {
			IOObject data = port.getRawData();
			if (data instanceof IOObjectCollection && unfold) {
				for (IOObject element : ((IOObjectCollection<?>) data).getObjects()) {
					if (desiredClass.isInstance(element)) {
						result.add(desiredClass.cast(element));
					}
				}
			} else if (data != null) {
				result.add(port.getData(desiredClass));
			}
		}
		return result;
	}

	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		return getData(desiredClass, false);
	}

	/** The metadata at the connected ports, collections unfolded when asked. */
	public List<MetaData> getMetaData(boolean unfold) {
		List<MetaData> result = new ArrayList<>();
		for (InputPort port : getManagedPorts()) {
			MetaData metaData = port.getMetaData();
			if (metaData instanceof CollectionMetaData && unfold) {
				result.add(((CollectionMetaData) metaData).getElementMetaDataRecursive());
			} else if (metaData != null) {
				result.add(metaData);
			}
		}
		return result;
	}
}
