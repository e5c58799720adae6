/*
 * Maintains a windowed standard deviation with a running count, mean and sum of squared deviations
 * (M2). Each step's store keeps its raw values, because removing a step must replay each value
 * backwards through the update. addToResult applies the forward update per value and
 * removeFromResult the inverse. The state is current after those calls, so advanceEndHook does
 * nothing.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.StandardDeviationState;

/**
 * Implementation of Welfords algorithm for numeric stability for computing the standard deviation.
 */
public class StandardDeviationAggregation extends AbstractAggregation<StandardDeviationState> {

    public StandardDeviationAggregation(final AbstractAggregationConfiguration aggregationConfiguration){
        super(aggregationConfiguration, StandardDeviationState.class);
    }



    /**
     * Reverses the Welford update for each removed value.
     */
    @Override
    protected void removeFromResult(StandardDeviationState current, StandardDeviationState valueToRemove) {
        for(Double d : valueToRemove.savedValues) {
            double _valueToRemove = d;

            // Measured against the mean before removal; paired below with the deviation from the
            // new mean.
            double differenceFromMean = _valueToRemove - current.mean;

            // These two terms form the new mean (n·mean − x)/(n − 1). Example: n=2, mean 4.5,
            // removing 4 gives 2·4.5 − 4/1 = 5.
            double meanScale = (double) current.numberOfValues / ((double) current.numberOfValues - 1); // denominators
            double removedValueShare = _valueToRemove / ((double) current.numberOfValues - 1); // also denominators
            double remainingNumberOfValues = current.numberOfValues - 1;

            // Removing the last remaining value resets the aggregation.
            if (remainingNumberOfValues == 0) {
                // Skipping the update here matters because both terms above divide by zero when
                // only one value is left.
                current.setDefault();
                continue;
            }

            current.mean = meanScale*current.mean - removedValueShare;
            double differenceFromCurrentMean = _valueToRemove - current.mean;
            // Continuing the example: M2 of 0.5 drops by (−0.5)·(−1) = 0.5 to 0, the state for the
            // single value 5.
            current.sumOfSquaresOfDifferencesFromCurrentMean -= (differenceFromMean * differenceFromCurrentMean);

            current.numberOfValues--;
        }
        
    }

    @Override
    protected void addToResult(StandardDeviationState current, StandardDeviationState valueToAdd) {
    
        for(Double d : valueToAdd.savedValues) {
            double _valueToAdd = d;

            current.numberOfValues++;
            double differenceFromCurrentMean = _valueToAdd - current.mean;
            // Example: from n=1, mean 4, M2 0, adding 5 gives n=2, difference 1, mean 4.5, updated
            // difference 0.5, M2 0.5.
            current.mean += (differenceFromCurrentMean / (double) current.numberOfValues);
            double updatedDifferenceFromCurrentMean = _valueToAdd - current.mean;
            current.sumOfSquaresOfDifferencesFromCurrentMean += (differenceFromCurrentMean * updatedDifferenceFromCurrentMean);
        }
    }

    @Override
    protected void addValueToSubsetAggregationStore(StandardDeviationState subsetAggregationStore, double currentValue) {
        // Raw values are kept rather than a total, since removal needs each one.
        subsetAggregationStore.savedValues.add(currentValue);

    }

    @Override
    protected void advanceEndHook(StandardDeviationState result){
    }
}
