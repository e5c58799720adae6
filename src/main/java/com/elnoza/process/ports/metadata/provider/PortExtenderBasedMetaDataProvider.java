/*
 * Supplies metadata for a parameter from one position of a one-to-many port extender, looked up by
 * index on every call so it follows rows added or removed later. Reads go through the extender's
 * metadata list and may be transformed; listener calls go to the input port of the row at the same
 * index, and are skipped when that row does not exist.
 */
package com.elnoza.process.ports.metadata.provider;

import com.elnoza.process.ports.OneToManyExtender;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.MetaDataChangeListener;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.MetaDataProvider;

import java.util.List;
import java.util.function.Function;

public class PortExtenderBasedMetaDataProvider implements MetaDataProvider {

	private Function<MetaData, MetaData> transformerFunction;
	private int portIndex;
	private OneToManyExtender extender;

	public PortExtenderBasedMetaDataProvider(final OneToManyExtender extender, int portIndex) {
		this(extender, portIndex, null);
	}

	public PortExtenderBasedMetaDataProvider(final OneToManyExtender extender, int portIndex, final Function<MetaData, MetaData> transformerFunction) {
		this.extender = extender;
		this.portIndex = portIndex;
		this.transformerFunction = transformerFunction;
	}

	@Override
	public MetaData getMetaData() {
		try {
			if (extender == null) {
				return null;
			}
			List<MetaData> metaDatas = extender.getMetaDataOrNull();
			// An index past the end, e.g. index 2 with only two entries, gives null instead of an
			// exception.
			if (metaDatas.size() <= portIndex) {
				return null;
			}
			MetaData metaData = metaDatas.get(portIndex);
			if (transformerFunction == null) {
				return metaData;
			} else {
				return transformerFunction.apply(metaData);
			}
		} catch (UserError e) {
			return null;
		}
	}

	@Override
	public void addMetaDataChangeListener(final MetaDataChangeListener l) {
		List<OneToManyExtender.PortRow> portRows = extender.getPortRows();
		if (portRows.size() > portIndex) {
			portRows.get(portIndex).getInputPort().registerMetaDataChangeListener(l);
		}
	}

	@Override
	public void removeMetaDataChangeListener(final MetaDataChangeListener l) {
		List<OneToManyExtender.PortRow> portRows = extender.getPortRows();
		if (portRows.size() > portIndex) {
			portRows.get(portIndex).getInputPort().removeMetaDataChangeListener(l);
		}
	}
}
