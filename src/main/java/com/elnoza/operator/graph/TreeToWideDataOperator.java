package com.elnoza.operator.graph;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.TreeGraphObject;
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
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.tools.Ontology;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * One row per leaf, or per payload row of a leaf: column LayerN holds the name of the leaf's ancestor
 * at that level, followed by payload attributes joined on the fixed attribute name "NodeId".
 */
public class TreeToWideDataOperator extends LicensedOperator {

    private static final String PARAMETER_COLUMN_NUMBER = "column_number";
    private static final String PARAMETER_COLUMN_ATTRIBUTENAME = "column_attribute_name";
    private static final String PARAMETER_GROUPS_LIST = "collection_of_groups";
    private static final String PARAMETER_OMIT_ROOT_NODE = "omit_root_node";
    private static final String PARAMETER_INCLUDE_PAYLOAD = "include_meta_data";

    private static final String defaultColumnName = "Layer";

    private InputPort treeInputPort = this.getInputPorts().createPort("tree input", TreeGraphObject.class);
    private OutputPort exampleSetOutputPort = this.getOutputPorts().createPort("exampleset output port");
    private OutputPort treeOutputPort = this.getOutputPorts().createPort("tree through port");

    public TreeToWideDataOperator(OperatorDescription description) {
        super(description);

        // passthrough rule
        getTransformer().addPassThroughRule(treeInputPort, treeOutputPort);

        // rule for generating the example Set
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData metaData) {

                // adds an unknown number of possible instances
                metaData.getNumberOfExamples().increaseByUnknownAmount();
                return metaData;
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        boolean includePayload = getParameterAsBoolean(PARAMETER_INCLUDE_PAYLOAD);

        // get input
        TreeGraphObject tree = treeInputPort.getData(TreeGraphObject.class);

        // Payload columns are added only when asked for and the tree carries a payload.
        ExampleSet nodeDataExampleSet = tree.getPayload();
        Attribute nodeDataIdAttribute = null;
        // check if the example set can be joined on "NodeId"
        if (nodeDataExampleSet != null) {
            nodeDataIdAttribute = nodeDataExampleSet.getAttributes().get("NodeId");
        }
        if (nodeDataIdAttribute == null) {
            includePayload = false;
        }

        // get input for column names/groups
        List<String[]> groupList = getParameterList(PARAMETER_GROUPS_LIST);

        // calculate length of the attributename array
        TreeGraphObject.Node root = tree.getRoot();
        int omitRootNode = 0; // 0 = ignore root node
        if (!getParameterAsBoolean(PARAMETER_OMIT_ROOT_NODE)) {
            omitRootNode = 1;
        }
        // One column per level, plus one for the root when it is kept; e.g. getDepth() of 3 gives
        // 4 columns with the root kept and 3 without.
        int treeDepth = omitRootNode + root.getDepth();

        // reserves an appropriate size for the array
        int nodeDataSize = 0;
        if (includePayload) {
            // One slot fewer than there are payload attributes, since the id is not copied;
            // clamped at zero for a payload without attributes.
            nodeDataSize = nodeDataExampleSet.getAttributes().size() - 1;
            if (nodeDataSize < 0)
                nodeDataSize = 0;
        }

        // create attribute/column name array the size of all joined attributes (including the
        // treedepth and amount of metadata)
        int attributeNamesSize = treeDepth + nodeDataSize;
        String[] attributeNames = new String[attributeNamesSize];
        int[] attributeTypes = new int[attributeNamesSize];
        // fill default names in the array
        for (int i = 0; i < treeDepth; i++) {
            // appends i to default name given above
            attributeNames[i] = defaultColumnName + (i + 1);
            // Default names are 1-based: Layer1, Layer2, and so on.
            attributeTypes[i] = Ontology.POLYNOMINAL;
        }

        // adds/overwrites name in the array for every column the user chose
        for (int i = 0; i < groupList.size(); i++) {
            // Column numbers are 1-based and entries outside 1 to the array length are ignored;
            // e.g. the entry (2, "Region") renames Layer2.
            int selectedColumnNumber = Integer.parseInt(groupList.get(i)[0]);
            String selectedColumnName = groupList.get(i)[1];
            // only overwrite names if the entered number of the column is not greater than the length
            // of the names array
            if (selectedColumnNumber <= attributeNames.length && selectedColumnNumber > 0) {
                attributeNames[selectedColumnNumber - 1] = selectedColumnName;
            }
        }

        // The following fills the array with attributes and names for the example set
        // creator.
        // if there are payload attributes, they will be added to the
        // (existing) attributeNames array
        if (includePayload) {
            int i = treeDepth;
            Iterator<Attribute> attributesIterator = nodeDataExampleSet.getAttributes().allAttributes();
            while (attributesIterator.hasNext()) {
                Attribute attribute = attributesIterator.next();

                // User input of names in the "select groups" parameter cannot match the attribute
                // name from the metadata
                for (String name : attributeNames) {
                    // A payload name equal to any name already in the array stops the run, whether
                    // that name comes from a layer, a renamed column or an earlier payload
                    // attribute, since column names must be unique.
                    if (name != null && name.equals(attribute.getName())) {
                        throw new UserError(this, "toolkit.graph.tree_to_wide_data.duplicate_attributes");
                    }
                }

                // inserts payload attributes into the array
                if (i < attributeNames.length) {
                    // The id attribute is written here but i is not advanced, so the next payload
                    // attribute overwrites its slot; the bound check skips whatever no longer
                    // fits.
                    attributeNames[i] = attribute.getName();
                    attributeTypes[i] = attribute.getValueType();
                    // only increase the counter when the current Attribute is not the id
                    if (attribute != nodeDataIdAttribute) {
                        i++;
                    }
                }
            }
        }

        // creates HashMap with node data
        HashMap<Integer, LinkedList<Example>> mappedNodeData = new HashMap<Integer, LinkedList<Example>>();
        if (includePayload) {
            for (Example nodeDataElement : nodeDataExampleSet) {
                // The id is truncated to int, e.g. 3.7 becomes 3 and a missing value becomes 0.
                int id = (int) nodeDataElement.getValue(nodeDataIdAttribute);
                mappedNodeData.computeIfAbsent(id, key -> new LinkedList<Example>()).add(nodeDataElement);
            }
        }

        // initialize the ExampleSetCreator for creating the output example set
        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes);

        // get array of all nodes in the graph
        List<TreeGraphObject.Node> nodes = tree.getNodes();
        // A leaf with several payload rows comes once per row.
        Iterator<TreeGraphObject.Node> nodesIterator = nodes.stream()
                .flatMap(node -> Collections.nCopies(Math.max(1, mappedNodeData.getOrDefault(node.id, new LinkedList<Example>()).size()), node).stream()).iterator();

        // iterate over collection
        while (nodesIterator.hasNext()) {
            // each leaf produces one row, or one per payload row
            TreeGraphObject.Node selectedNode = nodesIterator.next();
            // Interior nodes only appear as ancestor names in leaf rows.
            if (selectedNode.isLeaf() && !(getParameterAsBoolean(PARAMETER_OMIT_ROOT_NODE) && selectedNode == root)) {
                // The column index is the level minus includeRoot; e.g. a level-3 node lands at
                // index 2 (Layer3) with the root omitted and at index 3 (Layer4) with it kept.
                int includeRoot = 0;
                if (getParameterAsBoolean(PARAMETER_OMIT_ROOT_NODE)) {
                    includeRoot = 1;
                }

                // adds metadata if payload exists
                // and matching Id was found in payload
                Example payload = mappedNodeData.containsKey(selectedNode.id) ? mappedNodeData.get(selectedNode.id).poll() : null;
                if (payload != null) {
                    // Nominal values are copied as strings and numerical ones as doubles; other
                    // value types are not copied.
                    for (Attribute addToAttribute : payload.getAttributes()) {
                        // excludes id
                        if (addToAttribute.getName().equals(nodeDataIdAttribute.getName())) {
                            continue;
                        }

                        // handles nominal values
                        if (addToAttribute.isNominal()) {
                            String value = payload.getValueAsString(addToAttribute);
                            creator.setValue(addToAttribute.getName(), value);
                            continue;
                        }

                        // handles numerical values
                        if (addToAttribute.isNumerical()) {
                            double value = payload.getValue(addToAttribute);
                            creator.setValue(addToAttribute.getName(), value);
                            continue;
                        }

                    }

                }

                // adds node name
                creator.setValue(attributeNames[selectedNode.getLevel() - includeRoot], selectedNode.name);
                selectedNode = selectedNode.getParent();

                // adds names of ancestors
                while (selectedNode != null && !(getParameterAsBoolean(PARAMETER_OMIT_ROOT_NODE) && selectedNode == root)) {

                    int arrayPosition = selectedNode.getLevel() - includeRoot;
                    if (arrayPosition >= 0) {
                        creator.setValue(attributeNames[arrayPosition], selectedNode.name);
                    }
                    selectedNode = selectedNode.getParent();
                }
                creator.commit();
            }
        }

        exampleSetOutputPort.deliver(creator.finish());
        treeOutputPort.deliver(tree);
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> types = super.getParameterTypes();

        // Defines Parameter type for the columns
        ParameterType type = new ParameterTypeList(PARAMETER_GROUPS_LIST,
                "OPTIONAL: This paramter allows you to define the column name for a certain column number.",
                new ParameterTypeInt(PARAMETER_COLUMN_NUMBER, "MANDATORY: Please enter the number of the column that is supposed to get a new name.", 1,
                        Integer.MAX_VALUE, false),
                new ParameterTypeString(PARAMETER_COLUMN_ATTRIBUTENAME, "MANDATORY: Please enter the new name for the column that is selected through the column number.", false),
                true);
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_OMIT_ROOT_NODE, "If enabled the root node will not be listed as a group", true);
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_INCLUDE_PAYLOAD, "Add metadata information about each leaf to the resulting exampleSet.", false);
        type.setExpert(false);
        types.add(type);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    };

}
