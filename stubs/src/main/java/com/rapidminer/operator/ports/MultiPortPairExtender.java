// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the multi port pair extenders: ports named "NAME n" in one group, each paired
 * with a port of that name in every one of several other groups, with one free pair after the last
 * connected one.
 */
abstract class MultiPortPairExtender<S extends Port, M extends Port> extends GrowingPortExtender {

	private final Ports<S> singlePorts;
	private final List<Ports<M>> multiPorts;
	private final List<S> managedSingles = new ArrayList<>();
	private final List<List<M>> managedMultis = new ArrayList<>();

	MultiPortPairExtender(String name, Ports<S> singlePorts, List<Ports<M>> multiPorts) {
		super(name, concat(singlePorts, multiPorts));
		this.singlePorts = singlePorts;
		this.multiPorts = multiPorts;
	}

	private static List<Ports<?>> concat(Ports<?> first, List<? extends Ports<?>> others) {
		List<Ports<?>> all = new ArrayList<>();
		all.add(first);
		all.addAll(others);
		return all;
	}

	@Override
	int rowCount() {
		return managedSingles.size();
	}

	@Override
	boolean isInUse(int row) {
		return managedSingles.get(row).isConnected() || managedMultis.get(row).stream().anyMatch(Port::isConnected);
	}

	@Override
	void addRow(String portName) {
		managedSingles.add(singlePorts.createPort(portName));
		List<M> ports = new ArrayList<>();
		multiPorts.forEach(group -> ports.add(group.createPort(portName)));
		managedMultis.add(ports);
	}

	@Override
	void removeLastRow() {
		int last = managedSingles.size() - 1;
		singlePorts.removePort(managedSingles.remove(last));
		List<M> ports = managedMultis.remove(last);
		for (int j = 0; j < multiPorts.size(); j++) {
			multiPorts.get(j).removePort(ports.get(j));
		}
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
