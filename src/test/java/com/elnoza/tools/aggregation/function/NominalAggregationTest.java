/*
 * Feeds the same six values to Mode, Least and Count Distinct aggregations of width 3 and checks
 * each result after every step. create looks each aggregation up by name and builds it
 * reflectively from its configuration.
 */
package com.elnoza.tools.aggregation.function;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the rolling Mode and Least aggregations, whose counts live in heaps, and Count Distinct.
 */
public class NominalAggregationTest {

	@Test
	public void modeAndLeastFollowTheWindow() {
		AbstractAggregation<?> mode = create("Mode", 3);
		AbstractAggregation<?> least = create("Least", 3);
		AbstractAggregation<?> distinct = create("Count Distinct", 3);
		double[] values = { 1, 1, 2, 2, 2, 3 };
		double[] expectedMode = { 1, 1, 1, 2, 2, 2 };
		double[] expectedLeast = { 1, 1, 2, 1, 2, 3 };
		double[] expectedDistinct = { 1, 1, 2, 2, 1, 2 };
		// Each value is added and the timeframe advanced before reading, and the expected values
		// follow the last three values. At i = 3 the window 1, 2, 2 gives mode 2, least 1 and two
		// distinct values; at i = 4 the window 2, 2, 2 gives 2, 2 and 1.
		for (int i = 0; i < values.length; i++) {
			for (AbstractAggregation<?> aggregation : new AbstractAggregation<?>[] { mode, least, distinct }) {
				aggregation.addValueInTimestep(values[i]);
				aggregation.advanceTimeframe();
			}
			Assert.assertEquals("mode at " + i, expectedMode[i], mode.getCurrentResult(), 0);
			Assert.assertEquals("least at " + i, expectedLeast[i], least.getCurrentResult(), 0);
			Assert.assertEquals("distinct at " + i, expectedDistinct[i], distinct.getCurrentResult(), 0);
		}
	}

	private static AbstractAggregation<?> create(String name, int windowWidth) {
		AbstractAggregationConfiguration configuration = Aggregations.getMetaData(name);
		configuration.init(null, null, -windowWidth, 0, true);
		configuration.aggregationStepSize = 1;
		try {
			// getConstructor needs a public constructor taking the configuration; any reflection
			// failure fails the test as an AssertionError.
			return configuration.getAggregationClass().getConstructor(AbstractAggregationConfiguration.class).newInstance(configuration);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
