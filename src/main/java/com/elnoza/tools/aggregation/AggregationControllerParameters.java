package com.elnoza.tools.aggregation;

import com.elnoza.operator.LicensedOperator;
import com.rapidminer.example.ExampleSet;

/**
 * A simple structure class to give a constructor for certain commonly used variables in any
 * {@link AbstractAggregationController} implementation.
 *
 */
public class AggregationControllerParameters {

    public final LicensedOperator operator;
    public final ExampleSet exampleSet;

    /**
     * Not final because each controller overwrites it in getResults: with 1 for row windows, and
     * with the gcd of resultFrequency and all window bounds for time windows.
     */
    public int aggregationStepSize;
    /**
     * Seeds aggregationStepSize. It is also the distance the output tracker must reach before
     * another row is emitted.
     */
    public final int resultFrequency;
    public final boolean ignoreMissings;
    public final boolean includeUpperBorder;

    public AggregationControllerParameters(LicensedOperator operator, ExampleSet exampleSet, int resultFrequency, boolean includeUpperBorder,
            boolean ignoreMissings) {
        this.operator = operator;
        this.exampleSet = exampleSet;
        this.resultFrequency = resultFrequency;
        this.ignoreMissings = ignoreMissings;
        this.includeUpperBorder = includeUpperBorder;
    }

}
