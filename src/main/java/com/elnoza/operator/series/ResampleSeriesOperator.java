/*
 * Resamples a series of examples onto evenly spaced points of a numeric or date-time index. doWork
 * sorts the input by the index and rejects a missing, NaN or duplicate index. It then copies the
 * index and each selected attribute into parallel arrays and builds one interpolating function per
 * attribute. Each function is evaluated at every multiple of the sample distance between the
 * smallest and largest index. The rows go into a new example set whose special roles are copied
 * from the input, and the sorted input goes out on a second port.
 */
package com.elnoza.operator.series;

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
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeDouble;
import com.rapidminer.tools.Ontology;

import java.util.List;
import java.util.Set;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.function.StepFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;

public class ResampleSeriesOperator extends LicensedOperator {

	public static String PARAMETER_TIME_INDEX_ATTRIBUTE = "time_index_attribute";
	public static String PARAMETER_SAMPLE_DISTANCE = "sample_distance";

	private InputPort exampleSetInputPort = getInputPorts().createPort("exampleset input", ExampleSet.class);
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("exampleSet output");
	private OutputPort originalOutputPort = getOutputPorts().createPort("original output");

	private AttributeSubsetSelector selector = new AttributeSubsetSelector(this, exampleSetInputPort);

	public ResampleSeriesOperator(OperatorDescription description) {
		super(description);
		exampleSetInputPort.addPrecondition(selector.makePrecondition());

		// At design time both outputs get the input's metadata unchanged, although the main output
		// is really a new, resampled set.
		getTransformer().addPassThroughRule(exampleSetInputPort, exampleSetOutputPort);
		getTransformer().addPassThroughRule(exampleSetInputPort, originalOutputPort);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
		double sampleDistance = getParameterAsDouble(PARAMETER_SAMPLE_DISTANCE);
		String indexAttributeName = getParameterAsString(PARAMETER_TIME_INDEX_ATTRIBUTE);
		Attribute indexAttribute = set.getAttributes().get(indexAttributeName);
		if (indexAttribute == null) {
			throw new UserError(this, "toolkit.resample_series_data.attribute_missing", indexAttributeName);
		}
		// Date-time values are read as numbers too, so they can be sorted and interpolated like
		// plain numbers.
		if (!indexAttribute.isNumerical() && !indexAttribute.isDateTime()) {
			throw new UserError(this, "toolkit.2", indexAttributeName, getName(), "time index attribute");
		}

		// sort the data by the time index
		set = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, new Attribute[] { indexAttribute });

		// the attributes to resample, without the index itself
		Set<Attribute> resampleAttributes = selector.getAttributeSubset(set, false);
		// The index becomes column 0 of the output on its own, so it is taken out here to keep it
		// from being interpolated and written twice.
		resampleAttributes.remove(indexAttribute);

		// store index and value data in this compact form first
		double[] indices = new double[set.size()];
		// Starting at NaN lets a real first index pass the duplicate test, since Double.compare
		// treats NaN as equal only to NaN.
		double lastIndexValue = Double.NaN;
		int i = 0;
		double minIndex = Double.POSITIVE_INFINITY;
		double maxIndex = Double.NEGATIVE_INFINITY;

		// One row per resampled attribute, one column per example. Rows follow the iteration order
		// of resampleAttributes, and each later loop pairs attributes with rows by a running
		// counter, so the set must stay unchanged between these loops.
		double[][] values = new double[resampleAttributes.size()][set.size()];
		for (Example example : set) {
			// Because the set is sorted, equal index values sit next to each other, so comparing
			// with the previous value finds every duplicate and leaves the indices strictly
			// increasing, as both interpolators require.
			double indexValue = example.getValue(indexAttribute);
			// check for duplicates
			if (Double.compare(indexValue, lastIndexValue) != 0) {
				indices[i] = indexValue;
				if (Double.isNaN(indexValue)) {
					throw new UserError(this, "toolkit.2", indexAttributeName, getName(), "time index attribute");
				}
				minIndex = Math.min(minIndex, indexValue);
				maxIndex = Math.max(maxIndex, indexValue);
				int j = 0;
				for (Attribute resampleAttribute : resampleAttributes) {
					// Nominal values are stored as their mapping index, which the output loop
					// turns back into a label.
					values[j++][i] = example.getValue(resampleAttribute);
				}
				lastIndexValue = indexValue;
				i++;
			} else {
				throw new UserError(this, "toolkit.resample_series_data.duplicates", indexAttributeName);
			}
		}
		// create equidistant sample coordinates
		// Moves the start up to the next multiple of the distance. For a minimum of 3.2 and a
		// distance of 1.0 this gives 4.0, and a minimum of 3.0 stays 3.0.
		minIndex = Math.ceil(minIndex / sampleDistance) * sampleDistance;

		// crop unused array slots
		if (i < set.size()) {
			for (int j = 0; j < resampleAttributes.size(); j++) {
				double[] longValues = values[j];
				values[j] = new double[i];
				System.arraycopy(longValues, 0, values[j], 0, i);
			}
		}

		// prepare new exampleSet for filling with resampled data
		String newAttributeNames[] = new String[1 + resampleAttributes.size()];
		int newAttributeTypes[] = new int[1 + resampleAttributes.size()];

		newAttributeNames[0] = indexAttribute.getName();
		newAttributeTypes[0] = indexAttribute.getValueType();
		i = 1;
		for (Attribute attribute : resampleAttributes) {
			newAttributeNames[i] = attribute.getName();
			newAttributeTypes[i++] = attribute.getValueType();
		}

		// ExampleSet containing the resampled data
		ExampleSetCreator creator = new ExampleSetCreator(newAttributeNames, newAttributeTypes);

		// create interpolators for attribute data
		UnivariateFunction[] interpolationFunctions = new UnivariateFunction[resampleAttributes.size()];
		i = 0;
		for (Attribute resampleAttribute : resampleAttributes) {
			// Only real and date-time values are interpolated linearly. Integer and nominal values
			// would not be valid between two steps. A one-example series samples its one point only.
			if (indices.length < 2 || !resampleAttribute.isDateTime() && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(resampleAttribute.getValueType(), Ontology.REAL)) {
				// A StepFunction returns the value of the last sample at or before x, so the value
				// always really occurred: samples at 1 and 3 give the value of 1 at 2.5.
				interpolationFunctions[i] = new StepFunction(indices, values[i]);
			} else {
				LinearInterpolator linearInterpolator = new LinearInterpolator();
				// Samples at 1 with value 10 and at 3 with value 20 give 15 at 2.
				interpolationFunctions[i] = linearInterpolator.interpolate(indices, values[i]);
			}
			i++;
		}

		// iterate the newly created indexAttribute
		for (double currentIndex = minIndex; currentIndex <= maxIndex; currentIndex += sampleDistance) {
			// With a minimum of 3.2, a maximum of 6.5 and a distance of 1.0, rows are made at 4.0,
			// 5.0 and 6.0; sampling stops at the last original index, so nothing is extrapolated.
			creator.setValue(indexAttributeName, currentIndex);
			i = 0;
			// set interpolated values
			for (Attribute resampleAttribute : resampleAttributes) {
				if (!resampleAttribute.isDateTime() && !resampleAttribute.isNumerical()) {
					// The step value is a stored mapping index, cast back to int and mapped to its
					// label.
					creator.setValue(resampleAttribute.getName(), resampleAttribute.getMapping().mapIndex((int) interpolationFunctions[i].value(currentIndex)));
				} else {
					creator.setValue(resampleAttribute.getName(), interpolationFunctions[i].value(currentIndex));
				}
				i++;
			}
			creator.commit();
		}
		ExampleSet resultSet = creator.finish();
		// retain special roles of original data
		Attributes setAttributes = set.getAttributes();
		for (Attribute resampleAttribute : resampleAttributes) {
			// Roles are matched by name because resultSet holds new attributes; the index
			// attribute is outside this loop, so its role is not copied.
			AttributeRole newRole = setAttributes.getRole(resampleAttribute);
			AttributeRole role = resultSet.getAttributes().getRole(resampleAttribute.getName());
			role.setSpecial(newRole.getSpecialName());
		}
		exampleSetOutputPort.deliver(resultSet);
		// This is the sorted view made above, not the input as received.
		originalOutputPort.deliver(set);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The chooser offers only numerical attributes, while doWork also accepts date-time ones.
		types.add(new ParameterTypeAttribute(PARAMETER_TIME_INDEX_ATTRIBUTE, "Specifies the time index of each example in the series. Needs to be numerical.", exampleSetInputPort,
				new int[] { Ontology.NUMERICAL }));
		types.addAll(selector.getParameterTypes());
		types.add(new ParameterTypeDouble(PARAMETER_SAMPLE_DISTANCE,
				"The time distance between two new sample positions. Is in the original time index attribute's scale and unit.", Double.MIN_VALUE, Integer.MAX_VALUE, false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	/**
	 * Allocates and writes a near maximal sized array.
	 */
	public static void main(String[] args) {
		int[] bigArray = new int[Integer.MAX_VALUE - 10];
		bigArray[Integer.MAX_VALUE - 11] = 55;
	}

}
