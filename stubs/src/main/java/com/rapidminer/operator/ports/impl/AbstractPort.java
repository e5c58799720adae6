// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.MetaDataError;

/**
 * The common part of ports: name, data, metadata and errors.
 */
public abstract class AbstractPort implements Port {

	private final Ports<? extends Port> ports;
	private String name;
	private final boolean simulatesStack;
	private IOObject data;
	private MetaData metaData;
	private MetaData realMetaData;
	private boolean locked;
	private final List<MetaDataError> errors = new ArrayList<>();

	protected AbstractPort(Ports<? extends Port> owner, String name, boolean simulatesStack) {
		this.ports = owner;
		this.name = name;
		this.simulatesStack = simulatesStack;
	}

	@Override
	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	@Override
	public Ports<? extends Port> getPorts() {
		return ports;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void lock() {
		locked = true;
	}

	@Override
	public void unlock() {
		locked = false;
	}

	@Override
	public boolean simulatesStack() {
		return simulatesStack;
	}

	@Override
	public IOObject getRawData() {
		return data;
	}

	protected void setData(IOObject data) {
		this.data = data;
	}

	@Override
	public <T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError {
		if (data == null) {
			return null;
		}
		if (desiredClass.isInstance(data)) {
			return desiredClass.cast(data);
		}
		if (data instanceof IOObjectCollection && !((IOObjectCollection<?>) data).getObjects().isEmpty()
				&& desiredClass.isInstance(((IOObjectCollection<?>) data).getElement(0, true))) {
			return desiredClass.cast(((IOObjectCollection<?>) data).getElement(0, true));
		}
		throw new UserError(ports.getOwner().getOperator(), 156, data.getClass().getSimpleName(), getName(), desiredClass.getSimpleName());
	}

	@Override
	public <T extends IOObject> T getData(Class<T> desiredClass) throws UserError {
		T result = getDataOrNull(desiredClass);
		if (result == null) {
			throw new UserError(ports.getOwner().getOperator(), 149, getName());
		}
		return result;
	}

	@Override
	public MetaData getMetaData() {
		return metaData;
	}

	protected void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public MetaData getRealMetaData() {
		return realMetaData;
	}

	public void setRealMetaData(MetaData realMetaData) {
		this.realMetaData = realMetaData;
	}

	@Override
	public void clear(int clearFlags) {
		if ((clearFlags & CLEAR_DATA) != 0) {
			data = null;
		}
		if ((clearFlags & CLEAR_METADATA) != 0) {
			metaData = null;
		}
		if ((clearFlags & CLEAR_REAL_METADATA) != 0) {
			realMetaData = null;
		}
		if ((clearFlags & (CLEAR_META_DATA_ERRORS | CLEAR_SIMPLE_ERRORS)) != 0) {
			errors.clear();
		}
	}

	@Override
	public void addError(MetaDataError error) {
		errors.add(error);
	}

	@Override
	public Collection<MetaDataError> getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return ports.getOwner().getName() + "." + name;
	}
}
