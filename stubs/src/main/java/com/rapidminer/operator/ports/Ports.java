// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports;

import java.util.List;

import com.rapidminer.tools.Observable;

/**
 * The input or output ports of one owner.
 */
public interface Ports<T extends Port> extends Observable<Port>, Iterable<T> {

	T createPort(String name);

	T createPort(String name, boolean add);

	/** A port that is kept even when it is not connected. */
	T createPassThroughPort(String name);

	void addPort(T port);

	void removePort(T port);

	T getPortByName(String name);

	T getPortByIndex(int index);

	int getNumberOfPorts();

	List<T> getAllPorts();

	PortOwner getOwner();

	void registerPortExtender(PortExtender extender);

	/** Tells the observers that ports or connections changed. */
	void fireUpdate();

	/** Clears each port as {@link Port#clear(int)} does. */
	void clear(int clearFlags);
}
