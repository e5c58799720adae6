/*
 * Maintains a windowed variance state with the same updates as the standard deviation aggregation.
 * Stores keep raw values, and addToResult folds each one into the running count, mean and sum of
 * squared deviations (M2). removeFromResult undoes them one value at a time. Nothing happens at
 * step end.
 */
package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.VarianceState;

public class VarianceAggregation extends AbstractAggregation<VarianceState> {


    public VarianceAggregation(final AbstractAggregationConfiguration aggregationConfiguration){
        super(aggregationConfiguration, VarianceState.class);
    }

    @Override
    protected void removeFromResult(VarianceState current, VarianceState valueToRemove) {
        for(Double d : valueToRemove.savedValues) {
            double _valueToRemove = d;

            // Deviation from the mean before removal, multiplied below by the deviation from the
            // new mean to undo this value's M2 share.
            double differenceFromMean = _valueToRemove - current.mean;

            double meanScale = (double) current.numberOfValues / ((double) current.numberOfValues - 1); // denominators
            double removedValueShare = _valueToRemove / ((double) current.numberOfValues - 1); // also denominators
            // Worked case: {1,1,2} has n=3, mean 4/3, M2 2/3. Removing 2 gives mean (3/2)·(4/3) −
            // 2/2 = 1 and M2 2/3 − (2/3)·1 = 0, matching {1,1}.
            double remainingNumberOfValues = current.numberOfValues - 1;

            // Removing the last remaining value resets the aggregation.
            if (remainingNumberOfValues == 0) {
                // With n−1 at 0 the scale terms above divide by zero, so the state is reset
                // instead of updated.
                current.setDefault();
                continue;
            }

            current.mean = meanScale*current.mean - removedValueShare;
            double differenceFromCurrentMean = _valueToRemove - current.mean;
            current.sumOfSquaresOfDifferencesFromCurrentMean -= (differenceFromMean * differenceFromCurrentMean);

            current.numberOfValues--;
        }

    }

    @Override
    protected void addToResult(VarianceState current, VarianceState valueToAdd) {
        for(Double d : valueToAdd.savedValues) {
            double _valueToAdd = d;

            current.numberOfValues++;
            double differenceFromCurrentMean = _valueToAdd - current.mean;
            // Example for {1,1,2}: after 1 and 1 the state is n=2, mean 1, M2 0. Adding 2 gives
            // difference 1, mean 4/3, updated difference 2/3, M2 2/3.
            current.mean += (differenceFromCurrentMean / (double) current.numberOfValues);
            double updatedDifferenceFromCurrentMean = _valueToAdd - current.mean;
            current.sumOfSquaresOfDifferencesFromCurrentMean += (differenceFromCurrentMean * updatedDifferenceFromCurrentMean);

        }
    }

    @Override
    protected void addValueToSubsetAggregationStore(VarianceState subsetAggregationStore, double currentValue) {
        subsetAggregationStore.savedValues.add(currentValue);

    }

    @Override
    protected void advanceEndHook(VarianceState result){
        
    }

}
