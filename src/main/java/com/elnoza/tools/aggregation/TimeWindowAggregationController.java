package com.elnoza.tools.aggregation;

import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.aggregation.function.AbstractAggregationConfiguration;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.Ontology;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link AbstractAggregationController} controller for creating aggregations from the past, based
 * on a time frame. Is the opposite of {@link WindowAggregationController}. Aggregations will
 * consider a time offset on the timestamp attribute.
 *
 */

public class TimeWindowAggregationController extends AbstractAggregationController {

    private final Attribute timestampAttribute;
    private final double firstTimestamp;
    private final ChronoUnit chronoUnit;
    private final ZoneId zoneId;

    /**
     * (timestamp values must be expressed in milliseconds): These aggregations require the input to
     * be time-series. A timestamp and all before timestamps has to be contained and will be
     * aggregated at some point. Instead of just the elements described in its window parameters.
     * 
     * @param common
     *            the common parameter
     * @param timestampAttribute
     *            the timestamp attribute of the given exampleSet
     * @param firstTimestamp
     *            the first timestamp's value of the given exampleSet
     * @param chronoUnit
     *            the time unit used for arithmetic operations on ints
     * @param zoneId
     *            the timeZone used for arithmetic operations on timestamp Long values
     * @param aggregations
     *            a list of all (logical concurrent) aggregations to be executed.
     */
    public TimeWindowAggregationController(AggregationControllerParameters common, Attribute timestampAttribute, double firstTimestamp, ChronoUnit chronoUnit,
            ZoneId zoneId, List<AbstractAggregationConfiguration> aggregations) {
        super(common, aggregations);
        this.timestampAttribute = timestampAttribute;
        this.firstTimestamp = firstTimestamp;
        this.chronoUnit = chronoUnit;
        this.zoneId = zoneId;
    }

    @Override
    public ExampleSet getResults() throws ProcessStoppedException, UserError {
        // Timestamps are epoch milliseconds held as doubles and truncated to long. The virtual
        // clock starts at the first example.
        ZonedDateTime virtualNow = Instant.ofEpochMilli((long) firstTimestamp).atZone(zoneId);
        int setSize = parameters.exampleSet.size();

        // Shifts every window so the largest upper bound becomes 0. resultDelay, in chronoUnit
        // units, is how far emitted times lag behind virtualNow.
        int resultDelay = transformAggregationIntervals(aggregations);
        // The time of frequency steps between outputs is the greatest common divisor of all
        // existing Aggregation intervals
        // this limits the evaluation runtime as the steps are necessary for finding a
        // point in time when aggregation results can be sent
        parameters.aggregationStepSize = parameters.resultFrequency;
        for (AbstractAggregationConfiguration aggregation : aggregations) {
            // Example: resultFrequency 10 with bounds -30 and -5 gives gcd(10, 30) = 10, then
            // gcd(10, 5) = 5. The result must be positive, because it divides the progress total
            // and advances virtualNow.
            parameters.aggregationStepSize = greatestCommonDivisor(parameters.aggregationStepSize, Math.abs(aggregation.lowerBound));
            parameters.aggregationStepSize = greatestCommonDivisor(parameters.aggregationStepSize, Math.abs(aggregation.upperBound));
        }
        for (AbstractAggregationConfiguration aggregation : aggregations) {
            // Must be set before instantiation, since each instance is built from its
            // configuration.
            aggregation.aggregationStepSize = parameters.aggregationStepSize;
        }

        for (AbstractAggregationConfiguration aggregation : aggregations) {
            try {
                instantiateAggregation(aggregation);
            } catch (Exception e) {
                // Any instantiation failure is reported as a UserError naming the target
                // attribute.
                throw new UserError(parameters.operator, "instantiating", aggregation.getTargetAttributeName());
            }

        }
        // Column 0 is the timestamp. One column per aggregation follows, in list order.
        String[] attributeNames = new String[aggregations.size() + 1];
        int[] ontologies = new int[aggregations.size() + 1];
        attributeNames[0] = timestampAttribute.getName();
        ontologies[0] = Ontology.DATE_TIME;
        for (int i = 0; i < aggregations.size(); i++) {
            attributeNames[i + 1] = aggregations.get(i).getTargetAttributeName();
            ontologies[i + 1] = aggregations.get(i).getTargetAttributeValueType();
        }
        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, ontologies);

        parameters.operator.getProgress().setTotal(setSize);
        // Starting at resultFrequency lets the first eligible step emit immediately.
        int outputTracker = parameters.resultFrequency;
        for (int i = 0; i < setSize; i++) {
            Example example = parameters.exampleSet.getExample(i);
            ZonedDateTime currentTimestamp = Instant.ofEpochMilli((long) example.getValue(timestampAttribute)).atZone(zoneId);
            // Steps the virtual clock until it passes this example's time. When the upper border
            // is excluded, it also steps past an equal time, so the value lands in the later step.
            while ((!parameters.includeUpperBorder && virtualNow.compareTo(currentTimestamp) <= 0) || virtualNow.compareTo(currentTimestamp) < 0) {
                // True once at least resultDelay units have elapsed since the first timestamp.
                // Until then steps only advance the timeframe.
                boolean resultTimeOffsetReached = virtualNow.minus((long) firstTimestamp, ChronoUnit.MILLIS)
                        .minus(resultDelay, chronoUnit)
                        .compareTo(ZonedDateTime.ofInstant(Instant.ofEpochMilli(0), zoneId)) >= 0;
                if (resultTimeOffsetReached && outputTracker >= parameters.resultFrequency) {
                    for (AbstractAggregationConfiguration aggregation : aggregations) {
                        // advanceTimeframe runs on every step, emitting or not, so the instances
                        // stay aligned with virtualNow.
                        aggregation.instance.advanceTimeframe();
                        double currentResult = aggregation.instance.getCurrentResult();

                        // Nominal results are mapping indices. A NaN leaves the cell unset.
                        if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(aggregation.getTargetAttributeValueType(), Ontology.NOMINAL)) {
                            if (!Double.isNaN(currentResult)) {
                                creator.setValue(aggregation.getTargetAttributeName(), aggregation.getSourceAttribute().getMapping().mapIndex((int) currentResult));
                            }
                        } else {
                            creator.setValue(aggregation.getTargetAttributeName(), currentResult);
                        }
                    }
                    // The emitted time is moved back by resultDelay to undo the interval shift.
                    creator.setValue(attributeNames[0], virtualNow.minus(resultDelay, chronoUnit).toInstant().toEpochMilli());
                    creator.commit();
                    outputTracker = 0;
                } else {
                    for (AbstractAggregationConfiguration aggregation : aggregations) {
                        aggregation.instance.advanceTimeframe();
                    }
                }
                virtualNow = virtualNow.plus(parameters.aggregationStepSize, chronoUnit);
                outputTracker += parameters.aggregationStepSize;
            }

            for (AbstractAggregationConfiguration aggregation : aggregations) {
                // Added after the clock catches up, so the value belongs to the current step.
                aggregation.instance.addValueInTimestep(example.getValue(aggregation.getSourceAttribute()));
            }
            if ((i + 1) % 50000 == 0) {
                // Stop requests are only checked here, once per block of examples.
                parameters.operator.checkForStop();
                parameters.operator.getProgress().step(50000);
            }
        }

        // finishing all remaining result steps
        for (ZonedDateTime i = virtualNow.minus(parameters.aggregationStepSize + resultDelay, chronoUnit); i.compareTo(virtualNow) < 0; i = i.plus(
                parameters.aggregationStepSize, chronoUnit)) {
            boolean resultTimeOffsetReached = virtualNow.minus((long) firstTimestamp, ChronoUnit.MILLIS)
                    .minus(resultDelay, chronoUnit)
                    .compareTo(ZonedDateTime.ofInstant(Instant.ofEpochMilli(0), zoneId)) >= 0;
            if (resultTimeOffsetReached && outputTracker >= parameters.resultFrequency) {
                for (AbstractAggregationConfiguration aggregation : aggregations) {
                    aggregation.instance.advanceTimeframe();
                    double currentResult = aggregation.instance.getCurrentResult();

                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(aggregation.getTargetAttributeValueType(), Ontology.NOMINAL)) {
                        if (!Double.isNaN(currentResult)) {
                            creator.setValue(aggregation.getTargetAttributeName(), aggregation.getSourceAttribute().getMapping().mapIndex((int) currentResult));
                        }
                    } else {
                        creator.setValue(aggregation.getTargetAttributeName(), currentResult);
                    }
                }
                creator.setValue(attributeNames[0], i.plus(parameters.aggregationStepSize, chronoUnit).toInstant().toEpochMilli());
                creator.commit();
                outputTracker = 0;
            } else {
                for (AbstractAggregationConfiguration aggregation : aggregations) {
                    aggregation.instance.advanceTimeframe();
                }
            }
            outputTracker += parameters.aggregationStepSize;
        }
        parameters.operator.getProgress().complete();

        return creator.finish();
    }

    @Override
    public List<AbstractAggregationConfiguration> getMetaData() {
        return new ArrayList<>(aggregations);
    }
}
