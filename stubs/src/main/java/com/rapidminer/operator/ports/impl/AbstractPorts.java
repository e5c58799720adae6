// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.PortExtender;
import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.tools.AbstractObservable;

/**
 * The common part of a port group.
 */
public abstract class AbstractPorts<T extends Port> extends AbstractObservable<Port> implements Ports<T> {

	private final PortOwner owner;
	private final List<T> ports = new ArrayList<>();
	private final List<PortExtender> extenders = new ArrayList<>();

	protected AbstractPorts(PortOwner owner) {
		this.owner = owner;
	}

	protected abstract T newPort(String name);

	@Override
	public T createPort(String name) {
		return createPort(name, true);
	}

	@Override
	public T createPort(String name, boolean add) {
		T port = newPort(name);
		if (add) {
			addPort(port);
		}
		return port;
	}

	@Override
	public T createPassThroughPort(String name) {
		return createPort(name);
	}

	@Override
	public void addPort(T port) {
		// A name already used in the group gives an IllegalArgumentException in this stub, whereas
		// the host platform throws its own PortException for this case.
		if (getPortByName(port.getName()) != null) {
			throw new IllegalArgumentException("Port name already used: " + port.getName());
		}
		ports.add(port);
		fireUpdate();
	}

	@Override
	public void removePort(T port) {
		ports.remove(port);
		fireUpdate();
	}

	@Override
	public T getPortByName(String name) {
		for (T port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}

	@Override
	public T getPortByIndex(int index) {
		return ports.get(index);
	}

	@Override
	public int getNumberOfPorts() {
		return ports.size();
	}

	@Override
	public List<T> getAllPorts() {
		return new ArrayList<>(ports);
	}

	@Override
	public Iterator<T> iterator() {
		return getAllPorts().iterator();
	}

	@Override
	public PortOwner getOwner() {
		return owner;
	}

	@Override
	public void registerPortExtender(PortExtender extender) {
		extenders.add(extender);
	}

	@Override
	public void fireUpdate() {
		fireUpdate(null);
	}

	@Override
	public void clear(int clearFlags) {
		for (T port : ports) {
			port.clear(clearFlags);
		}
	}
}
