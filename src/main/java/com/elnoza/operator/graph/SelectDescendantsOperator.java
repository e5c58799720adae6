/*
 * Lists the descendants of one tree node, picked by id, as an example set and also delivers them
 * as a separate tree. A breadth-first walk over a new tree rooted at a copy of that node gathers
 * the nodes. The walk can stop at the direct children, and it can prune nodes whose names do not
 * fully match a regular expression. Pruned nodes are cut out of the descendant tree, so the rows
 * and the delivered tree agree. The input tree object is passed through on a third port.
 */
package com.elnoza.operator.graph;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.TreeGraphObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeRegexp;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.Ontology;

import java.util.LinkedList;
import java.util.List;

public class SelectDescendantsOperator extends LicensedOperator {

    public static final String PARAMETER_SELECTED_NODE_ID = "selected_node_id";
    public static final String PARAMETER_SHOW_ONLY_IMMEDIATE_DESCENDANTS = "show_only_immediate_descendants";
    public static final String PARAMETER_USE_NAME_FILTER = "use_name_filter";
    public static final String PARAMETER_FILTER_ENTRY_NAME = "filter_for_entry_name";

    /**
     * Parallel to attributeTypes: index i gives the name and value type of the i-th output column,
     * and rows are filled by looking up these names.
     */
    public static final String[] attributeNames = new String[] { "Id", "Name", "Level", "Level diffrence" };
    public static final int[] attributeTypes = new int[] { Ontology.INTEGER, Ontology.POLYNOMINAL, Ontology.INTEGER, Ontology.INTEGER };

    private InputPort treeInputPort = this.getInputPorts().createPort("tree_input", TreeGraphObject.class);
    private OutputPort exampleOutputPort = this.getOutputPorts().createPort("exampleSet");
    private OutputPort treeOutputPort = this.getOutputPorts().createPort("descendant tree");
    private OutputPort originalTreePort = this.getOutputPorts().createPort("tree through port");

    public SelectDescendantsOperator(OperatorDescription description) {
        super(description);

        // Only the example set port gets a metadata rule here; the two tree ports get none in this
        // constructor.
        getTransformer().addGenerationRule(exampleOutputPort, ExampleSet.class);

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        TreeGraphObject tree = treeInputPort.getData(TreeGraphObject.class);

        // An id not present in the tree gives null, which is turned into a user error below.
        TreeGraphObject.Node selectedNode = tree.getNode(getParameterAsInt(PARAMETER_SELECTED_NODE_ID));
        if (selectedNode == null) {
            throw new UserError(this, "toolkit.graph.select_descendants.node_not_found");
        }

        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes);

        LinkedList<TreeGraphObject.Node> children = new LinkedList<>();
        LinkedList<TreeGraphObject.Node> unprocessedChildren = new LinkedList<>();

        // The root of the descendant tree is recorded first, so the selected node is always the
        // first row, whatever the name filter says.
        TreeGraphObject descendantTree = new TreeGraphObject(selectedNode.copy(), null);
        children.add(descendantTree.getRoot());
        unprocessedChildren.addAll(descendantTree.getChildren(descendantTree.getRoot()));

        // Nodes are taken from the front and their children appended to the back, so rows come
        // level by level.
        while (!unprocessedChildren.isEmpty()) {
            TreeGraphObject.Node child = unprocessedChildren.pollFirst();

            // if only immediate children should be returned we only look and return those
            if (!getParameterAsBoolean(PARAMETER_SHOW_ONLY_IMMEDIATE_DESCENDANTS)) {
                unprocessedChildren.addAll(descendantTree.getChildren(child));
            } else {
                for (TreeGraphObject.Node rootChild : descendantTree.getChildren(descendantTree.getRoot())) {
                    rootChild.removeAllChildren();
                }
            }

            // regex filter for the entry name
            if (!getParameterAsBoolean(PARAMETER_USE_NAME_FILTER)) {
                children.add(child);
            } else if (filterNamePattern(child.name)) {
                children.add(child);
            } else {
                // prune the tree, with the descendants queued above
                TreeGraphObject.Node parent = child.getParent();
                if (parent != null) {
                    parent.remove(child);
                }
                // Only this node's direct children were queued above, and deeper nodes are reached
                // only through them, so dropping these keeps the whole pruned subtree out of the
                // rows. Example: with filter "A.*", a node "B" with children "A1" and "A2" is
                // removed, and neither child appears, although both match.
                unprocessedChildren.removeAll(descendantTree.getChildren(child));
            }
        }

        for (TreeGraphObject.Node child : children) {
            int childId = child.id;
            String childName = child.name;
            int childLevel = child.getLevel();
            // Level relative to the selected node: it is 0 for the first row, and a selected node
            // at level 3 with a grandchild at level 5 gives 2.
            int levelDiffrence = childLevel - descendantTree.getRoot().getLevel();

            creator.setValue(attributeNames[0], childId);
            if (childName != null) {
                creator.setValue(attributeNames[1], childName);
            }
            creator.setValue(attributeNames[2], childLevel);
            creator.setValue(attributeNames[3], levelDiffrence);
            creator.commit();
        }

        // Built anew from its root, so that the tree holds only the nodes left after pruning.
        treeOutputPort.deliver(new TreeGraphObject(descendantTree.getRoot(), null));
        exampleOutputPort.deliver(creator.finish());
        originalTreePort.deliver(tree);
    }

    /**
     * True when no pattern is set, false for a null name, otherwise the result of String.matches,
     * which must match the whole name. Example: "Sales.*" accepts "Sales EU" but not "EU Sales".
     * The pattern is read and compiled again for every visited node.
     */
    private boolean filterNamePattern(String name) throws UndefinedParameterError {
        String nameRegex = getParameterAsString(PARAMETER_FILTER_ENTRY_NAME);

        // if no pattern set, the entry should be added
        if (nameRegex == null)
            return true;

        // if the node has no name but a name filter is set, it should be not be added
        if (name == null)
            return false;

        // if the name matches the pattern return true
        return name.matches(nameRegex);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type;

        type = new ParameterTypeInt(PARAMETER_SELECTED_NODE_ID,
                "The id of the node from which the successors are supposed to be delivered", Integer.MIN_VALUE, Integer.MAX_VALUE, false);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_SHOW_ONLY_IMMEDIATE_DESCENDANTS,
                "If this is enabled, only the immediate descendants, hence the direct children of this node, will be listed.", false, false);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_USE_NAME_FILTER,
                "This allows you to enter a regular expression against which the node names will be matched.", false, true);
        types.add(type);

        // Optional, and through the condition below shown only while use_name_filter is true; a
        // null value lets every name through filterNamePattern.
        type = new ParameterTypeRegexp(PARAMETER_FILTER_ENTRY_NAME, "Every child node name will be matched to this expression.", true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_NAME_FILTER, false, true));

        types.add(type);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    };

}
