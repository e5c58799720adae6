/*
 * Keeps a registry of window generator classes and builds the operator parameters for choosing and
 * configuring one of them. getParameterTypes creates a throwaway instance of each registered class
 * to collect its name and parameters. It then adds shared parameters and attaches conditions so
 * each generator's parameters show only when that generator is selected. evaluateParameters later
 * instantiates the selected class and hands it the shared values, giving a configured generator
 * ready for generateWindows.
 */
package com.elnoza.tools.aggregation.window.generation;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.EqualTypeCondition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WindowGenerators {

	private static String PARAMETER_WINDOW_GENERATORS = "window_generator";

	private static final String PARAMETER_NUMBER_OF_WINDOWS = "number_of_windows";
	private static final String PARAMETER_LAST_WINDOW_RELATIVE_END = "last_window_relative_end";
	private static final String PARAMETER_LAST_WINDOW_WIDTH = "last_window_width";

	/**
	 * Keyed by generator name in insertion order. That order becomes the category index order that
	 * the dependency conditions refer to.
	 */
	public static LinkedHashMap<String, Class<? extends AbstractWindowGenerator>> availableWindowGenerators = new LinkedHashMap<>();

	static {
		addWindowGenerator(EquidistantWindowGenerator.class);
		addWindowGenerator(ExponentialGrowingWindowGenerator.class);
		addWindowGenerator(LinearGrowingWindowGenerator.class);
	}

	/**
	 * The class is instantiated only to read its name, so it needs an accessible no-argument
	 * constructor. If instantiation fails, the class is silently left out of the registry.
	 */
	public static void addWindowGenerator(Class<? extends AbstractWindowGenerator> clazz) {
		try {
			AbstractWindowGenerator instance = clazz.newInstance();
			availableWindowGenerators.put(instance.getName(), clazz);
		} catch (InstantiationException | IllegalAccessException e) {
			// ignore errors
		}
	}

	public static List<ParameterType> getParameterTypes(Operator operator) {
		List<String> windowGenerators = new LinkedList<>();
		List<List<ParameterType>> windowParameterTypes = new LinkedList<>();
		availableWindowGenerators.forEach((windowGeneratorName, windowGenerator) -> {
			try {
				AbstractWindowGenerator instance = windowGenerator.newInstance();
				windowGenerators.add(instance.getName());
				windowParameterTypes.add(instance.getParameterTypes(operator));
			} catch (InstantiationException | IllegalAccessException e) {
				// ignore errors
			}
		});

		// Index i here matches index i in windowParameterTypes, since both lists are filled in the
		// same loop.
		String[] windowGeneratorCategories = new String[windowGenerators.size()];
		for (int i = 0; i < windowGenerators.size(); i++) {
			windowGeneratorCategories[i] = windowGenerators.get(i);
		}

		List<ParameterType> parameterTypes = new LinkedList<>();

		// Default index 0 selects the first registered generator, which is Equidistant given the
		// static block.
		ParameterType type = new ParameterTypeCategory(PARAMETER_WINDOW_GENERATORS, "All available window generators.", windowGeneratorCategories, 0);
		parameterTypes.add(type);

		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_WINDOWS,
				"The number of windows that are defined for using with the Aggregate Windows operator, which will slide the window definition over the data set.", 1,
				Integer.MAX_VALUE);
		type.setDefaultValue(5);
		parameterTypes.add(type);

		type = new ParameterTypeInt(PARAMETER_LAST_WINDOW_RELATIVE_END,
				"The relative position of the last window. The position refers to a sliding virtual now as defined by the Aggreate Windows Operator.",
				-Integer.MAX_VALUE, Integer.MAX_VALUE);
		type.setDefaultValue(0);
		parameterTypes.add(type);

		type = new ParameterTypeInt(PARAMETER_LAST_WINDOW_WIDTH, "Width of the last window.", 1, Integer.MAX_VALUE);
		type.setDefaultValue(10);
		parameterTypes.add(type);

		Map<String, List<Integer>> parameterDependencies = new HashMap<>();
		// Index i is the category index, so it is recorded as the generator value under which a
		// parameter is shown.
		for (int i = 0; i < windowParameterTypes.size(); i++) {
			if (windowParameterTypes.get(i) == null) {
				// generator without own parameters
				continue;
			}
			for (ParameterType paramType : windowParameterTypes.get(i)) {
				// A key used by several generators, such as relative_shift used by both growth
				// generators, collects all their indexes. The earlier copy is removed and the
				// later one is re-added with a condition covering every index so far. For
				// relative_shift, the final condition lists indexes 1 and 2, and the description
				// and default come from the linear generator.
				if (!parameterDependencies.containsKey(paramType.getKey())) {
					parameterDependencies.put(paramType.getKey(), new LinkedList<>());
				}
				List<Integer> currentDependecies = parameterDependencies.get(paramType.getKey());
				currentDependecies.add(i);
				parameterTypes.removeIf(t -> t.getKey().equals(paramType.getKey()));

				int[] dependentCategories = new int[currentDependecies.size()];
				for (int j = 0; j < dependentCategories.length; j++) {
					dependentCategories[j] = currentDependecies.get(j);
				}
				paramType.registerDependencyCondition(
						new EqualTypeCondition(operator, PARAMETER_WINDOW_GENERATORS, windowGeneratorCategories, true, dependentCategories));
				parameterTypes.add(paramType);
			}
		}

		// mark all parameters as mandatory and non-expert
		parameterTypes.forEach(t -> {
			t.setOptional(false);
			t.setExpert(false);
		});
		return parameterTypes;
	}

	public static AbstractWindowGenerator evaluateParameters(Operator operator) throws UserError, InstantiationException, IllegalAccessException {
		String windowGenerator = operator.getParameterAsString(PARAMETER_WINDOW_GENERATORS);
		// The selected name must be a registry key, since the lookup result is instantiated
		// directly.
		AbstractWindowGenerator instance = availableWindowGenerators.get(windowGenerator).newInstance();
		int numberOfWindows = operator.getParameterAsInt(PARAMETER_NUMBER_OF_WINDOWS);
		int lastWindowRelativeEnd = operator.getParameterAsInt(PARAMETER_LAST_WINDOW_RELATIVE_END);
		int lastWindowWidth = operator.getParameterAsInt(PARAMETER_LAST_WINDOW_WIDTH);
		return instance.evaluateParameters(operator, numberOfWindows, lastWindowRelativeEnd, lastWindowWidth);
	}

	/**
	 * Falls back to 1 while the window count parameter is still undefined, so callers always get a
	 * count.
	 */
	public static int getWindowCount(Operator operator) {
		try {
			return operator.getParameterAsInt(PARAMETER_NUMBER_OF_WINDOWS);
		} catch (UndefinedParameterError e) {
			// not defined yet, return 1
			return 1;
		}
	}

}
