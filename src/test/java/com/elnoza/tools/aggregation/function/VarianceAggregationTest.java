/*
 * Drives a sliding-window variance aggregation through sequences of per-timestep values and checks
 * the sample variance reported after each step. Each test builds a fresh configuration and
 * aggregation through one of the init helpers, then alternates addValueInTimestep and
 * advanceTimeframe and reads getCurrentResult. A step advanced without an added value is treated
 * as missing. The ignoreMissings flag decides whether such a step turns the whole window NaN or is
 * simply left out. Expected numbers use the n−1 divisor, so a window holding fewer than two values
 * yields NaN.
 */
package com.elnoza.tools.aggregation.function;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Contains integrated tests for one-pass, in-place variance computation.
 * 
 */

public class VarianceAggregationTest {
	VarianceAggregationConfiguration configuration;
	VarianceAggregation aggregation;

	@Before
	public void setup() {
		configuration = null;
		aggregation = null;
	}

	@Test
	public void testWithoutValues() {
		// Nothing has been added or advanced yet, so the empty window must report NaN.
		init(2);

		// start
		Assert.assertEquals("Result should be NaN without values", Double.NaN, aggregation.getCurrentResult(), 0);
	}

	@Test
	public void testWithWindowWidthOf1() {
		// A one-step window never holds two values, so with the n−1 divisor every result here is
		// NaN.
		init(1);

		aggregation.addValueInTimestep(5);
		aggregation.advanceTimeframe(); // 1
		Assert.assertEquals("Result should be NaN with 1 value", Double.NaN, aggregation.getCurrentResult(), 0);
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 2
		Assert.assertEquals("Result should be NaN with 1 value", Double.NaN, aggregation.getCurrentResult(), 0);
	}

	@Test
	public void testWithWindowWidthOf2() {
		init(2);

		aggregation.addValueInTimestep(5);
		aggregation.advanceTimeframe(); // 1
		Assert.assertEquals("Result should be NaN with 1 value", Double.NaN, aggregation.getCurrentResult(), 0);
		aggregation.addValueInTimestep(5);
		aggregation.advanceTimeframe(); // 2
		// Two equal values have squared deviations summing to 0, so the variance is 0.
		Assert.assertEquals("Std. Dev. of {5,5} should be 0.", 0, aggregation.getCurrentResult(), 0);
		aggregation.addValueInTimestep(5);
		aggregation.advanceTimeframe(); // 3
		Assert.assertEquals("Std. Dev. of {5,5} should be 0.", 0, aggregation.getCurrentResult(), 0);
		aggregation.addValueInTimestep(4);
		aggregation.advanceTimeframe(); // 4
		aggregation.addValueInTimestep(4);
		aggregation.advanceTimeframe(); // 5
		Assert.assertEquals("Std. Dev. of {4,4} should be 0.", 0, aggregation.getCurrentResult(), 0);
		aggregation.addValueInTimestep(5);
		// The window now holds 4 and 5: mean 4.5, squared deviations 0.25 + 0.25 = 0.5, divided by
		// n−1 = 1 gives 0.5.
		aggregation.advanceTimeframe(); // 6
		// sample variance of {4,5} is 0.5
		Assert.assertEquals("Std. Dev. of {5,6} should be 0.", 0.5, aggregation.getCurrentResult(), 0.001);
	}

	@Test
	public void testWithWindowWidthOf3() {
		init(3);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 1
		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 2
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 3

		// For {1,1,2}: mean 4/3, squared deviations 1/9 + 1/9 + 4/9 = 2/3, divided by n−1 = 2
		// gives 1/3, checked to within 0.001.
		Assert.assertEquals("Std. Dev. of {1,1,2} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 4

		// Sliding the window keeps the same multiset of values, so the result must stay at 1/3
		// after the oldest value leaves.
		Assert.assertEquals("Std. Dev. of {1,2,1} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 5

		Assert.assertEquals("Std. Dev. of {2,1,1} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);
	}

	@Test
	public void testWithWindowWidthOf3And1Missing() {
		init(3, false);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 1
		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 2
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 3

		Assert.assertEquals("Std. Dev. of {1,1,2} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);

		// Advancing without adding a value leaves this timestep missing; with missings not
		// ignored, the result stays NaN while that step is inside the window.
		aggregation.advanceTimeframe(); // 4

		Assert.assertEquals("Std. Dev. of {1,2,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 5

		Assert.assertEquals("Std. Dev. of {2,NaN,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 6

		Assert.assertEquals("Std. Dev. of {NaN,1,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		// Three steps after the gap, the missing step has left the window and the result returns
		// to 1/3.
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 7

		Assert.assertEquals("Std. Dev. of {1,1,2} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);
	}

	@Test
	public void testWithWindowWidthOf3AndFullMissings() {
		init(3, false);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 1
		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 2
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 3

		Assert.assertEquals("Std. Dev. of {1,1,2} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);

		// This starts three consecutive missing steps; the result must recover only once every gap
		// has slid out.
		aggregation.advanceTimeframe(); // 4

		Assert.assertEquals("Std. Dev. of {1,2,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		aggregation.advanceTimeframe(); // 5

		Assert.assertEquals("Std. Dev. of {1,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		aggregation.advanceTimeframe(); // 6

		Assert.assertEquals("Std. Dev. of {NaN,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 7

		Assert.assertEquals("Std. Dev. of {NaN,NaN,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
		
		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 8

		Assert.assertEquals("Std. Dev. of {NaN,1,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
		
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 9

		Assert.assertEquals("Std. Dev. of {1,1,2} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);
	}

	@Test
	public void testWithWindowWidthOf3AndFullIgnoredMissings() {
		init(3, true);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 1
		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 2
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 3

		Assert.assertEquals("Std. Dev. of {1,1,2} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);

		// Missings are ignored here, so the gap is skipped and the variance of the remaining {1,2}
		// is 0.5.
		aggregation.advanceTimeframe(); // 4

		Assert.assertEquals("Std. Dev. of {1,2,NaN} should be 0.5.", .5, aggregation.getCurrentResult(), 0.001);

		aggregation.advanceTimeframe(); // 5

		// Only one real value remains, and fewer than two values give NaN even when missings are
		// ignored.
		Assert.assertEquals("Std. Dev. of {1,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		aggregation.advanceTimeframe(); // 6

		Assert.assertEquals("Std. Dev. of {NaN,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 7

		Assert.assertEquals("Std. Dev. of {NaN,NaN,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
		
		aggregation.addValueInTimestep(1);
		aggregation.advanceTimeframe(); // 8

		// Two equal values after the gaps give 0 rather than NaN, because ignored missings are
		// simply left out of the count.
		Assert.assertEquals("Std. Dev. of {NaN,1,1} should be 0.", 0, aggregation.getCurrentResult(), 0);
		
		aggregation.addValueInTimestep(2);
		aggregation.advanceTimeframe(); // 9

		Assert.assertEquals("Std. Dev. of {1,1,2} should be 0.333.", .333, aggregation.getCurrentResult(), 0.001);
	}

	/**
	 * Shorthand for a window of windowWidth steps with missings not ignored.
	 */
	private void init(int windowWidth) {
		configuration = new VarianceAggregationConfiguration();
		// The window bounds are passed as -windowWidth and 0; the expected results show the window
		// covering the last windowWidth timesteps.
		configuration.init(null, null, 0 - windowWidth, 0, false);
		configuration.aggregationStepSize = 1;
		aggregation = new VarianceAggregation(configuration);
	}
	
	private void init(int windowWidth, boolean ignoreMissings) {
		configuration = new VarianceAggregationConfiguration();
		configuration.init(null, null, 0 - windowWidth, 0, ignoreMissings);
		configuration.aggregationStepSize = 1;
		aggregation = new VarianceAggregation(configuration);
	}

}
