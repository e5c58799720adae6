// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the multi port pair extenders: ports named "NAME n" in one group, each paired
 * with a port of that name in every one of several other groups, with one free pair after the last
 * connected one.
 */
abstract class MultiPortPairExtender<S extends Port, M extends Port> implements PortExtender {

	private final String name;
	private final Ports<S> singlePorts;
	private final List<Ports<M>> multiPorts;
	private final List<S> managedSingles = new ArrayList<>();
	private final List<List<M>> managedMultis = new ArrayList<>();
	private int minimum = 0;
	private boolean changing;

	MultiPortPairExtender(String name, Ports<S> singlePorts, List<Ports<M>> multiPorts) {
		this.name = name;
		this.singlePorts = singlePorts;
		this.multiPorts = multiPorts;
		singlePorts.registerPortExtender(this);
		multiPorts.forEach(ports -> ports.registerPortExtender(this));
	}

	public void start() {
		singlePorts.addObserver((observable, argument) -> updatePorts(), false);
		multiPorts.forEach(ports -> ports.addObserver((observable, argument) -> updatePorts(), false));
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

	private void updatePorts() {
		if (changing) {
			return;
		}
		changing = true;
		int needed = minimum;
		for (int i = 0; i < managedSingles.size(); i++) {
			if (managedSingles.get(i).isConnected() || managedMultis.get(i).stream().anyMatch(Port::isConnected)) {
				needed = Math.max(needed, i + 1);
			}
		}
		needed++;
		while (managedSingles.size() > needed) {
			int last = managedSingles.size() - 1;
			singlePorts.removePort(managedSingles.remove(last));
			List<M> ports = managedMultis.remove(last);
			for (int j = 0; j < multiPorts.size(); j++) {
				multiPorts.get(j).removePort(ports.get(j));
			}
		}
		while (managedSingles.size() < needed) {
			String portName = name + " " + (managedSingles.size() + 1);
			managedSingles.add(singlePorts.createPort(portName));
			List<M> ports = new ArrayList<>();
			multiPorts.forEach(group -> ports.add(group.createPort(portName)));
			managedMultis.add(ports);
		}
		changing = false;
	}

	/** The ports of the single group, in order. */
	List<S> getSingles() {
		return managedSingles;
	}

	/** For each port of the single group, its partners, one in each other group. */
	List<List<M>> getMultis() {
		return managedMultis;
	}
}
