package com.elnoza.operator.data.transformation;

import com.elnoza.data.exampleset.ExampleComparator;
import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.tools.Ontology;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Intersects the main example set with the extender's example sets on the selected key attributes.
 * For each connected output it delivers the rows of that set whose keys occur in all sets.
 */
public class IntersectOperator extends LicensedOperator {

    public static final String PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES = "keep_only_selected_attributes";
    public static final String PARAMETER_KEEP_ATTRIBUTE_ROLES = "keep_attribute_roles";

    private InputPort inputExample = getInputPorts().createPort("example set", ExampleSet.class);
    private OneToOneExtender oneToOneExtender = new OneToOneExtender("example set", getInputPorts(), getOutputPorts(),
            new ExampleSetMetaData());
    private OutputPort resultSetPort = getOutputPorts().createPort("example set output");

    public AttributeSubsetSelector selector = new AttributeSubsetSelector(this, inputExample);

    /**
     * Constructs a new IntersectOperator operating on given {@link OperatorDescription}.
     */
    public IntersectOperator(OperatorDescription description) {
        super(description);

        // Metadata rule. With only the selected attributes kept, each output's attributes shrink
        // to the selector subset. The example count always becomes unknown because the
        // intersection may drop rows.
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                MetaData inputMetaData = inputExample.getMetaData();
                // Null metadata (an unconnected input) produces no output metadata and no error.
                if (inputMetaData != null) {
                    if (inputMetaData instanceof ExampleSetMetaData) {
                        ExampleSetMetaData esmd = ((ExampleSetMetaData) inputMetaData).clone();
                        if (getParameterAsBoolean(PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES)) {
                            ExampleSetMetaData subset = selector.getMetaDataSubset(esmd, false);
                            esmd.removeAllAttributes();
                            for (AttributeMetaData amd : subset.getAllAttributes()) {
                                esmd.addAttribute(amd);
                            }
                        }
                        esmd.getNumberOfExamples().reduceByUnknownAmount();
                        resultSetPort.deliverMD(esmd);
                    } else {
                        inputExample.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputExample,
                                "wrong_metadata"));
                    }
                }
                // The same rule is applied to every extender pair, each delivering to its own
                // output port.
                for (OneToOneExtender.PortPair pair : oneToOneExtender.getManagedPairs()) {
                    inputMetaData = pair.getInputPort().getMetaData();
                    if (inputMetaData != null) {
                        if (inputMetaData instanceof ExampleSetMetaData) {
                            ExampleSetMetaData esmd = ((ExampleSetMetaData) inputMetaData).clone();
                            if (getParameterAsBoolean(PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES)) {
                                ExampleSetMetaData subset = selector.getMetaDataSubset(esmd, false);
                                esmd.removeAllAttributes();
                                for (AttributeMetaData amd : subset.getAllAttributes()) {
                                    esmd.addAttribute(amd);
                                }
                            }
                            esmd.getNumberOfExamples().reduceByUnknownAmount();
                            pair.getOutputPort().deliverMD(esmd);
                        } else {
                            pair.getInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR,
                                    pair.getInputPort(), "wrong_metadata"));
                        }
                    }
                }
            }
        });
        // Starts the extender managing its input and output pairs.
        oneToOneExtender.start();
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // load the example sets we need to join
        ExampleSet inputSet = inputExample.getData(ExampleSet.class);
        // May be empty, in which case the main input is delivered as it is.
        List<ExampleSet> sets = oneToOneExtender.getData(ExampleSet.class);

        // get the ports of our extra sets we need to join with
        boolean[] outputPortIsConnected = new boolean[sets.size() + 1];
        OutputPort[] outputPorts = new OutputPort[sets.size() + 1];
        // first the field for the input set, so we get 0 as the index of our current input set
        outputPorts[0] = resultSetPort;
        outputPortIsConnected[0] = resultSetPort.isConnected();
        // now all other fields for the output we need
        Iterator<OneToOneExtender.PortPair> managedPorts = oneToOneExtender.getManagedPairs().iterator();
        // Slots left without a managed pair stay null and marked unconnected, so nothing is
        // delivered to them.
        for (int i = 1; i < outputPorts.length; i++) {
            if (managedPorts.hasNext()) {
                OutputPort currentOutputPort = managedPorts.next().getOutputPort();
                outputPorts[i] = currentOutputPort;
                outputPortIsConnected[i] = currentOutputPort.isConnected();
            }
        }

        // now for every key we have to do every possible combination, so lets begin
        Set<Attribute> includedAttributes = selector.getAttributeSubset(inputSet, false);
        if (includedAttributes.isEmpty()) {
            // At least one key attribute is required.
            throw new UserError(this, 111);
        }
        String[] includedAttributeNames = new String[includedAttributes.size()];
        int[] includedAttributeTypes = new int[includedAttributes.size()];

        List<SortedExampleSet> sortedSets = new LinkedList<>();

        // first insert into the sortedsets-array our local inputset so they stay in the same order
        // we
        // initialized our candidates array
        Iterator<Attribute> attributesIterator = includedAttributes.iterator();
        // This order fixes the sort key order of every SortedExampleSet and the key columns of
        // selectedAttributes.
        for (int i = 0; i < includedAttributeNames.length; i++) {
            if (attributesIterator.hasNext()) {
                Attribute currentAttribute = attributesIterator.next();
                includedAttributeNames[i] = currentAttribute.getName();
                includedAttributeTypes[i] = currentAttribute.getValueType();
            }
        }
        // Sorted on the key names so the sets can be intersected in one forward pass.
        SortedExampleSet sortedInputSet = new SortedExampleSet(inputSet, SortedExampleSet.INCREASING, true, includedAttributeNames);
        sortedSets.add(sortedInputSet);

        int smallestSortedSetIndex = 0; // lets initially assume that it was the first we added
        int possibleSmallestSetIndex = 0;

        // then add all others as well
        for (ExampleSet exampleSet : sets) {

            Attributes setAttributes = exampleSet.getAttributes();
            // Every key must exist by name in each extra set, and one value type must be a subtype
            // of the other. For example, a polynominal key matches a nominal one, but a nominal
            // key never matches a numerical one.
            for (Attribute hasAttribute : includedAttributes) {
                Attribute selectedAttribute = setAttributes.get(hasAttribute.getName());
                if (selectedAttribute == null) {
                    throw new UserError(this, "160", hasAttribute.getName());
                } else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(hasAttribute.getValueType(),
                        selectedAttribute.getValueType())
                        && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedAttribute.getValueType(),
                                hasAttribute.getValueType())) {
                    throw new UserError(this, "join.illegal_key_attribute", hasAttribute.getName(),
                            inputSet.getName(), hasAttribute.getName(), exampleSet.getName());

                }
            }

            // save the possible smallest sortedset
            SortedExampleSet newSortedSet = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, true, includedAttributeNames);
            // before adding test it compared to the current smallest, as our index can only be
            // equal to the size of the list, lets do that
            possibleSmallestSetIndex++;
            if (sortedSets.get(smallestSortedSetIndex).size() > newSortedSet.size()) {
                smallestSortedSetIndex = possibleSmallestSetIndex;
            }
            sortedSets.add(newSortedSet);
        }

        // now we need some arrays to work with, first an array of all currently processed examples
        Example[] selectedExamples = new Example[sortedSets.size()]; // we have one for
                                                                     // every set
                                                                     // we want to
                                                                     // intersect

        // and we need a list of iterators for every set, so we can advance on every set as wanted
        ArrayList<Iterator<Example>> sortedSetIterators = new ArrayList<>();
        // selectedExamples[i] is the current head of set i. It stays null when that set is empty.
        int i = 0;
        for (ExampleSet selectedSet : sortedSets) {
            Iterator<Example> selectedIterator = selectedSet.iterator();
            sortedSetIterators.add(selectedIterator);
            if (selectedIterator != null && selectedIterator.hasNext()) {
                selectedExamples[i] = selectedIterator.next();
            }
            i++;
        }

        // create the array of exampleset creators we need to create the operator results
        ExampleSetCreator[] creators = new ExampleSetCreator[sortedSets.size()];
        // With only the selected attributes, each output holds just the key columns. Otherwise
        // each output copies the structure of its own sorted set.
        boolean showOnlySelectedAttributes = getParameterAsBoolean(PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES);
        i = 0;
        for (ExampleSet exampleSet : sortedSets) {
            if (showOnlySelectedAttributes) {
                creators[i++] = new ExampleSetCreator(includedAttributeNames, includedAttributeTypes);
            } else {
                creators[i++] = new ExampleSetCreator(exampleSet);
            }
        }

        // now create our selected attributes array for all data sets
        Attribute[][] selectedAttributes = new Attribute[sortedSets.size()][includedAttributeNames.length];
        int setIndex = 0;
        boolean attributeAdded = false;

        for (ExampleSet set : sortedSets) {

            Iterator<Attribute> currentSetAttributesIterator = set.getAttributes().allAttributes();
            while (currentSetAttributesIterator.hasNext()) {
                Attribute attribute = currentSetAttributesIterator.next();
                // iterate over our included keys to check if the currentAttribute is included
                attributeAdded = false;
                // Stops at the first key with this name, so each attribute fills at most one key
                // slot.
                for (i = 0; i < includedAttributeNames.length && !attributeAdded; i++) {
                    if (includedAttributeNames[i].equals(attribute.getName())) {
                        selectedAttributes[setIndex][i] = attribute;
                        attributeAdded = true;
                    }
                }
            }
            setIndex++;
        }

        // some flags for later
        boolean intersectsAdded = false;

        // Merge sweep over all sets sorted on the same keys, driven by the smallest set. It stops
        // when the smallest set runs out or when a set emitting matches reaches its end, because
        // no later full match is possible after that.
        while (selectedExamples[smallestSortedSetIndex] != null && !intersectsAdded) {
            // take the current example from the smallest example set, so we don't need to mess with
            // the iterator and make this iteration easier
            Example comparingExample = selectedExamples[smallestSortedSetIndex];
            // now go through all set we want to intersect and advance them until they are as small
            // as or equal to our comparingExample, so iterate over every Set first
            i = 0;
            // Every other set moves forward while its head key is smaller than the comparing key.
            // This only works because every set is sorted on the same key names in the same order.
            for (Iterator<Example> iterator : sortedSetIterators) {
                // get the set for back keys so we can compare
                // get the current example for every set for back keys so we can use them to
                // compare
                // we need to ignore the current exampleSet if it is the example from the
                // smallestSet we take in every iteration
                if (!((i < selectedExamples.length) && i >= 0 && i != smallestSortedSetIndex)) {
                    i++;
                    continue;
                }
                // ok, so it is a candidate, so comparingExample it with our current example
                // while its smaller it is not an intersection
                while (selectedExamples[i] != null && comparingExample != null
                        && ExampleComparator.isSmaller(selectedExamples[i], comparingExample, selectedAttributes[i],
                                selectedAttributes[smallestSortedSetIndex])) {
                    // so this one becomes smaller, so get the next one if we can, else assign
                    // null
                    if (iterator.hasNext()) {
                        selectedExamples[i] = iterator.next();
                    } else {
                        selectedExamples[i] = null;
                    }
                }
                i++;
            }
            // now everything all smaller elements are removed, so lets check it we have
            // intersections
            boolean addExamples = true;
            // A match needs every head to equal the comparing example on the keys. A set that is
            // already exhausted (null head) cannot match.
            for (i = 0; i < selectedExamples.length; i++) {
                // we don't need to compare with our smallest set
                if (i == smallestSortedSetIndex) {
                    continue;
                }
                if (!ExampleComparator.isEqual(selectedExamples[i], comparingExample, selectedAttributes[i],
                        selectedAttributes[smallestSortedSetIndex])) {
                    addExamples = false;
                }
                // if we iterated over all possible examples (or there are no), lets also stop,
                // there can't be more constellations
                if (selectedExamples[i] == null && comparingExample == null) {
                    addExamples = false;
                }
            }
            // if all fit together lets add them to the results
            if (addExamples) {
                // iterate over all example sets that can have matching constellations
                for (setIndex = 0; setIndex < selectedExamples.length; setIndex++) {
                    // set a reference to example we work with
                    Example example = selectedExamples[setIndex];
                    // it there is a matching one, to be added! The smallest set's run is read
                    // even when its output is not connected, so the sweep always moves on.
                    if ((outputPortIsConnected[setIndex] || setIndex == smallestSortedSetIndex) && example != null) {
                        // prepare the example to add
                        ExampleSetCreator currentCreator = creators[setIndex];
                        // we can have multiple constellations above, so
                        // while all equal examples are still equal, take them all :)
                        while (ExampleComparator.isEqual(example, comparingExample, selectedAttributes[setIndex],
                                selectedAttributes[smallestSortedSetIndex])) {
                            // add them to the new example set creator
                            if (getParameterAsBoolean(PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES)) {
                                // Nominal values are copied as strings and all others as doubles,
                                // so nominal columns keep their labels.
                                for (Attribute currentAttribute : selectedAttributes[setIndex]) {
                                    if (currentAttribute.isNominal() && !Double.isNaN(example.getValue(currentAttribute))) {
                                        currentCreator.setValue(currentAttribute.getName(),
                                                example.getValueAsString(currentAttribute));
                                    } else {
                                        currentCreator.setValue(currentAttribute.getName(),
                                                example.getValue(currentAttribute));
                                    }
                                }
                            } else {
                                Iterator<Attribute> attributes = example.getAttributes().allAttributes();
                                while (attributes.hasNext()) {
                                    Attribute currentAttribute = attributes.next();
                                    if (currentAttribute.isNominal() && !Double.isNaN(example.getValue(currentAttribute))) {
                                        currentCreator.setValue(currentAttribute.getName(),
                                                example.getValueAsString(currentAttribute));
                                    } else {
                                        currentCreator.setValue(currentAttribute.getName(),
                                                example.getValue(currentAttribute));
                                    }
                                }
                            }
                            // commit the example
                            currentCreator.commit();
                            // lets change the reference of example so we can advance
                            if (sortedSetIterators.get(setIndex).hasNext()) {
                                example = sortedSetIterators.get(setIndex).next();
                                selectedExamples[setIndex] = example;
                            } else {
                                example = null;
                                selectedExamples[setIndex] = null;
                                // After this the sweep ends once the current run has been written.
                                intersectsAdded = true; // lets mark that one list has ended,
                                                        // so we can break
                            }
                        }

                    }
                }
            } else {

                // now selectedExamples[smallestSortedSetIndex] is the smallest, so we can safely
                // advance it onto the next position if there is one available
                if (sortedSetIterators.get(smallestSortedSetIndex).hasNext()) {
                    selectedExamples[smallestSortedSetIndex] = sortedSetIterators.get(smallestSortedSetIndex).next();
                } else {
                    selectedExamples[smallestSortedSetIndex] = null;
                    intersectsAdded = true; // we must break, there won't be any intersection
                                            // anymore
                }
            }
        }

        // now everything is finished, so lets see, and deliver it
        if (sets.isEmpty()) {
            resultSetPort.deliver(inputSet);
        } else {
            for (setIndex = 0; setIndex < outputPorts.length; setIndex++) {
                if (outputPortIsConnected[setIndex]) {
                    ExampleSet resultSet = creators[setIndex].finish();
                    // Roles are copied by attribute name from the matching sorted source set.
                    // Attributes missing from the result are skipped.
                    if (getParameterAsBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES)) {
                        Iterator<AttributeRole> inputSetAttributeRolesIterator = sortedSets.get(setIndex)
                                .getAttributes().allAttributeRoles();
                        Attributes resultSetAttributes = resultSet.getAttributes();
                        while (inputSetAttributeRolesIterator.hasNext()) {
                            if (resultSetAttributes != null) {
                                AttributeRole inputRole = inputSetAttributeRolesIterator.next();
                                Attribute resultSetAttribute = resultSetAttributes.get(inputRole.getAttribute()
                                        .getName());
                                if ((inputRole != null) && (resultSetAttribute != null)) {
                                    resultSetAttributes.getRole(resultSetAttribute)
                                            .setSpecial(inputRole.getSpecialName());
                                }
                            }
                        }

                    }
                    outputPorts[setIndex].deliver(resultSet);
                }
            }
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Adds the two boolean options and then the selector's parameters.
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type = new ParameterTypeBoolean(PARAMETER_SHOW_ONLY_SELECTED_ATTRIBUTES,
                "If enabled this Operator will deliver the every result set containing only the selected "
                        + "Attributes. Else the examples that build an intersection will keep their original attributes",
                false, false);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES,
                "If enabled the output sets will gain the attrubute roles as their respective input sets", true,
                false);
        types.add(type);

        types.addAll(selector.getParameterTypes());

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // Ties this operator to the extension's license.
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
