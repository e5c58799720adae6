/*
 * Input port that stores received data and supplies meta data lazily. receive stores the object
 * and computes real meta data at once only in the collect-after-execution debug mode; otherwise it
 * clears that value. getMetaData, when data is present and the caller is not on the Swing event
 * thread, returns the stored real meta data or derives it from the data and caches it. On the
 * event thread, or without data, it falls back to the inherited meta data.
 */
package com.elnoza.process.ports;

import com.rapidminer.operator.DebugMode;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.impl.AbstractInputPort;
import com.rapidminer.operator.ports.metadata.MetaData;

import javax.swing.SwingUtilities;

public class SortedInputPort extends AbstractInputPort {

	public SortedInputPort(Ports<? extends Port> owner, String name, boolean simulatesStack) {
		super(owner, name, simulatesStack);
	}

	@Override
	protected void setName(String name) {
		super.setName(name);
	}

	@Override
	public void receive(IOObject object) {
		setData(object);
		com.rapidminer.Process process = getPorts().getOwner().getOperator().getProcess();
		if (process != null && process.getDebugMode() == DebugMode.COLLECT_METADATA_AFTER_EXECUTION) {
			if (object == null) {
				setRealMetaData(null);
			} else {
				MetaData forIOObject = MetaData.forIOObject(object);
				setRealMetaData(forIOObject);
			}
		} else {
			// Clearing here means a value from earlier data is never returned, and getMetaData
			// recomputes it on demand.
			setRealMetaData(null);
		}
	}

	@Override
	public MetaData getMetaData() {
		IOObject data = getRawData();
		if (data != null && !SwingUtilities.isEventDispatchThread()) {
			MetaData realMetaData = getRealMetaData();
			if (realMetaData != null) {
				return realMetaData;
			} else {
				setRealMetaData(MetaData.forIOObject(data, true));
				return getRealMetaData();
			}
		} else {
			return super.getMetaData();
		}
	}

}
