/*
 * Merges several example sets that share a time index attribute onto one regular time grid, giving
 * a single set with a column for each non-index attribute of every input. doWork sorts each
 * non-empty input by the index and builds one interpolation function per attribute. It then steps
 * through multiples of the sample distance between the overall smallest and largest index,
 * evaluating every function at each step. Repeated attribute names get the suffix plus a counter.
 * Optionally, a span counter column numbers the runs separated by gaps, and the empty grid points
 * inside a gap are skipped.
 */
package com.elnoza.operator.series;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.PortExtenderMetaDataProvider;
import com.elnoza.metadata.UnionExampleSetsRule;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.NominalMapping;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDouble;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.Ontology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.exception.OutOfRangeException;

public class ResampleMultipleSeriesOperator extends LicensedOperator {

	// parameters
	public static final String PARAMETER_INCLUDE_SPECIAL = "include_special";
	public static final String PARAMETER_TIME_INDEX_ATTRIBUTE = "time_index_attribute";
	public static final String PARAMETER_SAMPLE_DISTANCE = "sample_distance";
	public static final String PARAMETER_DUPLICATE_SUFFIX = "suffix_for_duplicates";
	public static final String PARAMETER_INTERPOLATION_METHOD = "interpolation_method";
	public static final String PARAMETER_DIVIDE_BY_GAPS = "divide_by_gaps";
	public static final String PARAMETER_GAP_DISTANCE = "gap_distance";
	public static final String PARAMETER_GAP_COUNTER = "span_attribute";

	// parameter values
	public static final String[] INTERPOLATION_METHODS = { "Last Known Value", "Linear Interpolation" };

	/**
	 * Accepts any number of example set inputs; their order fixes the order of the result columns.
	 */
	private InputPortExtender exampleSetInputExtender;
	private OutputPort exampleSetOutputPort;

	public ResampleMultipleSeriesOperator(OperatorDescription description) {
		super(description);
		exampleSetInputExtender = new InputPortExtender("example sets", (Ports<InputPort>) getInputPorts());
		exampleSetOutputPort = getOutputPorts().createPort("exampleSet output");
		exampleSetInputExtender.start();

		// create transformation of meta data
		getTransformer().addRule(new UnionExampleSetsRule(this, PARAMETER_DUPLICATE_SUFFIX, null, exampleSetInputExtender, exampleSetOutputPort) {

			@Override
			protected ExampleSetMetaData finalTransform(ExampleSetMetaData emd) {
				if (ResampleMultipleSeriesOperator.this.getParameterAsBoolean(PARAMETER_DIVIDE_BY_GAPS)) {
					try {
						emd.addAttribute(new AttributeMetaData(ResampleMultipleSeriesOperator.this.getParameterAsString(PARAMETER_GAP_COUNTER),
								Ontology.INTEGER));
					} catch (UndefinedParameterError e) {
						// ignore
					}
				}
				return emd;
			}
		});
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		List<ExampleSet> sets = exampleSetInputExtender.getData(ExampleSet.class, true);

		// remove empty sets
		Iterator<ExampleSet> iterator = sets.iterator();
		// Empty sets are dropped, so they add neither index range nor columns. If every input is
		// empty, the error below is raised.
		while (iterator.hasNext()) {
			if (iterator.next().size() == 0) {
				iterator.remove();
			}
		}
		if (sets == null || sets.size() == 0) {
			throw new UserError(this, "toolkit.no_data_present");
		}

		double sampleDistance = getParameterAsDouble(PARAMETER_SAMPLE_DISTANCE);
		String duplicateSuffix = getParameterAsString(PARAMETER_DUPLICATE_SUFFIX);

		String indexAttributeName = getParameterAsString(PARAMETER_TIME_INDEX_ATTRIBUTE);
		String interpolationMethodName = getParameterAsString(PARAMETER_INTERPOLATION_METHOD);
		// Maps the chosen name to its position in INTERPOLATION_METHODS. Position 0, Last Known
		// Value, is used when no name matches.
		int interpolationMethod = 0;
		for (int i = 0; i < INTERPOLATION_METHODS.length; i++) {
			if (INTERPOLATION_METHODS[i].equals(interpolationMethodName)) {
				interpolationMethod = i;
				break;
			}
		}

		boolean divideByGaps = getParameterAsBoolean(PARAMETER_DIVIDE_BY_GAPS);
		String spanAttributeName = "";
		double gapDistance = 0;
		// The span name and gap distance are read only when gaps are divided; otherwise they are
		// never used.
		if (divideByGaps) {
			spanAttributeName = getParameterAsString(PARAMETER_GAP_COUNTER);
			gapDistance = getParameterAsDouble(PARAMETER_GAP_DISTANCE);
		}

		// Minimum and maximum are taken over all sets, so the grid spans the union of their time
		// ranges.
		double minIndex = Double.POSITIVE_INFINITY;
		double maxIndex = Double.NEGATIVE_INFINITY;
		// attributeNames counts how often each original name has occurred across sets.
		// attributeRoles keeps, for each role name, the result name of the first attribute that
		// carried it.
		HashMap<String, Integer> attributeNames = new HashMap<String, Integer>();
		HashMap<String, String> attributeRoles = new HashMap<String, String>();

		// The first dimension follows the order of the non-empty sets. The second follows the
		// attribute order within each set, which is the same order used in resampleAttributes and
		// values.
		UnivariateFunction[][] interpolationFunctions = new UnivariateFunction[sets.size()][];
		NominalMapping[][] targetAttributeMapping = new NominalMapping[sets.size()][];
		String[][] targetAttributeNames = new String[sets.size()][];
		int[][] targetAttributeTypes = new int[sets.size()][];

		double[][] setIndices = new double[sets.size()][];

		int[] numberOfAttributes = new int[sets.size()];

		Integer one = new Integer(1);

		// Stays -1 until the first set is read; every later set must have an index attribute of
		// that same value type.
		int indexAttributeType = -1;
		int setIndex = 0;
		for (ExampleSet set : sets) {

			Attribute indexAttribute = set.getAttributes().get(indexAttributeName);
			if (indexAttribute == null) {
				throw new UserError(this, "toolkit.resample_series_data.attribute_missing", indexAttributeName);
			}
			if (!indexAttribute.isNumerical() && !indexAttribute.isDateTime()) {
				throw new UserError(this, "toolkit.2", indexAttributeName, getName(), "time index attribute");
			} else if (indexAttributeType >= 0 && indexAttributeType != indexAttribute.getValueType()) {
				throw new UserError(this, "toolkit.different_index_attribute_types", indexAttributeName);
			} else {
				indexAttributeType = indexAttribute.getValueType();
			}
			set = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, new Attribute[] { indexAttribute });

			checkForStop();

			// collect all relevant attributes for resampling
			Set<Attribute> resampleAttributes = new LinkedHashSet<Attribute>();
			Iterator<Attribute> attributeIterator = null;

			// The arrays are sized to all attributes, including the index, which is skipped below.
			// numberOfAttributes records how many slots are actually filled.
			if (getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL)) {
				attributeIterator = set.getAttributes().allAttributes();
				targetAttributeTypes[setIndex] = new int[set.getAttributes().allSize()];
				targetAttributeMapping[setIndex] = new NominalMapping[set.getAttributes().allSize()];
				targetAttributeNames[setIndex] = new String[set.getAttributes().allSize()];
			} else {
				attributeIterator = set.getAttributes().iterator();
				targetAttributeTypes[setIndex] = new int[set.getAttributes().size()];
				targetAttributeMapping[setIndex] = new NominalMapping[set.getAttributes().size()];
				targetAttributeNames[setIndex] = new String[set.getAttributes().size()];
			}

			int attributeIndex = 0;
			while (attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();
				if (!attribute.getName().equals(indexAttribute.getName())) {
					resampleAttributes.add(attribute);
					targetAttributeTypes[setIndex][attributeIndex] = attribute.getValueType();
					if (attribute.isNominal()) {
						targetAttributeMapping[setIndex][attributeIndex] = attribute.getMapping();
					}
					String targetAttributeName;
					// Naming trace with suffix "_": the first set's "temp" keeps its name, the
					// second becomes "temp_2" and the third "temp_3".
					Integer suffixCounter = attributeNames.get(attribute.getName());
					if (suffixCounter == null) {
						attributeNames.put(attribute.getName(), one);
						targetAttributeName = attribute.getName();
					} else {
						attributeNames.put(attribute.getName(), suffixCounter + 1);
						targetAttributeName = attribute.getName() + duplicateSuffix + (suffixCounter + 1);
					}
					targetAttributeNames[setIndex][attributeIndex] = targetAttributeName;

					// Only the first attribute seen with a given role name passes that role on to
					// the result.
					String role = set.getAttributes().getRole(attribute).getSpecialName();
					if (!attributeRoles.containsKey(role)) {
						attributeRoles.put(role, targetAttributeName);
					}

					attributeIndex++;
				}
			}
			// store actual number of non-index attributes
			numberOfAttributes[setIndex] = attributeIndex;

			// collect values of relevant attributes
			double[] indices = new double[set.size()];
			// After sorting, equal indices sit next to each other, so comparing each index with
			// the previous one is enough to find duplicates.
			double lastIndexValue = Double.NaN;
			int i = 0;
			// Rows follow the sorted index order and rows follow the attribute order in
			// resampleAttributes; nominal values are stored as their mapping indices.
			double[][] values = new double[resampleAttributes.size()][set.size()];
			for (Example example : set) {
				double indexValue = example.getValue(indexAttribute);
				if (Double.compare(indexValue, lastIndexValue) != 0) {
					indices[i] = indexValue;
					if (Double.isNaN(indexValue)) {
						// Index may not be NaN
						throw new UserError(this, "toolkit.2", indexAttributeName, getName(), "time index attribute");
					}
					minIndex = Math.min(minIndex, indexValue);
					maxIndex = Math.max(maxIndex, indexValue);
					int j = 0;
					for (Attribute resampleAttribute : resampleAttributes) {
						values[j++][i] = example.getValue(resampleAttribute);
					}
					i++;
					lastIndexValue = indexValue;
				} else {
					// same index is not allowed (breaks the interpolation functions)
					throw new UserError(this, "toolkit.resample_series_data.duplicates", indexAttributeName);
				}
				// Checks for a stop request every 10000 examples to keep long sets interruptible.
				if (i % 10000 == 0) {
					checkForStop();
				}
			}

			// shorten arrays if necessary
			if (i < set.size()) {
				indices = Arrays.copyOf(indices, i);
				for (int j = 0; j < resampleAttributes.size(); j++) {
					values[j] = Arrays.copyOf(values[j], i);
				}
			}

			// create interpolation functions
			UnivariateFunction[] setInterpolationFunctions = new UnivariateFunction[resampleAttributes.size()];
			i = 0;
			for (Attribute resampleAttribute : resampleAttributes) {
				// Date and time values are always interpolated linearly. Real numerical values are
				// interpolated linearly only under method 1. Integers, nominals and everything
				// under method 0 take the last known value, so nominal mapping indices stay whole
				// numbers.
				if (resampleAttribute.isDateTime()) {
					setInterpolationFunctions[i] = interpolateLinearly(indices, values[i]);
				} else if (interpolationMethod == 1 && Ontology.ATTRIBUTE_VALUE_TYPE.isA(resampleAttribute.getValueType(), Ontology.NUMERICAL)
						&& !Ontology.ATTRIBUTE_VALUE_TYPE.isA(resampleAttribute.getValueType(), Ontology.INTEGER)) {
					setInterpolationFunctions[i] = interpolateLinearly(indices, values[i]);
				} else {
					setInterpolationFunctions[i] = new LastKnownValueInterpolator(indices, values[i]);
				}
				i++;
			}
			setIndices[setIndex] = indices;
			interpolationFunctions[setIndex] = setInterpolationFunctions;
			setIndex++;
		}

		// first sampling position: smallest multiple of sampleDistance not below minIndex
		double newMinIndex = minIndex - (minIndex % sampleDistance);
		if (newMinIndex < minIndex) {
			newMinIndex += sampleDistance;
		}
		minIndex = newMinIndex;

		// One column for the index attribute, plus one for the span counter when gaps are divided.
		int numberOfResultAttributes = 1;
		if (divideByGaps) {
			numberOfResultAttributes++;
		}
		// create resulting set
		for (int i = 0; i < sets.size(); i++) {
			numberOfResultAttributes += numberOfAttributes[i];
		}

		String[] resultAttributeNames = new String[numberOfResultAttributes];
		int[] resultAttributeTypes = new int[numberOfResultAttributes];
		// Column order is the index, then the optional span counter, then each set's attributes in
		// set order. This matches the targetAttributeNames layout used when writing rows.
		resultAttributeNames[0] = indexAttributeName;
		resultAttributeTypes[0] = indexAttributeType;
		int i = 1;
		if (divideByGaps) {
			resultAttributeNames[1] = spanAttributeName;
			resultAttributeTypes[1] = Ontology.INTEGER;

			i++;
		}
		for (setIndex = 0; setIndex < sets.size(); setIndex++) {
			for (int attributeIndex = 0; attributeIndex < numberOfAttributes[setIndex]; attributeIndex++) {
				resultAttributeNames[i] = targetAttributeNames[setIndex][attributeIndex];
				resultAttributeTypes[i] = targetAttributeTypes[setIndex][attributeIndex];
				i++;
			}
		}

		ExampleSetCreator creator = new ExampleSetCreator(resultAttributeNames, resultAttributeTypes, false);

		// indexPointers holds, per set, the position of the first original index above the current
		// grid point. It only moves forward, because the grid only grows.
		double currentIndex = minIndex;
		int[] indexPointers = new int[sets.size()];
		int spanCounter = 1;
		int exampleCounter = 0;
		// No rows are produced when the rounded start already exceeds the largest index. For
		// example, a single index 17 with distance 5 starts the grid at 20.
		while (currentIndex <= maxIndex) {
			// set index attribute of result set
			creator.setValue(indexAttributeName, currentIndex);

			// for each attribute of each example set set value based on interpolation function
			for (setIndex = 0; setIndex < sets.size(); setIndex++) {
				for (int attributeIndex = 0; attributeIndex < numberOfAttributes[setIndex]; attributeIndex++) {
					double value;
					try {
						value = interpolationFunctions[setIndex][attributeIndex].value(currentIndex);
					} catch (OutOfRangeException e) {
						// The grid spans all sets. A point outside this set's own range is missing
						// for a linear interpolator, as before the first value for Last Known Value.
						value = Double.NaN;
					}
					// Nominal results are mapping indices and are turned back into their strings;
					// a missing value stays missing.
					if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(targetAttributeTypes[setIndex][attributeIndex], Ontology.NOMINAL) && !Double.isNaN(value)) {
						creator.setValue(targetAttributeNames[setIndex][attributeIndex],
								targetAttributeMapping[setIndex][attributeIndex].mapIndex((int) value));
					} else {
						creator.setValue(targetAttributeNames[setIndex][attributeIndex], value);
					}
				}
			}

			// if parameter set divide by gaps check whether this is a gap
			if (divideByGaps) {

				// The counter is written before the gap check, so the grid point at which a gap is
				// found still belongs to the current span.
				creator.setValue(spanAttributeName, spanCounter);
				// check for each example set whether it is has values at this index (more or less)
				boolean isGap = true;
				for (setIndex = 0; setIndex < indexPointers.length; setIndex++) {

					// try to move pointer in
					while (indexPointers[setIndex] < setIndices[setIndex].length
							&& setIndices[setIndex][indexPointers[setIndex]] <= currentIndex) {
						indexPointers[setIndex]++;
					}

					// if the distance between the current index and the index at the pointer is
					// smaller than the
					// gap length, it is not a gap
					if (indexPointers[setIndex] < setIndices[setIndex].length
							&& setIndices[setIndex][indexPointers[setIndex]] - currentIndex < gapDistance) {
						isGap = false;
					}
				}

				// if it is a gap, increment the gap counter and jump to the next position
				if (isGap) {
					spanCounter++;
					// The jump target is the smallest next original index across all sets. If no
					// set has one left, it stays at positive infinity and the loop ends after the
					// increment.
					currentIndex = Double.POSITIVE_INFINITY;
					for (setIndex = 0; setIndex < indexPointers.length; setIndex++) {
						if (indexPointers[setIndex] < setIndices[setIndex].length) {
							currentIndex = Math.min(currentIndex, setIndices[setIndex][indexPointers[setIndex]]);
						}
					}

					// jump to the next valid index (multiple of the sample distance)
					double remainder = currentIndex % sampleDistance;
					if (remainder != 0) {
						currentIndex -= remainder;
						if (remainder > 0) {
							currentIndex += sampleDistance;
						}
					}
					// Together with the increment at the loop's end, the next grid point becomes
					// exactly the rounded target.
					currentIndex -= sampleDistance; // since it is increased again in the following

				}
			}
			creator.commit();
			currentIndex += sampleDistance;
			exampleCounter++;

			if (exampleCounter % 10000 == 0) {
				checkForStop();
			}
		}

		ExampleSet resultSet = creator.finish();

		// set roles correctly
		for (String role : attributeRoles.keySet()) {
			Attribute attribute = resultSet.getAttributes().get(attributeRoles.get(role));
			resultSet.getAttributes().setSpecialAttribute(attribute, role);
		}

		exampleSetOutputPort.deliver(resultSet);
	}

	/**
	 * A linear interpolator, which needs two points. A single point has its value at its own index
	 * and none elsewhere, as a linear interpolator has none outside its points.
	 */
	private static UnivariateFunction interpolateLinearly(double[] indices, double[] values) {
		// The library interpolator needs at least two points, so a set with a single index gets
		// this fallback.
		if (indices.length == 1) {
			return index -> index == indices[0] ? values[0] : Double.NaN;
		}
		return new LinearInterpolator().interpolate(indices, values);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// time index attribute
		types.add(new ParameterTypeAttribute(PARAMETER_TIME_INDEX_ATTRIBUTE,
				"The name of the time stamp attributes in all sets. They specify the time index of each example in the respective set. "
						+ "Needs to be numerical or date type.",
				new PortExtenderMetaDataProvider(exampleSetInputExtender, true), false,
				new int[] { Ontology.NUMERICAL, Ontology.DATE, Ontology.TIME, Ontology.DATE_TIME }));

		// interpolation method
		types.add(new ParameterTypeCategory(PARAMETER_INTERPOLATION_METHOD,
				"The interpolation method for real and numeric attributes. "
						+ "Timestamps will always be linearly interpolated and nominals and integer always with the last known value.",
				INTERPOLATION_METHODS, 0, false));

		// desired time distance between resampling steps
		types.add(new ParameterTypeDouble(PARAMETER_SAMPLE_DISTANCE, "The time distance between two new sample positions. "
				+ "Is in the original time index attribute's scale and unit.", Double.MIN_VALUE, Double.MAX_VALUE, false));

		// include special attributes
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL,
				"Also resample special attributes. Otherwise result set wil only contain regular attributes. Roles will be restored so that first special get's role.",
				false));

		// divide by gaps
		types.add(new ParameterTypeBoolean(PARAMETER_DIVIDE_BY_GAPS,
				"If checked, the gaps between signals will be omitted and instead an attribute with the counter will be increase.", false));

		// minimal length for gaps
		ParameterType type = new ParameterTypeDouble(PARAMETER_GAP_DISTANCE,
				"The minimal time distance between two sample positions, so that it will be treated as gap. "
						+ "Is in the original time index attribute's scale and unit.",
				Double.MIN_VALUE, Double.MAX_VALUE, true);
		// Shown among the basic parameters, but only while divide_by_gaps is on, as the condition
		// below requires.
		type.setExpert(false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DIVIDE_BY_GAPS, true, true));
		types.add(type);

		// gap attribute
		type = new ParameterTypeString(PARAMETER_GAP_COUNTER, "The name for the attribute containing the index of the current signal span.",
				"SpanIndex", false);
		// The span column name is asked for only when gaps are divided, matching the condition in
		// the meta-data rule.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DIVIDE_BY_GAPS, true, true));
		types.add(type);

		// add suffix for duplicates
		types.add(new ParameterTypeString(PARAMETER_DUPLICATE_SUFFIX,
				"If two sets contain duplicate attribute names the second occuring will be renamed and this suffix will be attached plus a counter.",
				"_"));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Links this operator to the extension's product information, which decides the isLicensed
		// flag passed to doWork.
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
