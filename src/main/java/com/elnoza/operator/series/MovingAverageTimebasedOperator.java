package com.elnoza.operator.series;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.AbstractExampleSetProcessing;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.tools.Ontology;

import java.util.List;

/**
 * Declares the parameters of a time-window moving average: timestamp attribute, attribute subset,
 * window length, window position and sort flag.
 */
public class MovingAverageTimebasedOperator extends AbstractExampleSetProcessing {

	public static String PARAMETER_WINDOW_LENGTH = "window_length";
	public static String PARAMETER_TIME_ATTRIBUTE = "timestamp_attribute";

	public static String PARAMETER_WINDOW_POSITION = "window_position";

	public static String[] WINDOW_POSITIONS = new String[] { "Past", "Centered around Now", "Future" };

	public static String PARAMETER_SORT = "sort";

	/**
	 * The selector is bound to the input port, so its subset parameters list the attributes of the
	 * incoming example set.
	 */
	private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, getExampleSetInputPort());

	public MovingAverageTimebasedOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeAttribute(PARAMETER_TIME_ATTRIBUTE,
				"The attribute containing the time stamp. If not sorted yet, set sort parameter. Must be numerical or date, time or date_time type.",
				getExampleSetInputPort(), new int[] { Ontology.NUMERICAL, Ontology.DATE, Ontology.DATE_TIME, Ontology.TIME }));
		types.addAll(subsetSelector.getParameterTypes());
		// The window length is in milliseconds, ranges from 0 to Integer.MAX_VALUE and defaults to
		// 1000.
		types.add(new ParameterTypeInt(PARAMETER_WINDOW_LENGTH, "The size of the window in milliseconds.", 0, Integer.MAX_VALUE, 1000, false));
		// Default index 0 selects "Past".
		types.add(new ParameterTypeCategory(PARAMETER_WINDOW_POSITION, "The position of the window in relation to each single time position.",
				WINDOW_POSITIONS, 0, false));
		types.add(new ParameterTypeBoolean(PARAMETER_SORT, "Check if data is not already sorted by timestamp.", true, false));
		return types;

	}

}
