package com.elnoza.metadata;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.MetaDataChangeListener;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.MetaDataProvider;

import java.util.List;

/**
 * Meta data provider for ParameterType to transform InputPortExtender MetaData into one ExampleSet
 * or MetaData.
 *
 */
public class PortExtenderMetaDataProvider implements MetaDataProvider {

	/** Port Extender which will provide for parameter list of values */
	private InputPortExtender extender;

	/**
	 * To determine if this Operator is ExampleSets intersect (true) or union (false) of their
	 * Attributes.
	 */
	private boolean intersect;

	/**
	 * With intersect only attributes common to all example sets are kept; otherwise the attributes
	 * of every set are added together.
	 */
	public PortExtenderMetaDataProvider(InputPortExtender extender, boolean intersect) {
		this.extender = extender;
		this.intersect = intersect;
	}

	@Override
	public MetaData getMetaData() {
		if (extender != null) {
			List<MetaData> metaDatas = extender.getMetaData(true);

			// Tries to merge several ExampleSets attributes to one
			ExampleSetMetaData emdReferenceSet = new ExampleSetMetaData();
			boolean isExampleSet = false;
			for (MetaData metaData : metaDatas) {
				if (metaData instanceof ExampleSetMetaData) {
					ExampleSetMetaData emdNewSet = (ExampleSetMetaData) metaData;
					// Keeps the attributes of the new set that the accumulated set also has,
					// taking the accumulated meta data; e.g. {a,b,c} then {b,c,d} gives {b,c}.
					if (isExampleSet && intersect) {
						ExampleSetMetaData emdIntersectedSet = new ExampleSetMetaData();
						for (AttributeMetaData amd : emdNewSet.getAllAttributes()) {
							AttributeMetaData amdReferenceSet = emdReferenceSet.getAttributeByName(amd.getName());
							if (amdReferenceSet != null) {
								emdIntersectedSet.addAttribute(amdReferenceSet);
							}
						}
						emdReferenceSet = emdIntersectedSet;
						continue;
					}
					emdReferenceSet.addAllAttributes(emdNewSet.getAllAttributes());
					isExampleSet = true;
				}
			}
			// If no input is an example set, the first meta data is returned, or null when there
			// is none.
			if (isExampleSet) {
				return emdReferenceSet;
			}
			if (metaDatas.isEmpty())
				return null;
			return metaDatas.get(0);
		}
		return null;
	}

	@Override
	public void addMetaDataChangeListener(MetaDataChangeListener l) {
		for (InputPort inputPort : extender.getManagedPorts()) {
			inputPort.registerMetaDataChangeListener(l);
		}
	}

	@Override
	public void removeMetaDataChangeListener(MetaDataChangeListener l) {
		for (InputPort inputPort : extender.getManagedPorts()) {
			inputPort.removeMetaDataChangeListener(l);
		}
	}
}
