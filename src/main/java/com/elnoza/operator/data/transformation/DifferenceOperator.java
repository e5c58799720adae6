/*
 * Computes a difference over several example sets: a row from any input is kept only when its
 * values on the selected attributes match no row of another input. The attribute subset is chosen
 * on the primary input. Each further input from the port extender must contain those attributes by
 * name with related value types. Every input is then sorted on them, and doWork merges the sorted
 * inputs much like a k-way merge, writing unmatched rows through an ExampleSetCreator. A metadata
 * rule forwards the primary metadata reduced to the selected attributes.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.data.exampleset.ExampleComparator;
import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.container.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DifferenceOperator extends LicensedOperator {

	/**
	 * Provides the name for indicating the use of the first input source in case of identical
	 * attribute roles.
	 */
	public static final String PARAMETER_KEEP_ATTRIBUTE_ROLES = "keep_attribute_roles";
	/**
	 * Primary input; the attribute selector, the result metadata and row 0 of every per-input
	 * table come from this set.
	 */
	private InputPort inputExample = getInputPorts().createPort("example set", ExampleSet.class);
	/**
	 * Supplies the further example sets to subtract against; they are read in port order after the
	 * primary input.
	 */
	private InputPortExtender inputExtender = new InputPortExtender("example set", getInputPorts());
	private OutputPort resultSetPort = getOutputPorts().createPort("result set");
	/**
	 * Picks the compared attributes on the primary port; its parameters are appended in
	 * getParameterTypes and it also filters the metadata in the transformation rule.
	 */
	public AttributeSubsetSelector selector = new AttributeSubsetSelector(this, inputExample);

	public DifferenceOperator(OperatorDescription description) {
		super(description);

		// At design time the output metadata is a clone of the primary metadata with only the
		// selector's attributes kept; wrong metadata on extender ports is reported on the primary
		// port.
		getTransformer().addRule(new MDTransformationRule() {

			public void transformMD() {
				MetaData inputMetaData = inputExample.getMetaData();
				if (inputMetaData != null) {
					if (inputMetaData instanceof ExampleSetMetaData) {
						ExampleSetMetaData esmd = ((ExampleSetMetaData) inputMetaData).clone();
						esmd.removeAllAttributes();
						for (AttributeMetaData amd : selector.getMetaDataSubset((ExampleSetMetaData) inputMetaData, false).getAllAttributes()) {
							esmd.addAttribute(amd);
						}
						resultSetPort.deliverMD(esmd);
					} else {
						inputExample.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputExample, "wrong_metadata", new Object[0]));
					}
				}
				for (InputPort port : inputExtender.getManagedPorts()) {
					inputMetaData = port.getMetaData();
					if (inputMetaData != null) {
						if (!(inputMetaData instanceof ExampleSetMetaData)) {
							inputExample.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputExample, "wrong_metadata", new Object[0]));
						}
					}
				}
			}
		});
		// Activates the extender so it manages further example set ports next to the primary one.
		inputExtender.start();
	}

	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet exampleSet = inputExample.getData(ExampleSet.class);
		List<ExampleSet> exampleSets = inputExtender.getData(ExampleSet.class, true);
		boolean keepRoles = getParameterAsBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES);

		Set<Attribute> selectedAttributes = selector.getAttributeSubset(exampleSet, false);

		// Nothing to compare on, so the operator stops with a user error instead of producing an
		// empty key.
		if (selectedAttributes.isEmpty()) {
			throw new UserError(this, 111);
		}

		Attribute[] selectedAttributesArray = selectedAttributes.toArray(new Attribute[] {});

		// Each extra set must name every selected attribute, and the value types must be related
		// in one direction or the other: for example, a real attribute matches a numerical one,
		// but a nominal one does not match a numerical one.
		for (ExampleSet set : exampleSets) {
			for (int i = 0; i < selectedAttributes.size(); i++) {
				boolean attributeFound = false;
				Attributes attributes = set.getAttributes();
				Attribute selectedAttribute = selectedAttributesArray[i];

				Attribute currentAttribute = attributes.get(selectedAttribute.getName());
				attributeFound = currentAttribute != null;

				if (!attributeFound) {
					throw new UserError(this, 160, new Object[] { selectedAttribute.getName() });
				} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(currentAttribute.getValueType(), selectedAttribute.getValueType())
						&& !Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedAttribute.getValueType(), currentAttribute.getValueType())) {
					throw new UserError(this, "toolkit.union_incompatible_attribute_types");
				}
			}
		}

		ArrayList<Iterator<Example>> sortedSetIterators = new ArrayList<Iterator<Example>>();
		String[] attributeNames = new String[selectedAttributes.size()];
		int[] attributeTypes = new int[selectedAttributes.size()];
		ArrayList<ExampleSet> sortedSetArray = new ArrayList<ExampleSet>();

		int i = 0;
		for (Attribute currentAttribute : selectedAttributes) {
			attributeTypes[i] = currentAttribute.getValueType();
			attributeNames[i++] = currentAttribute.getName();
		}
		// Every input, primary included, is sorted ascending on the same attribute names, so equal
		// keys line up and the merge below can move each input only forward.
		SortedExampleSet sortedSet = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, true, attributeNames);
		// the sorted sets are needed for the comparison, not only for keeping the roles
		sortedSetArray.add(sortedSet);

		sortedSetIterators.add(sortedSet.iterator());
		// Row k holds the Attribute objects of input k (row 0 is the primary set), in the
		// iteration order of selectedAttributes; rows and values are always read through the row
		// of the input they come from.
		Attribute[][] attributeArray = new Attribute[exampleSets.size() + 1][selectedAttributes.size()];

		// save all primary Attributes for comparison
		int j = 0;
		for (Attribute attribute : selectedAttributes) {
			attributeArray[0][j++] = attribute;
		}

		// save all secondary Attributes for comparison
		i = 1;
		for (ExampleSet set : exampleSets) {
			sortedSet = new SortedExampleSet(set, SortedExampleSet.INCREASING, true, attributeNames);
			sortedSetArray.add(sortedSet);
			sortedSetIterators.add(sortedSet.iterator());
			// Matches by name over all attributes, special ones included; the earlier check
			// guarantees each selected name is found.
			Iterator<Attribute> selectedSetAllAttributes = set.getAttributes().allAttributes();
			while (selectedSetAllAttributes.hasNext()) {
				Attribute currentAttribute = selectedSetAllAttributes.next();
				j = 0;
				for (Attribute attribute : selectedAttributes) {
					if (attribute.getName().equals(currentAttribute.getName())) {
						attributeArray[i][j] = currentAttribute;
					}
					j++;
				}
			}
			i++;
		}

		ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes, false);
		// Per input: the current example, and its row index within the sorted set, or -1 once that
		// input is exhausted; an empty input starts at -1 with a null example.
		Example[] selectedExamples = new Example[sortedSetIterators.size()];
		int[] selectedExamplesCounter = new int[sortedSetIterators.size()];

		Arrays.fill(selectedExamplesCounter, -1);

		i = 0;
		for (Iterator<Example> iterator : sortedSetIterators) {
			if (iterator.hasNext()) {
				selectedExamples[i] = iterator.next();
				selectedExamplesCounter[i]++;
			}
			i++;
		}

		// Holds the (input index, row index) of the current smallest row; it starts at the first
		// non-empty input, and null means every input is exhausted.
		Pair<Integer, Integer> comparingDataIndexes = null;
		for (i = 0; i < selectedExamplesCounter.length; i++) {
			if (selectedExamplesCounter[i] >= 0) {
				comparingDataIndexes = new Pair<Integer, Integer>(i, selectedExamplesCounter[i]);
				break;
			}
		}

		while (comparingDataIndexes != null) {
			boolean addEntry = true;
			// Moves the candidate to any input whose current row sorts strictly lower, so after
			// this loop it points at the smallest current key.
			for (i = 0; i < selectedExamples.length; i++) {
				if (i != comparingDataIndexes.getFirst() && selectedExamples[i] != null && ExampleComparator.isSmaller(selectedExamples[i],
						sortedSetArray.get(comparingDataIndexes.getFirst()).getExample(comparingDataIndexes.getSecond()), attributeArray[i],
						attributeArray[comparingDataIndexes.getFirst()])) {
					comparingDataIndexes.setFirst(i);
					comparingDataIndexes.setSecond(selectedExamplesCounter[i]);
				}
			}
			
			// Any other input holding the same key makes that key common: the row is not written,
			// and that input skips all its rows with this key so they are not written on a later
			// pass either.
			for (int v = 0; v < selectedExamples.length; v++) {
				if (v != comparingDataIndexes.getFirst() && ExampleComparator.isEqual(selectedExamples[v], sortedSetArray.get(comparingDataIndexes.getFirst()).getExample(comparingDataIndexes.getSecond()),
						attributeArray[v], attributeArray[comparingDataIndexes.getFirst()])) {
					addEntry = false;

					while (ExampleComparator.isEqual(selectedExamples[v], sortedSetArray.get(comparingDataIndexes.getFirst()).getExample(comparingDataIndexes.getSecond()), attributeArray[v],
							attributeArray[comparingDataIndexes.getFirst()])) {
						if (sortedSetIterators.get(v).hasNext()) {
							selectedExamples[v] = sortedSetIterators.get(v).next();
							selectedExamplesCounter[v]++;
						} else {
							selectedExamples[v] = null;
							selectedExamplesCounter[v] = -1;
						}
					}
				}
			}

			// after iterating selectedExamples, add entry if necessary
			if (addEntry) {
				int v = 0;
				for (Attribute selectedAttribute : selectedAttributes) {
					Example comparingExample = sortedSetArray.get(comparingDataIndexes.getFirst()).getExample(comparingDataIndexes.getSecond());
					double comparingExampleValue = comparingExample.getValue(attributeArray[comparingDataIndexes.getFirst()][v]);
					// Missing values go in as NaN, nominal values as their string so the creator
					// maps them into its own nominal mapping, and other values as plain doubles.
					if (Double.isNaN(comparingExampleValue)) {
						creator.setValue(selectedAttribute.getName(), comparingExampleValue);
					} else if (selectedAttribute.isNominal()) {
						creator.setValue(selectedAttribute.getName(), comparingExample.getNominalValue(attributeArray[comparingDataIndexes.getFirst()][v]));
					} else {
						creator.setValue(selectedAttribute.getName(), comparingExampleValue);
					}
					v++;
				}
				creator.commit();
			}

			// Only the input that supplied the smallest row moves on, by one row. Repeated keys
			// within that input are handled one per pass, unless another input had the key: then
			// all its rows with that key are passed over.
			Integer comparingDataIndex = comparingDataIndexes.getFirst();
			Example comparedExample = sortedSetArray.get(comparingDataIndex).getExample(comparingDataIndexes.getSecond());
			do {
				if (sortedSetIterators.get(comparingDataIndex).hasNext()) {
					selectedExamples[comparingDataIndex] = sortedSetIterators.get(comparingDataIndex).next();
					selectedExamplesCounter[comparingDataIndex]++;
				} else {
					selectedExamples[comparingDataIndex] = null;
					selectedExamplesCounter[comparingDataIndex] = -1;
				}
			} while (!addEntry && ExampleComparator.isEqual(selectedExamples[comparingDataIndex], comparedExample, attributeArray[comparingDataIndex],
					attributeArray[comparingDataIndex]));

			// Picks the last input that still has a row as the next candidate; the strict-smaller
			// loop then finds the real minimum. comparingDataIndex here only records whether any
			// input is left.
			comparingDataIndex = -1;
			i = 0;
			for (int currentCounter : selectedExamplesCounter) {
				if (currentCounter >= 0) {
					comparingDataIndexes.setFirst(i);
					comparingDataIndexes.setSecond(currentCounter);
					comparingDataIndex = currentCounter;
				}
				i++;
			}

			if (comparingDataIndex < 0) {
				comparingDataIndexes = null;
			}
		}

		// The result holds only the selected attributes, in the order of attributeNames, with
		// their value types taken from the primary set.
		ExampleSet resultSet = creator.finish();

		// Walks the inputs from last to first, so a special role from an earlier input overwrites
		// one from a later input; the primary set wins whenever it has one.
		if (keepRoles) {
			Attributes resultSetAttributes = resultSet.getAttributes();
			for (i = attributeArray.length; i > 0; i--) {
				Attributes currentSetAttributes = sortedSetArray.get(i - 1).getAttributes();
				for (int v = 0; v < attributeArray[i - 1].length; v++) {
					Attribute currentAttribute = attributeArray[i - 1][v];
					AttributeRole targetRole = resultSetAttributes.getRole(currentAttribute.getName());
					AttributeRole newRole = currentSetAttributes.getRole(currentAttribute.getName());
					if (newRole != null) {
						if (newRole.isSpecial()) {
							targetRole.setSpecial(newRole.getSpecialName());
						}
					}
				}
			}
		}

		resultSetPort.deliver(resultSet);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Defaults to true, so special roles are copied unless this is switched off.
		ParameterType type = new ParameterTypeBoolean(
				PARAMETER_KEEP_ATTRIBUTE_ROLES,
				"If enabled attributes of the resulting set will inherit the special role of the first matching special attribute that is found in the provided sets.", true, false);

		types.add(type);
		types.addAll(selector.getParameterTypes());
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
