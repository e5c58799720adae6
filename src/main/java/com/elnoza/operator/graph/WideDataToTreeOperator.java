/*
 * Builds a tree from an example set by treating each row as a path: the values of the listed
 * attributes, in the listed order, become nested node names below an unnamed root, so rows that
 * share leading values share nodes. The enumeration parameter names the path attributes, while a
 * separate attribute subset selector, visible only when node data is enabled, picks the columns
 * copied into a payload table. doWork first resolves the names to attributes, then builds the
 * payload schema, then walks every row, and finally attaches the payload and delivers the tree
 * together with the unchanged input data.
 */
package com.elnoza.operator.graph;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.TreeGraphObject;
import com.elnoza.objects.TreeGraphObject.Node;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.Ontology;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WideDataToTreeOperator extends LicensedOperator {

    private InputPort exampleSetInputPort  = getInputPorts().createPort("group data input", ExampleSet.class);
    private OutputPort treeOutputPort = getOutputPorts().createPort("tree output");
    private OutputPort exampleSetOutputPort = getOutputPorts().createPort("original data through port");

    private static final String PARAMETER_ATTRIBUTE_COLLECTION = "attribute_selection";
    private static final String PARAMETER_ATTRIBUTE_SELECTION  = "selected_attributes";
    private static final String PARAMETER_ADD_NODE_DATA        = "add_node_data";

    /**
     * Bound to the input port so that its parameter types and its precondition work on the
     * metadata arriving there.
     */
    private AttributeSubsetSelector selector                   = new AttributeSubsetSelector(this, exampleSetInputPort);

    public WideDataToTreeOperator(OperatorDescription description) {
        super(description);
        // The selector's precondition checks the incoming metadata, and the generation rule
        // announces a TreeGraphObject on the tree port before the process runs.
        exampleSetInputPort.addPrecondition(selector.makePrecondition());
        getTransformer().addGenerationRule(treeOutputPort, TreeGraphObject.class);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Unlicensed runs stop here, before any input is read.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);
        boolean includePayload = getParameterAsBoolean(PARAMETER_ADD_NODE_DATA);
        // The enumeration is stored as one string and split back into names in the order they were
        // entered; that order fixes which attribute forms which tree level.
        List<String> selectedAttributeNames = Arrays
                .asList(ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ATTRIBUTE_COLLECTION)));
        List<Attribute> selectedAttributes = new LinkedList<Attribute>();
        List<String> selectedPayloadAttributeNames = new LinkedList<String>();
        Set<Attribute> selectedPayloadAttributes = selector.getAttributeSubset(exampleSet, false);
        // Each name is matched exactly against all attributes, special ones included, and the
        // first match wins; a name with no match raises error 160 with that name.
        for (String attributeName : selectedAttributeNames) {
            Iterator<Attribute> attributesIterator = exampleSet.getAttributes().allAttributes();
            boolean attributeFound = false;
            while(attributesIterator.hasNext() && !attributeFound) {
                Attribute currentAttribute = attributesIterator.next();
                if (currentAttribute.getName().equals(attributeName)) {
                    selectedAttributes.add(currentAttribute);
                    attributeFound = true;
                }
            }
            if (!attributeFound)
                throw new UserError(this, 160, new Object[] { attributeName });


        }
        // Slot 0 is the numerical NodeId column, and the other slots follow the selector set's
        // iteration order, which the per-row payload loop later uses again; two payload attributes
        // give an array of length 3.
        int[] payloadTypes = new int[1 + selectedPayloadAttributes.size()];
        payloadTypes[0] = Ontology.NUMERICAL;
        int i = 1;
        if (includePayload) {
            for (Attribute selectedAttribute : selectedPayloadAttributes) {
                payloadTypes[i] = selectedAttribute.getValueType();
                i++;
                // An attribute cannot be both a path level and a payload column.
                if (selectedAttributeNames.contains(selectedAttribute.getName()))
                    throw new UserError(this, "toolkit.graph.wide_data_to_tree.duplicate_attributes");
                selectedPayloadAttributeNames.add(selectedAttribute.getName());
            }
        }
        // NodeId is inserted at the front only after the loop, so that it lines up with
        // payloadTypes[0].
        selectedPayloadAttributeNames.add(0, "NodeId");
        String[] selectedPayloadAttributeNamesArray = selectedPayloadAttributeNames.toArray(new String[selectedPayloadAttributeNames.size()]);
        ExampleSetCreator payloadCreator = new ExampleSetCreator(selectedPayloadAttributeNamesArray, payloadTypes);
        // The root has an empty name and is never compared with row values, so every path begins
        // below it.
        TreeGraphObject tree = new TreeGraphObject("", null);
        
        Iterator<Example> exampleIterator = exampleSet.iterator();
        while (exampleIterator.hasNext()) {
            Example example = exampleIterator.next();
            Node lastFoundNode = tree.getRoot();
            Iterator<Attribute> selectedAttributesIterator = selectedAttributes.iterator();
            boolean allLegalEntriesAdded = false;
            while (selectedAttributesIterator.hasNext() && !allLegalEntriesAdded) {
                Attribute selectedAttrbute = selectedAttributesIterator.next();
                String value = example.getValueAsString(selectedAttrbute);
                // A missing value ends this row's path, and later attributes are ignored even if
                // they hold values, so a row with values A, missing, C adds only the path A.
                if (Double.isNaN(example.getValue(selectedAttrbute))) {
                    value = null;
                }
                if (value != null) {
                    boolean foundParentNode = false;
                    // A linear search of the current node's children reuses a child with the same
                    // name, or else a new child is appended and the descent continues from it;
                    // rows (x, y) and (x, z) give one x node with children y and z.
                    for (Node node : tree.getChildren(lastFoundNode)) {
                        if (node.equalName(value)) {
                            lastFoundNode = node;
                            foundParentNode = true;
                            break;
                        }
                    }
                    if (!foundParentNode) {
                        Node newNode = tree.createNode(value, null);
                        lastFoundNode.add(newNode);
                        lastFoundNode = newNode;
                    }
                } else {
                    allLegalEntriesAdded = true;
                }
            }
            // One payload row is written per example and keyed to the deepest node reached, which
            // is the root when the first path value is missing.
            if (includePayload) {

                for (Attribute selectedPayloadAttribute : selectedPayloadAttributes) {
                    // Numerical values are copied as they are, NaN included, while nominal values
                    // are set only when present.
                    if (selectedPayloadAttribute.isNumerical()) {
                        payloadCreator.setValue(selectedPayloadAttribute.getName(), example.getNumericalValue(selectedPayloadAttribute));
                    } else if (selectedPayloadAttribute.isNominal() && !Double.isNaN(example.getValue(selectedPayloadAttribute))) {
                        payloadCreator.setValue(selectedPayloadAttribute.getName(), example.getNominalValue(selectedPayloadAttribute));
                    }

                }
                // The node id links this payload row to its node in the tree.
                payloadCreator.setValue(selectedPayloadAttributeNames.get(0), lastFoundNode.id);
                payloadCreator.commit();
            }

        }
        // The payload table is built once, after all rows have been committed.
        if (includePayload) {
            ExampleSet payload = payloadCreator.finish();
            tree.setPayload(payload);
        }
        treeOutputPort.deliver(tree);
        exampleSetOutputPort.deliver(exampleSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Used as the element type of the enumeration, so that each entry is picked from the
        // attribute names on the input port.
        ParameterType selectAttribute = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_SELECTION,
                "Select an attribute that is being included in the resulting tree.", exampleSetInputPort);
        ParameterType type = new ParameterTypeEnumeration(PARAMETER_ATTRIBUTE_COLLECTION, "Collection of Attribute names.", selectAttribute, false);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_ADD_NODE_DATA, "This allows you to add additional data to a node", false);
        types.add(type);
        for (ParameterType slectorType : selector.getParameterTypes()) {
            // The selector's parameters are shown only while add_node_data is true.
            slectorType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ADD_NODE_DATA, false, true));
            types.add(slectorType);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
