/*
 * Keeps a static registry of aggregation configuration classes keyed by display name, filled in
 * the static initializer. Registration builds a throwaway instance through the public no-argument
 * constructor to read its name and supported attribute kinds. It then files the class in the full
 * map and, as applicable, in the numerical and nominal maps. getMetaData builds a fresh
 * configuration per call, so each caller gets its own uninitialised object. Being LinkedHashMaps,
 * the maps keep registration order for getAvailableAggregations.
 */
package com.elnoza.tools.aggregation.function;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Aggregations {

	private static HashMap<String, Class<? extends AbstractAggregationConfiguration>> availableAggregations = new LinkedHashMap<>();
	private static HashMap<String, Class<? extends AbstractAggregationConfiguration>> availableNumericalAggregations = new LinkedHashMap<>();
	private static HashMap<String, Class<? extends AbstractAggregationConfiguration>> availableNominalAggregations = new LinkedHashMap<>();

	static {
		registerAggregation(MicroAverageAggregationConfiguration.class);
		registerAggregation(CountAggregationConfiguration.class);
		registerAggregation(CountDistinctAggregationConfiguration.class);
		registerAggregation(EarliestValueAggregationConfiguration.class);
		registerAggregation(LatestValueAggregationConfiguration.class);
		registerAggregation(LeastAggregationConfiguration.class);
		registerAggregation(MaxAggregationConfiguration.class);
		registerAggregation(MedianAggregationConfiguration.class);
		registerAggregation(MinAggregationConfiguration.class);
		registerAggregation(ModeAggregationConfiguration.class);
		registerAggregation(StandardDeviationAggregationConfiguration.class);
		registerAggregation(SumAggregationConfiguration.class);
		registerAggregation(VarianceAggregationConfiguration.class);
	}

	public static void registerAggregation(Class<? extends AbstractAggregationConfiguration> aggregationMetaDataClass) {
		AbstractAggregationConfiguration metaData = null;
		try {
			// A class without a public no-argument constructor, or whose constructor throws,
			// leaves metaData null and is skipped without notice.
			metaData = aggregationMetaDataClass.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			//TODO log some meaningful info about this
		}

		// The first class registered under a name wins; a later one with the same name is ignored.
		if (metaData != null && !availableAggregations.containsKey(metaData.getAggregationName())) {
			availableAggregations.put(metaData.getAggregationName(), aggregationMetaDataClass);
			if (metaData.supportsNumericalAttributes()) {
				availableNumericalAggregations.put(metaData.getAggregationName(), aggregationMetaDataClass);
			}
			if (metaData.supportsNominalAttributes()) {
				availableNominalAggregations.put(metaData.getAggregationName(), aggregationMetaDataClass);
			}
		}
	}

	public static AbstractAggregationConfiguration getMetaData(final String aggregationName) {
		AbstractAggregationConfiguration metaData = null;
		try {
			// The name must be registered: get would return null and this line would throw
			// NullPointerException, which the catch does not handle. Reflective failures return
			// null instead.
			metaData = availableAggregations.get(aggregationName).getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
		}
		return metaData;
	}

	public static String[] getAvailableAggregations() {
		return availableAggregations.keySet().toArray(new String[availableAggregations.size()]);
	}

	public static boolean aggregationSupportsNumericalValues(String name) {
		return availableNumericalAggregations.containsKey(name);
	}

	public static boolean aggregationSupportsNominalValues(String name) {
		return availableNominalAggregations.containsKey(name);
	}

	public static boolean isAvailable(String aggregationName) {
		return availableAggregations.containsKey(aggregationName);
	}
}
