package com.elnoza.operator.data.transformation;

import com.elnoza.data.exampleset.ExampleComparator;
import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetPassThroughRule;
import com.rapidminer.operator.ports.metadata.SetRelation;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Subtracts all examples of the given example sets from a given main set. The resulting set will contain the examples of the input set <strong>that are not existing in any of the
 * subtrahend sets</strong>, compared by the selected key attributes.
 */
public class SetMinusOperator extends LicensedOperator {

    /**
     * Parameter for keeping the attribute roles. If enabled, attributes of the result inherit the special role of the input set attribute with the same name.
     */
    public static final String PARAMETER_KEEP_ATTRIBUTE_ROLES = "keep_attribute_roles";

    private InputPort inputSetPort = getInputPorts().createPort("input set", ExampleSet.class);
    private InputPortExtender subtrahendSetsExtender = new InputPortExtender("subtrahend set", (Ports) getInputPorts(), new ExampleSetMetaData(), false);
    private OutputPort resultSetPort = getOutputPorts().createPort("result set");
    private OutputPort originalSetPort = getOutputPorts().createPort("original set");
    public AttributeSubsetSelector selector = new AttributeSubsetSelector(this, inputSetPort);

    public SetMinusOperator(OperatorDescription description) {
        super(description);
        // The result has the same attributes as the input set; only its example count becomes
        // uncertain.
        getTransformer().addRule(new ExampleSetPassThroughRule(inputSetPort, resultSetPort, SetRelation.EQUAL) {

            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
                // If we remove example we don't know the number of examples.
                metaData.getNumberOfExamples().reduceByUnknownAmount();
                return metaData;
            }
        });
        // The unchanged input is handed on as well, so its metadata passes through as is.
        getTransformer().addPassThroughRule(inputSetPort, originalSetPort);

        // the following call finishes the setup of the extender and ensures that later calls to the
        // method getDynamicInputPorts will return ports.
        subtrahendSetsExtender.start();
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet inputSet = inputSetPort.getData(ExampleSet.class);
        List<ExampleSet> subtrahendSets = subtrahendSetsExtender.getData(ExampleSet.class, true);
        boolean keepRoles = getParameterAsBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES);
        Attribute[] selectedKeyAttributes = selector.getAttributeSubset(inputSet, false).toArray(new Attribute[0]);

        // Without key attributes no two examples could be compared, so an empty selection is
        // rejected.
        if (selectedKeyAttributes.length == 0) {
            throw new UserError(this, 111);
        }

        // check if all selected attribute exist in all subtrahend sets and have the same type of
        // check if the attribute can be compared. Because both set of attribute need to match in
        // type
        for (ExampleSet subtrahendSet : subtrahendSets) {
            Attributes currentSubtrahendSetAttributes = subtrahendSet.getAttributes();
            for (Attribute selectedAttribute : selectedKeyAttributes) {
                Attribute hasAttribute = currentSubtrahendSetAttributes.get(selectedAttribute.getName());
                if (hasAttribute == null) {
                    throw new UserError(this, "160", new Object[] { selectedAttribute.getName() });
                }
                // The types need only be related in one direction: a key whose type is a subtype
                // of the other's is accepted either way round, and unrelated types are rejected.
                if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(hasAttribute.getValueType(), selectedAttribute.getValueType())
                        && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedAttribute.getValueType(), hasAttribute.getValueType())) {
                    throw new UserError(this, "toolkit.set_minus.different_types",
                            new Object[] { selectedAttribute.getName(), subtrahendSet.getName() });
                }
            }
        }

        // The input is sorted by the keys in the same direction as every subtrahend set below, and
        // the merge loop relies on both sides following one order. The result therefore comes out
        // in key order, not in input order.
        SortedExampleSet sortedInputSet = new SortedExampleSet(inputSet, SortedExampleSet.INCREASING, true, selectedKeyAttributes);
        String[] includedAttributeNames = new String[selectedKeyAttributes.length]; // Contains the names
                                                                                    // of the
                                                                                    // selected
                                                                                    // attributes

        int i = 0;
        for (Attribute includedAttribute : selectedKeyAttributes) {
            includedAttributeNames[i++] = includedAttribute.getName();
        }

        boolean attributeAdded = false;
        // selectedAttributes stores all selected attributes of subtrahend sets, which will be used
        // for later comparison
        Attribute[][] selectedAttributes = new Attribute[subtrahendSets.size()][includedAttributeNames.length];
        int v = 0;
        List<Iterator<Example>> subtrahendIterators = new LinkedList<>();
        // try to collect all attributes which are currently selected in all subtrahend sets
        try {
            for (ExampleSet selectedSubtrahendSet : subtrahendSets) {
                // Sorting by name picks this set's own attributes in the same key order as the
                // input.
                SortedExampleSet sortedSet = new SortedExampleSet(selectedSubtrahendSet, SortedExampleSet.INCREASING, true, includedAttributeNames);
                Iterator<Attribute> currentSetAttributesIterator = sortedSet.getAttributes().allAttributes();
                while (currentSetAttributesIterator.hasNext()) {
                    Attribute attribute = currentSetAttributesIterator.next();
                    attributeAdded = false;
                    // Reuses i as the key index; the loop stops at the first name that matches.
                    for (i = 0; i < includedAttributeNames.length && !attributeAdded; i++) {
                        if (includedAttributeNames[i].equals(attribute.getName())) {
                            selectedAttributes[v][i] = attribute;
                            attributeAdded = true;
                        }
                    }
                }
                v++;
                subtrahendIterators.add(sortedSet.iterator());
            }
        } catch (UserError error) {
            error.setOperator(this);
            throw error;
        }


        // Each slot is a cursor on the current example of one subtrahend set. An empty set leaves
        // its slot null, so it never removes anything.
        Example[] currentSubtrahendExamples = new Example[subtrahendIterators.size()];

        for (i = 0; i < subtrahendIterators.size(); i++) {
            Iterator<Example> currentIterator = subtrahendIterators.get(i);
            if (currentIterator != null && currentIterator.hasNext()) {
                currentSubtrahendExamples[i] = currentIterator.next();
            }
        }

        // The creator takes its attributes from the sorted input, so the result has the input's
        // columns.
        ExampleSetCreator creator = new ExampleSetCreator(sortedInputSet);
        // We need to check for each example if it is also in another set
        for (Example selectedExample : sortedInputSet) {
            boolean addExample = true;
            v = 0; // we can use v here to index the currently selected subtrahend example
            for (Iterator<Example> iterator : subtrahendIterators) {
                Example currentSubtrahendExample = currentSubtrahendExamples[v];
                // a null example means the subtrahend set has no examples to compare against
                if (currentSubtrahendExample != null) {
                    // Advances this set's cursor past keys smaller than the current input key.
                    // Because both sides are sorted, a cursor never has to move back. When a set
                    // runs out, its cursor stays on its last example.
                    while (ExampleComparator.isSmaller(currentSubtrahendExample, selectedExample, selectedAttributes[v], selectedKeyAttributes)
                            && iterator.hasNext()) {
                        currentSubtrahendExample = iterator.next();
                        currentSubtrahendExamples[v] = currentSubtrahendExample;
                    }
                    // The cursor does not move past an equal key, so every duplicate of a
                    // subtracted key is dropped. For example, input keys 1, 2, 2, 4 against a
                    // subtrahend 2, 3: 1 is kept and both 2s are dropped. For 4 the cursor moves
                    // on to 3 and runs out, so 4 is kept. The result is 1, 4.
                    if (ExampleComparator.isEqual(currentSubtrahendExample, selectedExample, selectedAttributes[v], selectedKeyAttributes)) {
                        addExample = false;
                    }
                }

                v++;
            }

            if (addExample) {
                creator.setValuesByExample(selectedExample);
                creator.commit();
            }
        }
        ExampleSet resultSet = creator.finish();

        // Special roles are copied by attribute name from the input set only; other attributes
        // keep the role the creator gave them.
        if (keepRoles) {
            Attributes resultSetAttributes = resultSet.getAttributes();
            Attributes inputSetAttributes = inputSet.getAttributes();
            for (Attribute attribute : resultSetAttributes) {
                AttributeRole currentRole = resultSetAttributes.getRole(attribute.getName());
                AttributeRole newRole = inputSetAttributes.getRole(attribute.getName());
                if (newRole != null && newRole.isSpecial()) {
                    currentRole.setSpecial(newRole.getSpecialName());
                }
            }
        }

        resultSetPort.deliver(resultSet);
        originalSetPort.deliver(inputSet);
    }



    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Enabled by default.
        ParameterType type = new ParameterTypeBoolean(PARAMETER_KEEP_ATTRIBUTE_ROLES,
                "If enabled attributes of the resulting set will inherit the special role of the first matching special attribute that is found in the provided sets.", true,
                false);
        types.add(type);

        // The selector contributes the parameters that choose the key attributes.
        types.addAll(selector.getParameterTypes());
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }


}
