/*
 * Builds a lagged copy of an example set in which chosen attributes take their values from rows
 * further up (positive lag) or further down (negative lag). Either one parameter lag applies to
 * the attributes picked by the subset selector, or a connected definition example set pairs
 * attribute names with their own lags. doWork groups attributes by lag, plans the output columns
 * and the source-to-target name maps, and then fills an ExampleSetCreator. Negative lags are
 * written first, then one pass copies the original values and the positive-lag values from per-lag
 * queues, and then optional trailing rows are added. An unchanged copy of the input goes out on a
 * second port.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.IncompatibleMDClassException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.tools.Ontology;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LagOperator extends LicensedOperator {


	public static final String PARAMETER_LAG = "attribute_lag";
	public static final String PARAMETER_EXTEND_EXAMPLESET = "extend_exampleset";
	public static final String PARAMETER_OVERWRITE_ATTRIBUTES = "overwrite_existing_attributes";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTE = "include_special";

	public static final String PARAMETER_DEFINITION_ATTRIBUTE_NAME = "name_attribute";
	public static final String PARAMETER_DEFINITION_ATTRIBUTE_LAG = "lag_attribute";
	private static final String OPERATOR_NAME = "Lag";

	/**
	 * Expected nominal name column of the definition set; its name is also the fallback when the
	 * name parameter is empty.
	 */
	private static final AttributeMetaData DEFINITION_ATTRIBUTE_NAME = new AttributeMetaData("Attribute", Ontology.NOMINAL);
	/**
	 * Expected integer lag column of the definition set; its name is the fallback when the lag
	 * parameter is empty.
	 */
	private static final AttributeMetaData DEFINITION_ATTRIBUTE_LAG = new AttributeMetaData("Lag", Ontology.INTEGER);

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private final InputPort definitionInputPort = getInputPorts().createPort("lag definition");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original example set");
	/**
	 * Bound to the main input, so selections refer to its attributes; it is only read when the
	 * definition port is unconnected.
	 */
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput);


	public LagOperator(OperatorDescription description) {
		super(description);

		// The original output carries the same metadata as the input.
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);

		// The final false makes this check non-mandatory, so the definition port may stay
		// unconnected.
		definitionInputPort.addPrecondition(new SimplePrecondition(definitionInputPort,
				new ExampleSetMetaData(Arrays.asList(DEFINITION_ATTRIBUTE_NAME, DEFINITION_ATTRIBUTE_LAG)), false));

		getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutput) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
				ExampleSetMetaData inputMetaData;
				try {
					inputMetaData = exampleSetInput.getMetaData(ExampleSetMetaData.class);
				} catch (IncompatibleMDClassException e) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "input_missing"));
					return unmodifiedMetaData;
				}
				// With a definition set the lagged names depend on its data, and with overwriting
				// no names change, so the metadata is passed through as is.
				if (definitionInputPort.isConnected() || getParameterAsBoolean(PARAMETER_OVERWRITE_ATTRIBUTES)) {
					return unmodifiedMetaData;
				}
				int lag;
				try {
					lag = getParameterAsInt(PARAMETER_LAG);
				} catch (UndefinedParameterError e) {
					return unmodifiedMetaData;
				}
				ExampleSetMetaData metaDataSubset = attributeSelector.getMetaDataSubset(inputMetaData, false);
				for (AttributeMetaData att : metaDataSubset.getAllAttributes()) {
					// Uses the same naming as doWork, so the predicted columns match the real ones
					// in parameter mode without overwriting.
					inputMetaData.addAttribute(new AttributeMetaData(getNewAttributeName(att.getName(), lag), att.getValueType()));
				}
				return inputMetaData;
			}
		});
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		// The copy is taken before any work and is what the original port delivers.
		ExampleSet originalExampleSet = (ExampleSet) exampleSet.copy();
		// determine lag parameterization
		boolean definitionForMultiAttributes = definitionInputPort.isConnected();

		Map<Integer, List<Attribute>> attributesGroupedByLag;
		Set<Attribute> lagableAttributesSet;

		if (!definitionForMultiAttributes) { // get parameterized lag
			int lag = getParameterAsInt(PARAMETER_LAG);
			lagableAttributesSet = attributeSelector.getAttributeSubset(exampleSet, false);
			// Every selected attribute shares the single parameter lag, so the grouping has
			// exactly one key.
			attributesGroupedByLag = Collections.singletonMap(lag, new ArrayList<>(lagableAttributesSet));
		} else { // determine lag from input port
			ExampleSet definitionInputPortData = definitionInputPort.getData(ExampleSet.class);

			String attributeNameKey = getParameterAsString(PARAMETER_DEFINITION_ATTRIBUTE_NAME);
			if (attributeNameKey == null || attributeNameKey.isEmpty()) {
				attributeNameKey = DEFINITION_ATTRIBUTE_NAME.getName();
			}
			String attributeLagKey = getParameterAsString(PARAMETER_DEFINITION_ATTRIBUTE_LAG);
			if (attributeLagKey == null || attributeLagKey.isEmpty()) {
				attributeLagKey = DEFINITION_ATTRIBUTE_LAG.getName();
			}

			Attribute attributeNameAtt = definitionInputPortData.getAttributes().get(attributeNameKey);
			Attribute attributeLagAtt = definitionInputPortData.getAttributes().get(attributeLagKey);
			if (attributeNameAtt == null) {
				throw new UserError(this, "toolkit.attribute_not_found_parameter", attributeNameKey);
			}
			if (attributeLagAtt == null) {
				throw new UserError(this, "toolkit.attribute_not_found_parameter", attributeLagKey);
			}
			if (!attributeNameAtt.isNominal()) {
				throw new UserError(this, "toolkit.1", attributeNameAtt.getName(), OPERATOR_NAME, attributeNameKey);
			}
			if (!attributeLagAtt.isNumerical()) {
				throw new UserError(this, "toolkit.2", attributeLagAtt.getName(), OPERATOR_NAME, attributeLagKey);
			}
			attributesGroupedByLag = new HashMap<>(definitionInputPortData.size());
			lagableAttributesSet = new HashSet<>(definitionInputPortData.size());
			for (Example example : definitionInputPortData) {
				String name = example.getValueAsString(attributeNameAtt);
				// The cast truncates toward zero: 2.7 becomes 2 and -1.5 becomes -1. A missing
				// value (NaN) casts to 0.
				int lag = (int) example.getValue(attributeLagAtt);
				Attribute attribute = exampleSet.getAttributes().get(name);
				// When set, a name no attribute has is also looked up as a special role name.
				if (attribute == null && getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTE)) {
					attribute = exampleSet.getAttributes().getSpecial(name);
				}
				if (attribute == null) {
					throw new UserError(this, "toolkit.attribute_not_found_parameter", name);
				}
				lagableAttributesSet.add(attribute);
				// An attribute listed with two lags lands in both groups, and the set keeps it
				// once. The same name and lag given twice puts it in the group twice.
				List<Attribute> lagAttributesGroup = attributesGroupedByLag.getOrDefault(lag, new ArrayList<>());
				lagAttributesGroup.add(attribute);
				attributesGroupedByLag.put(lag, lagAttributesGroup);
			}

		}

		// Covers an empty selection and an empty definition set alike.
		if (lagableAttributesSet.size() == 0) {
			throw new UserError(this, "111");
		}
		boolean overwriteExistingAttributes = getParameterAsBoolean(PARAMETER_OVERWRITE_ATTRIBUTES);
		boolean extendExampleSet = getParameterAsBoolean(PARAMETER_EXTEND_EXAMPLESET);

		HashMap<Integer, HashMap<Attribute, String>> attributesNameMapGroupedByLag = new HashMap<>(attributesGroupedByLag.size());

		HashMap<String, Integer> creatorAttributesMap = new LinkedHashMap<>();
		// Only a capacity hint; the list is filled below.
		List<Attribute> attributesToCopy = new ArrayList<>(
				overwriteExistingAttributes ? exampleSet.getAttributes().allSize() - lagableAttributesSet.size() : exampleSet.getAttributes().allSize());

		HashMap<String, String> specialAttributesRoleMap = new LinkedHashMap<>();

		if (overwriteExistingAttributes) {

			// When overwriting, each lagged attribute keeps its own name, so shifted values are
			// written into the original column. Those attributes stay out of attributesToCopy, so
			// their unshifted values are never written.
			HashMap<Attribute, String> singleLagAttributesNameMap = new LinkedHashMap<>();
			for (Attribute att : lagableAttributesSet) {
				singleLagAttributesNameMap.put(att, att.getName());
			}
			// Special attributes are inserted before regular ones, so they come first in the
			// creator's column order. Their role names are kept to restore the roles after finish.
			Iterator<AttributeRole> specialAttributesIterator = exampleSet.getAttributes().specialAttributes();
			while (specialAttributesIterator.hasNext()) {
				AttributeRole attRole = specialAttributesIterator.next();
				if (singleLagAttributesNameMap.containsKey(attRole.getAttribute())) {
					creatorAttributesMap.put(singleLagAttributesNameMap.get(attRole.getAttribute()), attRole.getAttribute().getValueType());
				} else {
					creatorAttributesMap.put(attRole.getAttribute().getName(), attRole.getAttribute().getValueType());
					attributesToCopy.add(attRole.getAttribute());
				}
				specialAttributesRoleMap.put(attRole.getAttribute().getName(), attRole.getSpecialName());
			}

			// Iterating the Attributes object visits the regular attributes; specials were handled
			// above.
			for (Attribute att : exampleSet.getAttributes()) {
				if (singleLagAttributesNameMap.containsKey(att)) {
					creatorAttributesMap.put(singleLagAttributesNameMap.get(att), att.getValueType());
				} else {
					creatorAttributesMap.put(att.getName(), att.getValueType());
					attributesToCopy.add(att);
				}
			}
			for (Integer lag : attributesGroupedByLag.keySet()) {
				// All lag groups share one name map because no names change.
				attributesNameMapGroupedByLag.put(lag, singleLagAttributesNameMap);
			}
		} else {
			Iterator<AttributeRole> specialAttributesIterator = exampleSet.getAttributes().specialAttributes();
			while (specialAttributesIterator.hasNext()) {
				AttributeRole attRole = specialAttributesIterator.next();
				creatorAttributesMap.put(attRole.getAttribute().getName(), attRole.getAttribute().getValueType());
				specialAttributesRoleMap.put(attRole.getAttribute().getName(), attRole.getSpecialName());
				attributesToCopy.add(attRole.getAttribute());
			}
			for (Attribute att : exampleSet.getAttributes()) {
				creatorAttributesMap.put(att.getName(), att.getValueType());
				attributesToCopy.add(att);
			}
			for (Integer lag : attributesGroupedByLag.keySet()) {
				List<Attribute> attributes = attributesGroupedByLag.get(lag);
				HashMap<Attribute, String> lagableAttributesNameMap = new HashMap<>(attributes.size());
				for (Attribute att : attributes) {
					// For example, lag 2 on "x" gives "x-2", lag -2 gives "x+2" and lag 0 gives
					// "x+0".
					String newAttributeName = getNewAttributeName(att.getName(), lag);
					lagableAttributesNameMap.put(att, newAttributeName);
					creatorAttributesMap.put(newAttributeName, att.getValueType());
				}
				attributesNameMapGroupedByLag.put(lag, lagableAttributesNameMap);
			}
		}

		// create ExampleSet
		ExampleSetCreator creator = new ExampleSetCreator(creatorAttributesMap);

		// ArrayDeque::new receives the lag as an initial capacity. Only the keys of the negative
		// map are used below.
		Map<Integer, ArrayDeque<Example>> positiveQueueSpace = attributesGroupedByLag.keySet().stream().filter(lag -> lag > 0)
				.collect(Collectors.toMap(Function.identity(), ArrayDeque::new));
		Map<Integer, ArrayDeque<Example>> negativeQueueSpace = attributesGroupedByLag.keySet().stream().filter(lag -> lag < 0)
				.collect(Collectors.toMap(Function.identity(), lag -> new ArrayDeque<>(Math.abs(lag))));
		List<Attribute> zeroLagAttributes = attributesGroupedByLag.getOrDefault(0, Collections.emptyList());

		// When lag 0 is the only group, nothing shifts: each row gets its originals plus the
		// copies under the "+0" names.
		if (attributesGroupedByLag.size() == 1 && !zeroLagAttributes.isEmpty()) {
			for (Example example : exampleSet) {
				copyValuesFromExample(attributesToCopy, creator, example);
				copyValuesFromExample(zeroLagAttributes, attributesNameMapGroupedByLag.get(0), creator, example);
				creator.commit();
			}
		} else {

			// Row index at which the original values of the first example go.
			int creatorRelativeStartOffset = 0;

			if (!negativeQueueSpace.isEmpty()) {
				// create set of negative Lagged Values
				int[] orderedNegativeLags = negativeQueueSpace.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
				if (extendExampleSet) {
					// With a deepest lag of -3, originals start at row 3, and the three rows above
					// hold only values under the future names.
					creatorRelativeStartOffset = Math.abs(orderedNegativeLags[0]);

					// only create a new row once it is definitive fulfilled.
					for (int i = 0; i < orderedNegativeLags.length; i++) {
						int currentLag = orderedNegativeLags[i];
						List<Attribute> attributesToBeLagged = attributesGroupedByLag.get(currentLag);
						int offset = 0;

						if (i > 0) {
							// Each shallower negative lag starts this many rows below the deepest.
							// With -3 and -1 the offset is 2, so example k goes to row k+2, which
							// holds the original values of example k-1.
							offset = Math.abs(orderedNegativeLags[0] - currentLag);
						}
						// For the deepest lag the offset starts at 0 and reaches the current row
						// count at each step, so no row is reopened and example k's values end up
						// in row k.
						for (Example example : exampleSet) {

							// Once the offset passes the rows already written, no row is reopened
							// and the commit follows the existing rows.
							if (offset > 0 && offset < creator.size()) {
								creator.reopen(offset);
							}
							offset++;
							copyValuesFromExample(attributesToBeLagged, attributesNameMapGroupedByLag.get(currentLag), creator, example);
							creator.commit();
						}
					}
				} else {
					// if it is negative do not perform a move shift but create a set in the future
					for (Integer lag : negativeQueueSpace.keySet()) {
						// Without extension, example |lag|+m goes to row m, next to the originals
						// of example m. With lag -2, example 2 goes to row 0, and the last two
						// rows get no value under the "+2" name.
						int exampleIndex = 0;
						int offset = 0;
						for (Example example : exampleSet) {
							if (exampleIndex >= -lag) {
								// open new row if needed
								if (offset != creator.size()) {
									creator.reopen(offset);
								}
								List<Attribute> attributesToLag = attributesGroupedByLag.get(lag);
								copyValuesFromExample(attributesToLag, attributesNameMapGroupedByLag.get(lag), creator, example);
								creator.commit();
								offset++;
							}
							exampleIndex++;
						}
					}
				}
			}

			// Main pass: one row per input example, holding its originals and the positive-lag
			// values taken from the queues.
			int exampleIndex = 0;
			for (Example example : exampleSet) {
				// Each example is queued before popping, so at index k ≥ lag the head is example
				// k−lag. With lag 2 at index 2 the deque holds 0, 1, 2, and pop returns 0.
				for (ArrayDeque<Example> deque : positiveQueueSpace.values()) {
					deque.add(example);
				}
				// Rows up to here may already exist from the negative passes; they are reopened
				// rather than added.
				if ((creatorRelativeStartOffset + exampleIndex) < creator.size()) {
					// use already existing row
					creator.reopen(creatorRelativeStartOffset + exampleIndex);
				}
				// copy non shifted attributes

				copyValuesFromExample(attributesToCopy, creator, example);
				copyValuesFromExample(zeroLagAttributes, attributesNameMapGroupedByLag.get(0), creator, example);

				// shift attributes
				for (Integer lag : positiveQueueSpace.keySet()) {
					// The first lag rows get no value under that lag's name.
					if (exampleIndex >= lag) {
						List<Attribute> attributesToLag = attributesGroupedByLag.get(lag);
						// add value to new Position
						Example oldExample = positiveQueueSpace.get(lag).pop();
						copyValuesFromExample(attributesToLag, attributesNameMapGroupedByLag.get(lag), creator, oldExample);
					}
				}
				creator.commit();
				exampleIndex++;
			}

			if (!positiveQueueSpace.isEmpty() && extendExampleSet) {
				// After the main loop each deque holds the last lag examples. The steps below read
				// the differences between sorted lags, which add up to the largest lag. Lags 1 and
				// 3 read 1, then 2, giving three extra rows.
				int[] orderedPositiveLags = positiveQueueSpace.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
				// After the main loop the deque of each lag holds the last lag examples. The steps
				// below read the differences between sorted lags, which add up to the largest lag.
				// Lags 1 and 3 read 1, then 2, giving three extra rows.
				for (int i = 0; i < orderedPositiveLags.length; i++) {
					int rowsToRead = orderedPositiveLags[i];
					if (i > 0) {
						rowsToRead -= orderedPositiveLags[i - 1];
					}
					// Every lag from this level up still has values left, each in its own deque and
					// under its own names.
					while (rowsToRead > 0) {
						for (int j = i; j < orderedPositiveLags.length; j++) {
							copyValuesFromExample(attributesGroupedByLag.get(orderedPositiveLags[j]), attributesNameMapGroupedByLag.get(orderedPositiveLags[j]), creator,
									positiveQueueSpace.get(orderedPositiveLags[j]).pop());
						}
						creator.commit();
						rowsToRead--;
						// Counts the extra rows as well, for the padding check below.
						exampleIndex++;
					}
				}
			}

			// if there are not enough rows in example set generate new ones
			for (Integer lag : negativeQueueSpace.keySet()) {
				int absLag = Math.abs(lag);
				if (exampleIndex < absLag && extendExampleSet) {
					for (int i = 0; i < absLag - exampleIndex; i++) {
						creator.commit();
					}
				}
			}
		}

		// create the ExampleSet with the correct special attributes
		ExampleSet laggedSet = creator.finish();
		for (String attName : specialAttributesRoleMap.keySet()) {
			laggedSet.getAttributes().setSpecialAttribute(laggedSet.getAttributes().get(attName), specialAttributesRoleMap.get(attName));
		}
		exampleSetOutput.deliver(laggedSet);
		originalOutput.deliver(originalExampleSet);

	}

	/**
	 * Writes each listed attribute of the source example to the target column named by the
	 * dictionary. A non-missing nominal value is passed as its label text, not as the source
	 * mapping's index. Numbers and missing values are passed as doubles, so NaN stays missing.
	 */
	private void copyValuesFromExample(Iterable<Attribute> oldAttributes, HashMap<Attribute, String> oldToNewDictionary, ExampleSetCreator creator,
			Example oldExample) {
		for (Attribute att : oldAttributes) {
			if (att.isNominal() && !Double.isNaN(oldExample.getValue(att))) {
				creator.setValue(oldToNewDictionary.get(att), oldExample.getValueAsString(att));
			} else {
				creator.setValue(oldToNewDictionary.get(att), oldExample.getValue(att));
			}

		}
	}

	/**
	 * Same value handling as the overload above, but each value goes to the column with the
	 * attribute's own name; used for the unshifted originals.
	 */
	private void copyValuesFromExample(Iterable<Attribute> attributesToCopy, ExampleSetCreator creator, Example example) {
		for (Attribute att : attributesToCopy) {
			if (att.isNominal() && !Double.isNaN(example.getValue(att))) {
				creator.setValue(att.getName(), example.getValueAsString(att));
			} else {
				creator.setValue(att.getName(), example.getValue(att));
			}
		}
	}

	/**
	 * Parameters are split by the definition port: subset selection and the lag show only while it
	 * is unconnected, and the name, lag and special-lookup parameters only while it is connected.
	 * Overwrite and extend always apply.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		List<ParameterType> attributeSelectorParameterTypes = attributeSelector.getParameterTypes();
		PortConnectedCondition definitionPortConnectedCondition = new PortConnectedCondition(getParameterHandler(), () -> definitionInputPort, true, true);
		PortConnectedCondition definitionPortDisconnectedCondition = new PortConnectedCondition(getParameterHandler(), () -> definitionInputPort, true, false);
		for (ParameterType parameterType : attributeSelectorParameterTypes) {
			parameterType.registerDependencyCondition(definitionPortDisconnectedCondition);
		}

		types.addAll(attributeSelectorParameterTypes);

		ParameterType type = new ParameterTypeInt(PARAMETER_LAG, "With this amount the selected attributes are lagged. A negative value is treated as a lag "
				+ "to the future. The value 0 will result in no lag but a new created attribute.", Integer.MIN_VALUE, Integer.MAX_VALUE, false);
		type.registerDependencyCondition(definitionPortDisconnectedCondition);
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_DEFINITION_ATTRIBUTE_NAME, "The attribute that defines the name of the Attribute to be lagged",
				definitionInputPort, Ontology.NOMINAL);
		type.registerDependencyCondition(definitionPortConnectedCondition);
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_DEFINITION_ATTRIBUTE_LAG, "The attribute that defines the lag of an attribute", definitionInputPort,
				Ontology.INTEGER);
		type.registerDependencyCondition(definitionPortConnectedCondition);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTE, "Whether to include special attributes.", false);
		type.registerDependencyCondition(definitionPortConnectedCondition);
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE_ATTRIBUTES, "Overwrite the selected attributes with the lagged attributes.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_EXTEND_EXAMPLESET,
				"Extend the ExampleSet to fit all lagged values. Values not known will be missing.", false, false));

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	/**
	 * A positive lag looks back and gets "-lag", while zero or a negative lag gets "+" and the
	 * absolute value. For example, ("x", 3) gives "x-3" and ("x", -3) gives "x+3".
	 */
	private static String getNewAttributeName(String oldName, int lag) {
		if (lag > 0) {
			return oldName + "-" + lag;
		} else {
			return oldName + "+" + -lag;
		}
	}
}
