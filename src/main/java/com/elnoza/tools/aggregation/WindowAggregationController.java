package com.elnoza.tools.aggregation;

import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.aggregation.function.AbstractAggregationConfiguration;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.Ontology;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An {@link AbstractAggregationController} controller for creating aggregations from the future,
 * based on an example - window. To create instant results for the start, create blank-nominal
 * example values. Is the opposite of {@link TimeWindowAggregationController}.
 *
 */
public class WindowAggregationController extends AbstractAggregationController {

    private final int startIndex;
    private final boolean keepOtherAttributes;
    private final Attribute[] attributesToKeep;
    private final String[] attributeNamesToKeep;
    private final boolean generateExampleIndex;

    /**
     * This is the default constructor for creating a {@link WindowAggregationController} object.
     * 
     * @param common
     *            the common parameter
     * @param startIndex
     *            the index at which the aggregation will begin and at the same time the minimum
     *            index at which all aggregations must be fulfilled. Previous is not aggregated
     * @param aggregations
     *            a list of all (logical concurrent) aggregations to be executed.
     * @param keepOtherAttributes
     *            whether all attributes (with other roles than target) should in the result
     *            ExampleSet or not
     */
    public WindowAggregationController(AggregationControllerParameters common, int startIndex, List<AbstractAggregationConfiguration> aggregations,
            boolean keepOtherAttributes, boolean generateExampleIndex) {
        super(common, aggregations);
        this.startIndex = startIndex;
        this.keepOtherAttributes = keepOtherAttributes;
        this.generateExampleIndex = generateExampleIndex;
        if (keepOtherAttributes) {
            // allSize counts special attributes too, so they are copied along with regular ones.
            attributesToKeep = new Attribute[parameters.exampleSet.getAttributes().allSize()];
            attributeNamesToKeep = new String[parameters.exampleSet.getAttributes().allSize()];
            Iterator<Attribute> iterator = parameters.exampleSet.getAttributes().allAttributes();
            int index = 0;
            while (iterator.hasNext()) {
                Attribute att = iterator.next();
                attributesToKeep[index] = att;
                attributeNamesToKeep[index++] = att.getName();
            }
        } else {
            attributesToKeep = null;
            attributeNamesToKeep = null;
        }
    }

    @Override
    public ExampleSet getResults() throws ProcessStoppedException, UserError {
        int setSize = parameters.exampleSet.size();

        int resultDelay = transformAggregationIntervals(aggregations);
        // as the result includes the instances from upper border, a window should use normal IN/EX
        // hint: previous steps transform aggregations in a way, so that the lower bound is negative
        // and the upper is zero/positive
        if (parameters.includeUpperBorder) {
            resultDelay++;
        }
        // The row loop below adds one example per step, so the windows step by one example and
        // the step size only thins the output.
        parameters.aggregationStepSize = 1;
        for (AbstractAggregationConfiguration aggregation : aggregations) {
            // Must be set before instantiation, since each instance is built from its
            // configuration.
            aggregation.aggregationStepSize = parameters.aggregationStepSize;
        }

        for (AbstractAggregationConfiguration aggregation : aggregations) {
            try {
                instantiateAggregation(aggregation);
            } catch (Exception e) {
                throw new UserError(parameters.operator, "instantiating", aggregation.getTargetAttributeName());
            }
        }

        // Column layout: the optional ExampleIndex, then the kept attributes, then one column per
        // aggregation.
        int attributeSizeBeforAggregations = 0;
        if (generateExampleIndex)
            attributeSizeBeforAggregations++;
        if (keepOtherAttributes)
            attributeSizeBeforAggregations += attributesToKeep.length;

        String[] attributeNames = new String[attributeSizeBeforAggregations + aggregations.size()];
        int[] valueTypes = new int[attributeSizeBeforAggregations + aggregations.size()];
        if (generateExampleIndex) {
            attributeNames[0] = "ExampleIndex";
            valueTypes[0] = Ontology.INTEGER;
        }
        if (keepOtherAttributes) {
            // Shadows the field startIndex. Here it is only the column offset.
            int startIndex = generateExampleIndex ? 1 : 0;
            for (int i = 0; i < attributesToKeep.length; i++) {
                attributeNames[i + startIndex] = attributeNamesToKeep[i];
                valueTypes[i + startIndex] = attributesToKeep[i].getValueType();
            }
        }
        for (int i = 0; i < aggregations.size(); i++) {
            attributeNames[i + attributeSizeBeforAggregations] = aggregations.get(i).getTargetAttributeName();
            valueTypes[i + attributeSizeBeforAggregations] = aggregations.get(i).getTargetAttributeValueType();
        }
        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, valueTypes);

        parameters.operator.getProgress().setTotal(setSize + resultDelay);
        // Starting at resultFrequency lets the first eligible step emit.
        int outputTracker = parameters.resultFrequency;

        for (int i = startIndex; i < setSize; i++) {
            Example example = parameters.exampleSet.getExample(i);
            // Evaluated before this example's values are added to the aggregations.
            if (handleAggregationStep(resultDelay, outputTracker, creator, attributeNames[0], i)) {
                outputTracker = 0;
            }
            for (AbstractAggregationConfiguration aggregation : aggregations) {
                aggregation.instance.addValueInTimestep(example.getValue(aggregation.getSourceAttribute()));
            }
            // The tracker counts one step per example.
            outputTracker++;
            if (i != 0 && i % 50000 == 0) {
                parameters.operator.getProgress().step(50000);
            }
        }

        // The extra resultDelay passes add no values and flush the remaining windows. The index
        // keeps counting past setSize, so ExampleIndex stays consecutive.
        for (int i = setSize; i < setSize + resultDelay; i++) {
            if (handleAggregationStep(resultDelay, outputTracker, creator, attributeNames[0], i)) {
                outputTracker = 0;
            }
            outputTracker++;
        }
        parameters.operator.getProgress().complete();

        ExampleSet resultSet = creator.finish();
        if (keepOtherAttributes) {
            // Re-applies the source set's special roles to the result set.
            Iterator<AttributeRole> iterator = parameters.exampleSet.getAttributes().specialAttributes();
            while (iterator.hasNext()) {
                AttributeRole attributeRole = iterator.next();
                resultSet.getAttributes().setSpecialAttribute(resultSet.getAttributes().get(attributeRole.getAttribute().getName()),
                        attributeRole.getSpecialName());
            }
        }
        return resultSet;
    }

    /**
     * Returns true when a row was committed, so the caller can reset its tracker. advanceTimeframe
     * runs exactly once per call on both paths.
     */
    private boolean handleAggregationStep(int resultDelay, int outputTracker, ExampleSetCreator creator, String indexAttribute, int index) {
        // No row is emitted before index reaches resultDelay.
        if (index >= resultDelay && outputTracker >= parameters.resultFrequency) {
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
            if (keepOtherAttributes) {
                // The row emitted at index stands for the example resultDelay rows back.
                Example example = parameters.exampleSet.getExample(index - resultDelay);
                for (int i = 0; i < attributesToKeep.length; i++) {
                    // Nominal values are copied as strings so the creator maps them itself. Other
                    // values are copied as doubles.
                    if (attributesToKeep[i].isNominal() && !Double.isNaN(example.getValue(attributesToKeep[i])))
                        creator.setValue(attributeNamesToKeep[i], example.getValueAsString(attributesToKeep[i]));
                    else
                        creator.setValue(attributeNamesToKeep[i], example.getValue(attributesToKeep[i]));
                }
            }
            if (generateExampleIndex) {
                // One-based row number. Example: index 10 with resultDelay 3 gives 8, and the
                // first emitted row, at index == resultDelay, gets 1.
                creator.setValue(indexAttribute, index - resultDelay + 1);
            }
            creator.commit();
            return true;
        }
        for (AbstractAggregationConfiguration aggregation : aggregations) {
            aggregation.instance.advanceTimeframe();
        }
        return false;
    }

    @Override
    public List<AbstractAggregationConfiguration> getMetaData() {
        return new ArrayList<>(aggregations);
    }

}
