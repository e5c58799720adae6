// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps ports named "NAME 1", "NAME 2", … so that there is always one free port after the last
 * connected one.
 */
public class SinglePortExtender<T extends Port> extends GrowingPortExtender {

	private final Ports<T> ports;
	private final List<T> managedPorts = new ArrayList<>();

	public SinglePortExtender(String name, Ports<T> ports) {
		super(name, List.of(ports));
		this.ports = ports;
	}

	@Override
	int rowCount() {
		return managedPorts.size();
	}

	@Override
	boolean isInUse(int row) {
		return managedPorts.get(row).isConnected() || managedPorts.get(row).isLocked();
	}

	@Override
	void addRow(String portName) {
		managedPorts.add(ports.createPort(portName));
	}

	@Override
	void removeLastRow() {
		ports.removePort(managedPorts.remove(managedPorts.size() - 1));
	}

	public List<T> getManagedPorts() {
		return managedPorts;
	}

	protected Ports<T> getPorts() {
		return ports;
	}
}
