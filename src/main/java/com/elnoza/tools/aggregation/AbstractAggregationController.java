package com.elnoza.tools.aggregation;

import com.elnoza.tools.aggregation.function.AbstractAggregation;
import com.elnoza.tools.aggregation.function.AbstractAggregationConfiguration;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * An {@link AbstractAggregationController} describes the implementation and meta-data that allow
 * {@link AbstractAggregationOperator} to perform certain aggregation related tasks. What these
 * tasks are, may vary for each implementation. Either way, operators will consider certain
 * behaviors or parameters are existent for any subclass.
 *
 */
public abstract class AbstractAggregationController {

    protected final AggregationControllerParameters parameters;
    protected final List<AbstractAggregationConfiguration> aggregations;

    protected AbstractAggregationController(AggregationControllerParameters common, List<AbstractAggregationConfiguration> aggregations) {
        this.parameters = common;
        this.aggregations = aggregations;
    }

    public abstract ExampleSet getResults() throws ProcessStoppedException, UserError;

    public abstract List<AbstractAggregationConfiguration> getMetaData();

    /**
     * As all aggregation calculation happens in the so called negative time, the aggregationParameters need to be modified in
     * order to shift all window bounds so the last interval is the zero-interval. This shift the
     * interval by the maximum time offset of the upper bounds of all intervals.
     * 
     * @param aggregationParameters
     *            The aggregation parameters of all aggregations
     * @return The length of the result delay introduced by the instant results.
     */
    protected static int transformAggregationIntervals(List<AbstractAggregationConfiguration> aggregationParameters) {
        // The start value lies below any real bound. With an empty list it stays negative, so
        // nothing is shifted and 0 is returned.
        int maxIntervalEnd = Integer.MIN_VALUE + 1;
        for (int i = 0; i < aggregationParameters.size(); i++) {
            if (aggregationParameters.get(i).upperBound > maxIntervalEnd) {
                maxIntervalEnd = aggregationParameters.get(i).upperBound;
            }
        }
        // no need for transformation if the maximum offset is negative or zero
        if (maxIntervalEnd > 0) {
            // Example: windows [-10, 5] and [-3, 2] give a maximum of 5 and become [-15, 0] and
            // [-8, -3], and 5 is returned.
            for (int i = 0; i < aggregationParameters.size(); i++) {
                AbstractAggregationConfiguration agg = aggregationParameters.get(i);
                // Mutates the shared configurations in place. After one shift the largest upper
                // bound is 0, so a second call changes nothing and returns 0.
                agg.lowerBound -= maxIntervalEnd;
                agg.upperBound -= maxIntervalEnd;
            }
            return maxIntervalEnd;
        } else {
            return 0;
        }
    }

    /**
     * This method instantiates an aggregation from an {@link AbstractAggregationConfiguration}
     * parameter.
     *
     * @param aggregation
     *            a single current configured aggregation object
     */
    protected static void instantiateAggregation(AbstractAggregationConfiguration aggregation) {
        // An existing instance is kept, so repeated calls reuse the same aggregation state.
        if (aggregation.instance == null) {
            try {
                // The aggregation class needs a public constructor taking an
                // AbstractAggregationConfiguration, because getConstructor only finds public ones.
                aggregation.instance = (AbstractAggregation) aggregation.getAggregationClass()
                        .getConstructor(AbstractAggregationConfiguration.class)
                        .newInstance(aggregation);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                    | SecurityException e) {
                throw new RuntimeException("Could not instantiate an Aggregation Function for selected aggregation \""
                        + aggregation.getAggregationClass() + "\". Received error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Subtractive Euclid that expects non-negative inputs, which callers ensure with Math.abs.
     * Example: (12, 18) becomes (12, 6), then (6, 6), then (6, 0), giving 6. gcd(0, b) is b, and
     * gcd(a, 0) is a.
     */
    protected static int greatestCommonDivisor(int a, int b) {
        if (a == 0)
            return b;
        while (b != 0) {
            if (a > b)
                a = a - b;
            else
                b = b - a;
        }
        return a;
    }
}
