package com.elnoza.metadata;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.UndefinedParameterError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Transformation for MetaData trying to union all example sets on attribute level. Attributes with
 * the same name but a different value type are renamed using a suffix.
 *
 */
public class UnionExampleSetsRule implements MDTransformationRule {

	private final InputPortExtender inputPortExtender;
	private final InputPort[] inputPorts;
	private final OutputPort outputPort;
	private String suffixForDuplicates;
	private boolean failOnDifferentTypes;
	private final Operator operator;
	private String parameterNameSuffix;
	private String parameterNameDifferentTypes;

	/**
	 * Uses a fixed suffix, never fails on differing types and reports no errors, since there is no
	 * operator.
	 */
	public UnionExampleSetsRule(InputPortExtender inputPortExtender, OutputPort outputPort, String suffixForDuplicates, InputPort... inputPorts) {
		super();
		this.inputPortExtender = inputPortExtender;
		this.inputPorts = inputPorts;
		this.outputPort = outputPort;
		this.suffixForDuplicates = suffixForDuplicates;
		this.failOnDifferentTypes = false;
		this.operator = null;
	}

	/**
	 * The suffix and the fail flag are read from the operator's parameters on every transformMD
	 * call.
	 */
	public UnionExampleSetsRule(Operator operator, String parameterNameSuffix, String parameterNameDifferentTypes, InputPortExtender inputPortExtender, OutputPort outputPort, InputPort... inputPorts) {
		super();
		this.inputPortExtender = inputPortExtender;
		this.inputPorts = inputPorts;
		this.outputPort = outputPort;
		this.operator = operator;
		this.parameterNameDifferentTypes = parameterNameDifferentTypes;
		this.parameterNameSuffix = parameterNameSuffix;
	}

	@Override
	public void transformMD() {

		if (operator != null) {
			try {
				suffixForDuplicates = operator.getParameterAsString(parameterNameSuffix);
			} catch (UndefinedParameterError e) {
				// Fallback suffix for when the suffix parameter is undefined.
				suffixForDuplicates = " set suffix ";
			}
			if (parameterNameDifferentTypes != null) {
				failOnDifferentTypes = operator.getParameterAsBoolean(parameterNameDifferentTypes);
			} else {
				failOnDifferentTypes = false;
			}

		}

		// collect all meta data object which are relevant for this rule
		List<MetaData> metaDatas;
		if (inputPortExtender != null) {
			metaDatas = inputPortExtender.getMetaData(true);
		} else {
			metaDatas = new LinkedList<>();
		}
		// Meta data of the extra ports comes after the extender's, so extender inputs decide which
		// occurrence of a name is first. Null meta data is skipped below.
		if (inputPorts != null) {
			for (InputPort inputPort : inputPorts) {
				metaDatas.add(inputPort.getMetaData());
			}
		}

		// Counter for a name's first occurrence; the first renamed copy therefore gets suffix 1.
		Integer one = new Integer(1);

		// this will be the result object
		ExampleSetMetaData unionedEmd = new ExampleSetMetaData();

		// helper structures
		HashMap<String, Integer> attributeNames = new HashMap<>();
		// Per original name, the renamed names already added for it.
		HashMap<String, LinkedHashSet<String>> renamedNamesMappedToOriginialName = new HashMap<>();
		HashMap<String, AttributeMetaData> mappedAttributes = new HashMap<>();

		// combine all extended input
		for (MetaData metaData : metaDatas) {
			if (metaData == null || !(metaData instanceof ExampleSetMetaData)) {
				continue;
			}
			ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
			for (AttributeMetaData amd : emd.getAllAttributes()) {
				// get the amount of past attribute with the given name
				Integer suffixCounter = attributeNames.get(amd.getName());
				if (suffixCounter == null) {
					// first occurrence
					attributeNames.put(amd.getName(), one);
					unionedEmd.addAttribute(amd);
					mappedAttributes.put(amd.getName(), amd);
					LinkedHashSet<String> renamedNames = new LinkedHashSet<>();
					renamedNamesMappedToOriginialName.put(amd.getName(), renamedNames);
				} else {
					// compare the value type with the first occurrence and rename the attribute if
					// they differ
					if (unionedEmd.getAttributeByName(amd.getName()).getValueType() != amd.getValueType()) {
						boolean addAttribute = true;
						HashSet<String> renamedNames = renamedNamesMappedToOriginialName.get(amd.getName());
						if (renamedNames == null) {
							renamedNames = new HashSet<>();
						}
						// A value type that an earlier renamed copy already covers is not added
						// again.
						for (String renamedName : renamedNames) {
							// amd has already been renamed once. As earlier attributes, we check
							// if it is valueType compatible. If it is, we don't need to add it
							// again.
							if (mappedAttributes.get(renamedName).getValueType() == amd.getValueType()) {
								addAttribute = false;
							}
						}
						if (addAttribute) {
							// When failing on differing types, an error is reported and the
							// attribute is left out rather than renamed.
							if (failOnDifferentTypes) {
								// report the incompatible types instead of renaming
								if (operator != null) {
									operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
											"toolkit.union_incompatible_attribute_types"));
								}

							} else {
								// E.g. "age" integer, then "age" nominal with suffix "_" gives
								// "age_1"; a third value type would give "age_2".
								attributeNames.put(amd.getName(), suffixCounter + 1);
								amd = amd.clone();
								// add the suffix counter
								amd.setName(amd.getName() + suffixForDuplicates + suffixCounter);
								unionedEmd.addAttribute(amd);
								renamedNames.add(amd.getName());
								mappedAttributes.put(amd.getName(), amd);
							}
						}
					}
					// else: we don't need to add this attribute, because it has the same name and
					// type as a previously added attribute
				}
			}
		}

		outputPort.deliverMD(finalTransform(unionedEmd));
	}

	/**
	 * Can be overridden to put some transformations on successful generated {@link MetaData}.
	 */
	protected ExampleSetMetaData finalTransform(ExampleSetMetaData emd) {
		return emd;
	}
}
