// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.IncompatibleMDClassException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.MetaDataChangeListener;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.Precondition;

/**
 * The common part of input ports: the source they are connected to and their preconditions.
 */
public abstract class AbstractInputPort extends AbstractPort implements InputPort {

	private OutputPort source;
	private final List<Precondition> preconditions = new ArrayList<>();
	private final List<MetaDataChangeListener> listeners = new ArrayList<>();

	protected AbstractInputPort(Ports<? extends Port> owner, String name, boolean simulatesStack) {
		super(owner, name, simulatesStack);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Ports<InputPort> getPorts() {
		return (Ports<InputPort>) super.getPorts();
	}

	@Override
	public void receive(IOObject object) {
		setData(object);
	}

	@Override
	public IOObject getAnyDataOrNull() {
		return getRawData();
	}

	@Override
	public void receiveMD(MetaData metaData) {
		setMetaData(metaData);
		for (MetaDataChangeListener listener : new ArrayList<>(listeners)) {
			listener.informMetaDataChanged(metaData);
		}
	}

	@Override
	public void registerMetaDataChangeListener(MetaDataChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeMetaDataChangeListener(MetaDataChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public OutputPort getSource() {
		return source;
	}

	/** Set by the output port that connects to this one. */
	void connect(OutputPort source) {
		this.source = source;
	}

	@Override
	public boolean isConnected() {
		return source != null;
	}

	@Override
	public void addPrecondition(Precondition precondition) {
		preconditions.add(precondition);
	}

	@Override
	public Collection<Precondition> getAllPreconditions() {
		return preconditions;
	}

	@Override
	public void checkPreconditions() {
		MetaData metaData = getMetaData();
		for (Precondition precondition : preconditions) {
			try {
				precondition.check(metaData);
			} catch (RuntimeException e) {
				addError(new com.rapidminer.operator.ports.metadata.SimpleMetaDataError(
						com.rapidminer.operator.ProcessSetupError.Severity.WARNING, this, "exception_checking_precondition", e.toString()));
			}
		}
	}

	@Override
	public <T extends MetaData> T getMetaData(Class<T> desiredClass) throws IncompatibleMDClassException {
		MetaData metaData = getMetaData();
		if (metaData == null) {
			return null;
		}
		if (!desiredClass.isInstance(metaData)) {
			throw new IncompatibleMDClassException(desiredClass, this);
		}
		return desiredClass.cast(metaData);
	}
}
