/*
 * Finds a node by id in an input TreeGraphObject and delivers its ancestors in two forms: an
 * example set with one row per node and a new single-path tree. The input tree is also passed
 * through on a third port. doWork looks the node up in a tree built from a copy of the input root
 * and trims that copy around the selected node. It then collects the target nodes and clones each
 * one into the path tree while writing a row for it.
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
import com.rapidminer.tools.Ontology;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * This operator produces a data set containing all ancestor nodes of the selected node.
 */
public class SelectAncestorsOperator extends LicensedOperator {

	public static final String PARAMETER_SELECTED_NODE_ID = "selected_node_id";
	public static final String PARAMETER_SHOW_ONLY_IMMEDIATE_ANCESTORS = "show_only_immediate_ancestors";



	/**
	 * Column names and value types are parallel arrays. doWork addresses the columns by index 0 to
	 * 3, so both arrays must keep this order.
	 */
	public static final String[] attributeNames = { "Id", "Name", "Level", "Level diffrence" };
	public static final int[] attributeTypes = { Ontology.INTEGER, Ontology.POLYNOMINAL, Ontology.INTEGER,
			Ontology.INTEGER };
	private InputPort treeInputPort = getInputPorts().createPort("tree_input", TreeGraphObject.class);
	private OutputPort exampleOutputPort = getOutputPorts().createPort("exampleSet");
	private OutputPort ancestorsTreePort = getOutputPorts().createPort("ancestors tree port");
	private OutputPort originalTreePort = getOutputPorts().createPort("tree through port");

	public SelectAncestorsOperator(OperatorDescription description) {
		super(description);
		// Only the example set port gets a generation rule; neither tree port gets one.
		getTransformer().addGenerationRule(exampleOutputPort, ExampleSet.class);

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		TreeGraphObject tree = treeInputPort.getData(TreeGraphObject.class);
		// Lookup and the edits below work on the tree built from root.copy(), while the input tree
		// object itself is what leaves on the pass-through port.
		TreeGraphObject ancestorTree = new TreeGraphObject(tree.getRoot().copy(),null);
		TreeGraphObject.Node selectedNode = ancestorTree.getNode(getParameterAsInt(PARAMETER_SELECTED_NODE_ID), ancestorTree.getRoot());
		// Any int is accepted as the parameter, so an id that is not present is reported here
		// instead of when the parameter is set.
		if(selectedNode == null) {
			throw new UserError(this, "toolkit.graph.select_ancestors.node_not_found");
		}
		
		ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes);

		TreeGraphObject ancestorsTree = null;
		LinkedList<TreeGraphObject.Node> targetNodes = new LinkedList<TreeGraphObject.Node>();
		TreeGraphObject.Node ancestor = null;
		
		selectedNode.removeAllChildren();  
		// In immediate mode the parent is detached from its own parent before it is collected, so
		// the levels read below count from that parent. A selected node without a parent yields a
		// single row.
		if(getParameterAsBoolean(PARAMETER_SHOW_ONLY_IMMEDIATE_ANCESTORS)) { 
			TreeGraphObject.Node parent = selectedNode.getParent();
			if(parent != null)
			{
				parent.removeFromParent();
				targetNodes.add(selectedNode.getParent());
			}
			targetNodes.add(selectedNode);
		}
		else
		{
			// Every node on the path returned by getPath that is a TreeGraphObject.Node is
			// collected, in that order, which fixes the row order and the chain order.
			for(TreeNode node : selectedNode.getPath())
			{
				if(node instanceof TreeGraphObject.Node) {
					targetNodes.add((TreeGraphObject.Node) node);
				}
			}
		}

		for(TreeGraphObject.Node currentNode : targetNodes) {
			// Each node is cloned before insertion, so the path tree gets its own node objects.
			// The first clone becomes its root and each later clone becomes the child of the
			// previous one, which gives a single chain.
			currentNode = (TreeGraphObject.Node) currentNode.clone();
			if(ancestorsTree == null)
			{
				ancestorsTree = new TreeGraphObject(currentNode,null);
				ancestor = currentNode;
			}
			else
			{
				ancestorsTree.addNode(currentNode);
				ancestorsTree.addRelation(ancestor, currentNode);
				ancestor = currentNode; 

			}
			
			int parentId = currentNode.id;
			String parentName = currentNode.name;
			int parentLevel = currentNode.getLevel();
			// The level difference is the row node's level minus the selected node's level, both
			// read after the trimming above.
			int levelDiffrence = parentLevel - selectedNode.getLevel();
			creator.setValue(attributeNames[0], parentId);
			// A null name leaves the Name column unset for that row; commit then closes the row.
			if (parentName != null) {
				creator.setValue(attributeNames[1], parentName);
			}
			creator.setValue(attributeNames[2], parentLevel);
			creator.setValue(attributeNames[3], levelDiffrence);

			creator.commit();
		}
		exampleOutputPort.deliver(creator.finish());
		ancestorsTreePort.deliver(ancestorsTree);
		originalTreePort.deliver(tree);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;

		type = new ParameterTypeInt(PARAMETER_SELECTED_NODE_ID,
				"The id of the node from which the ancestors are supposed to be delivered", Integer.MIN_VALUE, Integer.MAX_VALUE, false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_SHOW_ONLY_IMMEDIATE_ANCESTORS,
				"If this is enabled, only the immediate successors will be listed.", false,false);
		types.add(type);
		
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
