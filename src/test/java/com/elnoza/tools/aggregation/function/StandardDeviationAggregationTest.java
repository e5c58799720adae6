/*
 * Drives StandardDeviationAggregation through windows of 1, 2 and 3 steps, adding at most one
 * value per step and checking the result after each advanceTimeframe. The cases cover the empty
 * start, windows holding a single value, sliding over repeated values, and steps where no value
 * was added. With ignoringMissings false, any such step in the window yields NaN. With true, the
 * deviation is taken over the values that remain. Expected numbers are sample standard deviations.
 */
package com.elnoza.tools.aggregation.function;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class StandardDeviationAggregationTest {

    StandardDeviationAggregationConfiguration configuration;
    StandardDeviationAggregation aggregation;

    /**
     * Fields are cleared before each test, and every test builds its own configuration and
     * aggregation through init.
     */
    @Before
    public void setup() {
        configuration = null;
        aggregation = null;
    }

    @Test
    public void testWithoutValues() {
        init(2);
        // JUnit's double assertEquals treats NaN as equal to NaN, so a delta of 0 works for
        // missing results.
        assertEquals("Result should be NaN without values", Double.NaN, aggregation.getCurrentResult(), 0);
    }


    @Test
    public void testWithWindowWidthOf1() {
        // Each window holds one value, and a sample deviation needs two, so every result is NaN.
        init(1);
        aggregation.addValueInTimestep(5);
        aggregation.advanceTimeframe();

        assertEquals("Result should be NaN with 1 value", Double.NaN, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();
        assertEquals("Result should be NaN with 1 value", Double.NaN, aggregation.getCurrentResult(), 0);
    }

    @Test
    public void testWithWindowWidthOf2() {
        init(2);
        aggregation.addValueInTimestep(5);
        aggregation.advanceTimeframe();
        // Only one value has been added so far, giving NaN.
        assertEquals("Result should be NaN with 1 value", Double.NaN, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(5);
        aggregation.advanceTimeframe();
        // Window {5,5}: mean 5 and M2 0, so the deviation is 0.
        assertEquals("Std. Dev. of {5,5} should be 0.", 0, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(5);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {5,5} should be 0.", 0, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(4);
        aggregation.advanceTimeframe();
        aggregation.addValueInTimestep(4);
        aggregation.advanceTimeframe();

        // The two 4s push both 5s out of the window.
        assertEquals("Std. Dev. of {4,4} should be 0.", 0, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(5);
        aggregation.advanceTimeframe();

        // Window {4,5}: mean 4.5 and M2 0.5, so sqrt(0.5/1) ≈ 0.707.
        assertEquals("Std. Dev. of {5,6} should be 0.", 0.707, aggregation.getCurrentResult(), 0.001);
    }

    @Test
    public void testWithWindowWidthOf3() {
        init(3);
        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();
        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();
        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();

        // Window {1,1,2}: mean 4/3 and M2 2/3, so sqrt((2/3)/2) ≈ 0.577.
        assertEquals("Std. Dev. of {1,1,2} should be 0.", 0.577, aggregation.getCurrentResult(), 0.001);

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        // Sliding keeps the same multiset, so the result must stay within tolerance after removals
        // undo earlier additions.
        assertEquals("Std. Dev. of {1,2,1} should be 0.", 0.577, aggregation.getCurrentResult(), 0.001);

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {2,1,1} should be 0.", 0.577, aggregation.getCurrentResult(), 0.001);
    }

    @Test
    public void testWithWindowWidthOf3And1Missing() {
        // With missings not ignored, one empty step makes the whole window missing.
        init(3, false);

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {1,1,2} should be 0.577.", 0.577, aggregation.getCurrentResult(), 0.001);

        // Advancing without adding a value leaves that step empty.
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {1,2,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {2,NaN,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {NaN,1,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();

        // Once the empty step has left the window the deviation is valid again.
        assertEquals("Std. Dev. of {1,1,2} should be 0.577.", 0.577, aggregation.getCurrentResult(), 0.001);

    }

    @Test
    public void testWithWindowWidthOf3AndFullMissings() {
        init(3, false);

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {1,1,2} should be 0.577.", 0.577, aggregation.getCurrentResult(), 0.001);
        aggregation.advanceTimeframe();
        assertEquals("Std. Dev. of {1,2,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
        aggregation.advanceTimeframe();
        assertEquals("Std. Dev. of {1,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
        aggregation.advanceTimeframe();
        // All three steps in the window are empty.
        assertEquals("Std. Dev. of {NaN,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();
        assertEquals("Std. Dev. of {NaN,NaN,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();
        assertEquals("Std. Dev. of {NaN,1,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {1,1,2} should be 0.577.", 0.577, aggregation.getCurrentResult(), 0.001);
    }

    @Test
    public void testWithWindowWidthOf3AndFullIgnoredMissings() {
        // With missings ignored, empty steps are skipped and the deviation uses the remaining
        // values.
        init(3, true);

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();

        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {1,1,2} should be 0.577.", 0.577, aggregation.getCurrentResult(), 0.001);
        aggregation.advanceTimeframe();
        // Only 1 and 2 remain: mean 1.5 and M2 0.5, so ≈ 0.707.
        assertEquals("Std. Dev. of {1,2,NaN} should be 0.707.", 0.707, aggregation.getCurrentResult(), 0.001);
        aggregation.advanceTimeframe();
        // A single remaining value is too few for a sample deviation.
        assertEquals("Std. Dev. of {1,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
        aggregation.advanceTimeframe();
        assertEquals("Std. Dev. of {NaN,NaN,NaN} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();
        assertEquals("Std. Dev. of {NaN,NaN,1} should be missing.", Double.NaN, aggregation.getCurrentResult(), 0);
        aggregation.addValueInTimestep(1);
        aggregation.advanceTimeframe();
        // Two equal values give 0, not NaN.
        assertEquals("Std. Dev. of {NaN,1,1} should be missing.", 0, aggregation.getCurrentResult(), 0);

        aggregation.addValueInTimestep(2);
        aggregation.advanceTimeframe();

        assertEquals("Std. Dev. of {1,1,2} should be 0.577.", 0.577, aggregation.getCurrentResult(), 0.001);
    }


    /**
     * Passes −windowWidth and 0 as the window bounds and false for ignoring missings, then sets
     * the step size field directly to 1.
     */
    private void init(int windowWidth) {
        this.configuration = new StandardDeviationAggregationConfiguration();
        configuration.init(null, null, 0 - windowWidth, 0, false);
        configuration.aggregationStepSize = 1;

        aggregation = new StandardDeviationAggregation(configuration);
    }
    /**
     * Same setup, with the missing-value handling chosen by the caller.
     */
    private void init(int windowWidth, boolean ignoringMissings) {
        this.configuration = new StandardDeviationAggregationConfiguration();
        configuration.init(null, null, 0 - windowWidth, 0, ignoringMissings);
        configuration.aggregationStepSize = 1;

        aggregation = new StandardDeviationAggregation(configuration);
    }


}
