/*
 * Supplies metadata for a parameter by reading it from one input port on each request, optionally
 * passing it through a transformer function first. Listener registration is forwarded straight to
 * that port, so listeners hear the port's own metadata changes rather than the transformed result.
 */
package com.elnoza.process.ports.metadata.provider;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.MetaDataChangeListener;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.MetaDataProvider;

import java.util.function.Function;

public class PortBasedMetaDataProvider implements MetaDataProvider {

	private final InputPort port;
	private Function<MetaData, MetaData> transformerFunction;

	public PortBasedMetaDataProvider(final InputPort port) {
		this(port, null);
	}

	public PortBasedMetaDataProvider(final InputPort port, final Function<MetaData, MetaData> transformerFunction) {
		this.port = port;
		this.transformerFunction = transformerFunction;
	}

	@Override
	public MetaData getMetaData() {
		// With no port there is nothing to read, so null is returned; a null transformer returns
		// the port's metadata unchanged.
		if (port != null) {
			MetaData metaData = port.getMetaData();
			if (transformerFunction != null) {
				return transformerFunction.apply(metaData);
			} else {
				return metaData;
			}
		}
		return null;
	}

	@Override
	public void addMetaDataChangeListener(final MetaDataChangeListener l) {
		port.registerMetaDataChangeListener(l);
	}

	@Override
	public void removeMetaDataChangeListener(final MetaDataChangeListener l) {
		port.removeMetaDataChangeListener(l);
	}

	public InputPort getInputPort() {
		return port;
	}
}
