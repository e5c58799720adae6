// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps ports named "NAME 1", "NAME 2", … so that there is always one free port after the last
 * connected one.
 */
public class SinglePortExtender<T extends Port> implements PortExtender {

	private final String name;
	private final Ports<T> ports;
	private final List<T> managedPorts = new ArrayList<>();
	private int minimum = 0;
	private boolean changing;

	public SinglePortExtender(String name, Ports<T> ports) {
		this.name = name;
		this.ports = ports;
		ports.registerPortExtender(this);
	}

	public void start() {
		ports.addObserver((observable, argument) -> updatePorts(), false);
		updatePorts();
	}

	@Override
	public String getNamePrefix() {
		return name + " ";
	}

	@Override
	public void ensureMinimumNumberOfPorts(int minimum) {
		this.minimum = minimum;
		updatePorts();
	}

	protected void updatePorts() {
		if (changing) {
			return;
		}
		changing = true;
		int needed = minimum;
		for (int i = 0; i < managedPorts.size(); i++) {
			if (managedPorts.get(i).isConnected() || managedPorts.get(i).isLocked()) {
				needed = Math.max(needed, i + 1);
			}
		}
		needed++;
		while (managedPorts.size() > needed) {
			ports.removePort(managedPorts.remove(managedPorts.size() - 1));
		}
		while (managedPorts.size() < needed) {
			managedPorts.add(ports.createPort(name + " " + (managedPorts.size() + 1)));
		}
		changing = false;
	}

	public List<T> getManagedPorts() {
		return managedPorts;
	}

	protected Ports<T> getPorts() {
		return ports;
	}
}
