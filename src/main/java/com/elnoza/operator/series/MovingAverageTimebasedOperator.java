/*
 * Computes, for each selected numerical attribute, the mean of its non-missing values over a time
 * window around every example, and stores it in a new real attribute named moving_average(name).
 * apply can sort by the timestamp first. It then copies all timestamps into an array once and, for
 * each attribute, moves a two-pointer window over that array. The window scan relies on ascending
 * timestamp order, which the sort flag supplies when the data is not already ordered.
 * getParameterTypes declares every parameter that apply reads.
 */
package com.elnoza.operator.series;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.AbstractExampleSetProcessing;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.tools.Ontology;

import java.util.List;

/**
 * Adds a time-window moving average of each selected numerical attribute. The parameters are the
 * timestamp attribute, attribute subset, window length, window position and sort flag.
 */
public class MovingAverageTimebasedOperator extends AbstractExampleSetProcessing {

	public static String PARAMETER_WINDOW_LENGTH = "window_length";
	public static String PARAMETER_TIME_ATTRIBUTE = "timestamp_attribute";

	public static String PARAMETER_WINDOW_POSITION = "window_position";

	public static String[] WINDOW_POSITIONS = new String[] { "Past", "Centered around Now", "Future" };

	public static String PARAMETER_SORT = "sort";

	/**
	 * Bound to the input port, so its parameters join getParameterTypes and it selects attributes
	 * from the set passed to apply.
	 */
	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, getExampleSetInputPort());

	public MovingAverageTimebasedOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String timeAttributeName = getParameterAsString(PARAMETER_TIME_ATTRIBUTE);
		Attribute timeAttribute = exampleSet.getAttributes().get(timeAttributeName);
		if (timeAttribute == null) {
			throw new UserError(this, "toolkit.attribute_not_found", timeAttributeName);
		}
		if (getParameterAsBoolean(PARAMETER_SORT)) {
			// From here on, times[] and every getExample(i) index refer to this ascending order.
			exampleSet = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, false, timeAttribute);
		}
		// The window reaches this many milliseconds before and after each example's time, both
		// ends included. Example: length 1000 centered gives [t - 500, t + 500].
		int length = getParameterAsInt(PARAMETER_WINDOW_LENGTH);
		int position = getParameterAsInt(PARAMETER_WINDOW_POSITION);
		// Index 0 (Past) puts the whole length before t, index 1 splits it in half and index 2
		// (Future) puts all of it after t. For example, length 1000 with Past gives the window [t
		// - 1000, t].
		double before = position == 0 ? length : position == 1 ? length / 2d : 0;
		double after = length - before;
		int size = exampleSet.size();
		double[] times = new double[size];
		for (int i = 0; i < size; i++) {
			// Timestamps are read once, so the window scans below compare plain doubles instead of
			// going back to the examples.
			times[i] = exampleSet.getExample(i).getValue(timeAttribute);
		}
		for (Attribute attribute : subsetSelector.getAttributeSubset(exampleSet, false)) {
			// The timestamp is skipped even if the subset selects it, so no average of the time
			// itself is created.
			if (!attribute.isNumerical() || attribute.getName().equals(timeAttributeName)) {
				continue;
			}
			// The attribute is registered in both the table and the attribute set before any value
			// is written to it.
			Attribute average = AttributeFactory.createAttribute("moving_average(" + attribute.getName() + ")", Ontology.REAL);
			exampleSet.getExampleTable().addAttribute(average);
			exampleSet.getAttributes().addRegular(average);
			// The examples are in time order, so both window ends only move forward.
			int start = 0;
			int end = 0;
			for (int i = 0; i < size; i++) {
				// start never passes i, because before is not negative. Trace for times 0, 400,
				// 900, 1600 with Past and length 1000: at i = 3 the bound is 600, so start moves
				// past 0 and 400 and stops at 2.
				while (times[start] < times[i] - before) {
					start++;
				}
				// end is exclusive: it stops at the first time above t + after. In the trace above
				// with after = 0, i = 2 gives end = 3, so the window covers indices 0..2.
				while (end < size && times[end] <= times[i] + after) {
					end++;
				}
				// Missing values are left out of the average.
				double sum = 0;
				int count = 0;
				for (int j = start; j < end; j++) {
					double value = exampleSet.getExample(j).getValue(attribute);
					if (!Double.isNaN(value)) {
						sum += value;
						count++;
					}
				}
				// A window whose values are all missing yields a missing average, not zero.
				exampleSet.getExample(i).setValue(average, count == 0 ? Double.NaN : sum / count);
			}
		}
		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeAttribute(PARAMETER_TIME_ATTRIBUTE,
				"The attribute containing the time stamp. If not sorted yet, set sort parameter. Must be numerical or date, time or date_time type.",
				getExampleSetInputPort(), new int[] { Ontology.NUMERICAL, Ontology.DATE, Ontology.DATE_TIME, Ontology.TIME }));
		types.addAll(subsetSelector.getParameterTypes());
		// Length 0 is allowed; the window then holds only the examples whose timestamp equals t.
		types.add(new ParameterTypeInt(PARAMETER_WINDOW_LENGTH, "The size of the window in milliseconds.", 0, Integer.MAX_VALUE, 1000, false));
		types.add(new ParameterTypeCategory(PARAMETER_WINDOW_POSITION, "The position of the window in relation to each single time position.",
				WINDOW_POSITIONS, 0, false));
		types.add(new ParameterTypeBoolean(PARAMETER_SORT, "Check if data is not already sorted by timestamp.", true, false));
		return types;

	}

}
