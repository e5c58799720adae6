// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.List;

/**
 * The common part of the port extenders: rows of ports named "NAME 1", "NAME 2", … that grow and
 * shrink so that there is always one free row after the last one in use.
 */
abstract class GrowingPortExtender implements PortExtender {

	private final String name;
	private final List<? extends Ports<?>> groups;
	private int minimum = 0;
	private boolean changing;

	GrowingPortExtender(String name, List<? extends Ports<?>> groups) {
		this.name = name;
		this.groups = groups;
		groups.forEach(ports -> ports.registerPortExtender(this));
	}

	public void start() {
		groups.forEach(ports -> ports.addObserver((observable, argument) -> updatePorts(), false));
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
		for (int i = 0; i < rowCount(); i++) {
			if (isInUse(i)) {
				needed = Math.max(needed, i + 1);
			}
		}
		needed++;
		while (rowCount() > needed) {
			removeLastRow();
		}
		while (rowCount() < needed) {
			addRow(name + " " + (rowCount() + 1));
		}
		changing = false;
	}

	abstract int rowCount();

	/** Whether a port of the row is connected or locked. */
	abstract boolean isInUse(int row);

	abstract void addRow(String portName);

	abstract void removeLastRow();
}
