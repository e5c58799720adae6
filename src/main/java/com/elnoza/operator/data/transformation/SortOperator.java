/*
 * Sorts one example set by a primary attribute plus an ordered list of additional tie-breaking
 * attributes, each with its own direction. doWork turns the parameters into a name list and a
 * direction array with matching indexes, resolves each name against the input set's attributes,
 * wraps the input in a SortedExampleSet and delivers it together with the unchanged input.
 * getParameterTypes defines the parameters that doWork reads back under the same keys.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeList;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * This operator sorts the given example set in ascending or descending order with respect to a
 * given attribute.
 * </p>
 * 
 */
public class SortOperator extends LicensedOperator {

    public static final String PARAMETER_PRIMARY_SORT_ATTRIBUTE = "primary_sort_attribute";
    public static final String PARAMETER_ADDITIONAL_SORT_ATTRIBUTES = "additional_sort_attributes";
    public static final String PARAMETER_ADDITIONAL_SORT_ATTRIBUTE = "additional_sort_attribute";
    public static final String PARAMETER_SORT_DIRECTION = "sort_direction";
    public static final String PARAMETER_SORT_DIRECTIONS = "sort_directions";

    private InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);

    private OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

    private OutputPort originalOutput = getOutputPorts().createPort("original example set");

    public SortOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
        getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);
        // Name order sets sort priority: the primary attribute goes in first, then the list
        // entries in their listed order, so index k here matches slot k of the direction array.
        List<String> sortAttributeNames = new LinkedList<>();
        List<String[]> parameterList = getParameterList(PARAMETER_ADDITIONAL_SORT_ATTRIBUTES);

        sortAttributeNames.add(getParameterAsString(PARAMETER_PRIMARY_SORT_ATTRIBUTE));
        // One direction slot per sort attribute, with index 0 reserved for the primary attribute,
        // so two list entries give an array of length 3.
        int[] sortDirectionsOfSpecificArgument = new int[parameterList.size() + 1];

        // Category index 0 maps to INCREASING and index 1 to DECREASING; any other index leaves 0 in
        // the slot.
        if (getParameterAsInt(PARAMETER_SORT_DIRECTION) == 0) {
            sortDirectionsOfSpecificArgument[0] = SortedExampleSet.INCREASING;
        }
        if (getParameterAsInt(PARAMETER_SORT_DIRECTION) == 1) {
            sortDirectionsOfSpecificArgument[0] = SortedExampleSet.DECREASING;
        }
        int i = 1;
        // Each list entry is a pair of attribute name and direction text; a text other than
        // "increasing" or "decreasing" leaves that slot at its default of 0.
        for (String[] array : parameterList) {
            sortAttributeNames.add(array[0]);
            if (array[1].equals("increasing")) {
                sortDirectionsOfSpecificArgument[i] = SortedExampleSet.INCREASING;
            }
            if (array[1].equals("decreasing")) {
                sortDirectionsOfSpecificArgument[i] = SortedExampleSet.DECREASING;
            }
            i++;
        }

        Attribute[] sortAttributes = new Attribute[sortAttributeNames.size()];
        i = 0;
        for (String attributeName : sortAttributeNames) {
            sortAttributes[i] = set.getAttributes().get(attributeName);
            if (sortAttributes[i] == null) {
                // A name that is not an attribute of the input, for example a list entry picked
                // for a different data set, stops the operator with error 160 before any sorting
                // happens.
                throw new UserError(this, 160, attributeName);
            }
            ++i;
        }

        // The sorted set is built over the input set, which is still delivered as it came on the
        // original port.
        ExampleSet sortedExampleSet = new SortedExampleSet(set, sortDirectionsOfSpecificArgument, true, sortAttributes);
        exampleSetOutput.deliver(sortedExampleSet);
        originalOutput.deliver(set);
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> types = super.getParameterTypes();

        // Category index 0 is the default, which doWork maps to INCREASING for the primary
        // attribute.
        types.add(new ParameterTypeCategory(PARAMETER_SORT_DIRECTION, "The sort direction.", SortedExampleSet.SORTING_DIRECTIONS, 0));

        types.add(new ParameterTypeAttribute(PARAMETER_PRIMARY_SORT_ATTRIBUTE,
                "The example set will be sorted primarily according to this attribute. Additional attributes can be specified in the list.", exampleSetInput,
                false));
        // Each list row holds an attribute chosen from the input port's metadata and a direction
        // category, read back in doWork as array[0] and array[1].
        ParameterType type = new ParameterTypeList(PARAMETER_ADDITIONAL_SORT_ATTRIBUTES,
                "You can specify any additional number of attributes here to sort according to their values with descending importance.",
                new ParameterTypeAttribute(PARAMETER_ADDITIONAL_SORT_ATTRIBUTE, "Additional attribute for sorting", exampleSetInput),
                new ParameterTypeCategory(PARAMETER_SORT_DIRECTIONS, "The sort direction.", SortedExampleSet.SORTING_DIRECTIONS, 0));
        types.add(type);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
