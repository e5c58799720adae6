/*
 * Flattens a tree into relational rows, one per node, holding its id, its name and its parent's
 * id, under column names taken from three parameters. doWork optionally writes the root row.
 * outputTree then walks the tree depth first, writing each child before recursing into it, so
 * every parent row comes before its children. The parent id is missing wherever the parent has no
 * row of its own. The same three parameters drive the output metadata, and the input tree is
 * passed through on a second port.
 */
package com.elnoza.operator.graph;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.TreeGraphObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.util.List;

public class TreeToRelationalDataOperator extends LicensedOperator {

    public static final String PARAMETER_OMIT_ROOT_NODE = "omit_root_node";
    public static final String PARAMETER_PARENT_ID_ATTRIBUTE_NAME = "parent_id_attribute_name";
    public static final String PARAMETER_NODE_ID_ATTRIBUTE_NAME = "node_id_attribute_name";
    public static final String PARAMETER_NODE_NAME_ATTRIBUTE_NAME = "node_name_attribute_name";

    /**
     * Positions in the attributeNames array built in doWork; they must follow the order of the
     * value types given to the ExampleSetCreator: integer, nominal, integer.
     */
    private static final int ATTRIBUTE_INDEX_NODE_ID = 0;
    private static final int ATTRIBUTE_INDEX_NODE_NAME = 1;
    private static final int ATTRIBUTE_INDEX_PARENT_ID = 2;

    private InputPort treeInputPort = this.getInputPorts().createPort("tree input", TreeGraphObject.class);
    private OutputPort exampleSetOutputPort = this.getOutputPorts().createPort("exampleset output port");
    private OutputPort treeOutputPort = this.getOutputPorts().createPort("tree through port");

    public TreeToRelationalDataOperator(OperatorDescription description) {
        super(description);

        // Add pass through rule for TreeGraphObject
        getTransformer().addPassThroughRule(treeInputPort, treeOutputPort);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData metaData) {
                // The row count depends on the tree's size, so it is unknown before execution.
                metaData.getNumberOfExamples().increaseByUnknownAmount();
                try {
                    metaData.addAttribute(new AttributeMetaData(getParameterAsString(PARAMETER_NODE_ID_ATTRIBUTE_NAME), Ontology.INTEGER));
                    metaData.addAttribute(new AttributeMetaData(getParameterAsString(PARAMETER_NODE_NAME_ATTRIBUTE_NAME), Ontology.POLYNOMINAL));
                    AttributeMetaData attribute = new AttributeMetaData(getParameterAsString(PARAMETER_PARENT_ID_ATTRIBUTE_NAME), Ontology.INTEGER);
                    // The parent id can be missing, for the root row or for the top-level rows
                    // when the root is omitted.
                    attribute.getNumberOfMissingValues().increaseByUnknownAmount();
                    metaData.addAttribute(attribute);
                } catch (UndefinedParameterError e) {
                    // Ignore parameter errors
                }
                // If a name parameter is undefined, attributes added before the failed lookup stay
                // and the metadata is still returned.
                return metaData;
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        TreeGraphObject tree = treeInputPort.getData(TreeGraphObject.class);
        // Read at run time in id, name, parent order, matching the ATTRIBUTE_INDEX constants.
        String[] attributeNames = { getParameterAsString(PARAMETER_NODE_ID_ATTRIBUTE_NAME), getParameterAsString(PARAMETER_NODE_NAME_ATTRIBUTE_NAME),
                getParameterAsString(PARAMETER_PARENT_ID_ATTRIBUTE_NAME), };

        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, new int[] { Ontology.INTEGER, Ontology.POLYNOMINAL, Ontology.INTEGER });
        TreeGraphObject.Node root = tree.getRoot();

        // Adds the roots information at the root level
        if (!getParameterAsBoolean(PARAMETER_OMIT_ROOT_NODE)) {
            creator.setValue(attributeNames[ATTRIBUTE_INDEX_NODE_ID], root.id);
            if (root.name != null) {
                creator.setValue(attributeNames[ATTRIBUTE_INDEX_NODE_NAME], root.name);
                // The root has no parent; NaN is stored as a missing value.
                creator.setValue(attributeNames[ATTRIBUTE_INDEX_PARENT_ID], Double.NaN);
            }
            creator.commit();
        }

        // The children are walked whether or not the root row was written.
        outputTree(creator, tree, root, attributeNames);

        exampleSetOutputPort.deliver(creator.finish());
        treeOutputPort.deliver(tree);
    }

    /**
     * Writes one row per child of the given node and recurses into that child before the next
     * sibling, so recursion depth grows with tree depth. Example: root 1 with children 2 and 4,
     * where 2 has child 3, gives rows 2, 3, 4 with parent ids 1, 2, 1. With omit_root_node set,
     * rows 2 and 4 get a missing parent instead.
     */
    private void outputTree(ExampleSetCreator creator, TreeGraphObject tree, TreeGraphObject.Node root, String[] attributeNames) {
        for (TreeGraphObject.Node child : tree.getChildren(root)) {
            creator.setValue(attributeNames[ATTRIBUTE_INDEX_NODE_ID], child.id);
            if (child.name != null) {
                creator.setValue(attributeNames[ATTRIBUTE_INDEX_NODE_NAME], child.name);
            }
            // When the root row is omitted, its children get a missing parent id instead of
            // pointing at a node absent from the output.
            if (root == null || (root == tree.getRoot() && getParameterAsBoolean(PARAMETER_OMIT_ROOT_NODE))) {
                creator.setValue(attributeNames[ATTRIBUTE_INDEX_PARENT_ID], Double.NaN); // the parent is missing in case of the root node
            } else {
                creator.setValue(attributeNames[ATTRIBUTE_INDEX_PARENT_ID], root.id);
            }
            creator.commit();
            outputTree(creator, tree, child, attributeNames);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The root row is omitted by default.
        types.add(new ParameterTypeBoolean(PARAMETER_OMIT_ROOT_NODE,
                "Selects whether to ignore the root node as entry in the relational data set.", true, false));
        ParameterTypeString type = new ParameterTypeString(PARAMETER_NODE_ID_ATTRIBUTE_NAME,
                "Specifies the name for the attribute that will contain the ids of the nodes.", "NodeId");
        // Mandatory with a default name; both doWork and the metadata rule read this value, so the
        // runtime columns and the metadata agree.
        type.setOptional(false);
        types.add(type);
        type = new ParameterTypeString(PARAMETER_NODE_NAME_ATTRIBUTE_NAME, "Specifies the name for the attribute that will contain the names of the nodes",
                "NodeName");
        type.setOptional(false);
        types.add(type);
        type = new ParameterTypeString(PARAMETER_PARENT_ID_ATTRIBUTE_NAME,
                "Specifies the name for the attribute that will contain the id of the respective parent of each node. Will be missing if no parent present.",
                "ParentId");
        type.setOptional(false);
        types.add(type);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    };

}
