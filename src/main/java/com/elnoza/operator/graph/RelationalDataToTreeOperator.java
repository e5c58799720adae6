/*
 * Turns an example set of id, name and parent-id rows into a TreeGraphObject and passes the input
 * example set through. doWork validates the three attribute parameters, sorts the rows by id and
 * makes three passes over them. The first pass checks the ids and chooses a root id that no row
 * uses. The second creates one node per row, and the third links each node to its parent or to the
 * synthetic root. Because every node exists before any relation is added, a row may name a parent
 * that appears later in the sort order.
 */
package com.elnoza.operator.graph;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.TreeGraphObject;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.SortedExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.tools.Ontology;

import java.util.Iterator;
import java.util.List;

public class RelationalDataToTreeOperator extends LicensedOperator {
	private InputPort exampleSetInputPort = getInputPorts().createPort("relational data input", ExampleSet.class);
	private OutputPort treeOutputPort = getOutputPorts().createPort("tree output");
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("original data through port");

	private static final String PARAMETER_NODE_ID_ATTRIBUTE = "node_id_attribute";
	private static final String PARAMETER_NODE_NAME_ATTRIBUTE = "node_name_attribute";
	private static final String PARAMETER_PARENT_ID_ATTRIBUTE = "parent_id_attribute";


	public RelationalDataToTreeOperator(OperatorDescription description) {
		super(description);

		getTransformer().addGenerationRule(treeOutputPort, TreeGraphObject.class);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);

		String nodeIdAttributeName = getParameterAsString(PARAMETER_NODE_ID_ATTRIBUTE);
		String nodeNameAttributeName = getParameterAsString(PARAMETER_NODE_NAME_ATTRIBUTE);
		String parentIdAttributeName = getParameterAsString(PARAMETER_PARENT_ID_ATTRIBUTE);

		// An empty string means no attribute was chosen. This is checked before the lookup, so an
		// unset parameter and a missing attribute raise different errors.
		if (nodeIdAttributeName.isEmpty()) {
			throw new UserError(this, "205", PARAMETER_NODE_ID_ATTRIBUTE);
		}
		if (nodeNameAttributeName.isEmpty()) {
			throw new UserError(this, "205", PARAMETER_NODE_NAME_ATTRIBUTE);
		}
		if (parentIdAttributeName.isEmpty()) {
			throw new UserError(this, "205", PARAMETER_PARENT_ID_ATTRIBUTE);
		}

		Attribute nodeIdAttribute = exampleSet.getAttributes().get(nodeIdAttributeName);
		Attribute nodeNameAttribute = exampleSet.getAttributes().get(nodeNameAttributeName);
		Attribute parentIdAttribute = exampleSet.getAttributes().get(parentIdAttributeName);

		if (nodeIdAttribute == null) {
			throw new UserError(this, "160", PARAMETER_NODE_ID_ATTRIBUTE);
		}
		if (nodeNameAttribute == null) {
			throw new UserError(this, "160", PARAMETER_NODE_NAME_ATTRIBUTE);
		}
		if (parentIdAttribute == null) {
			throw new UserError(this, "160", PARAMETER_PARENT_ID_ATTRIBUTE);
		}

		// Sorting by id in increasing order puts the smallest id at position 0 and the largest at
		// size-1, which the root-id choice below reads.
		SortedExampleSet sortedSet = new SortedExampleSet(exampleSet, nodeIdAttribute, SortedExampleSet.INCREASING);
		TreeGraphObject tree = null;

		Iterator<Example> sortedSetIterator;
		sortedSetIterator = sortedSet.iterator();
		// The synthetic root starts at id 0 and moves only if some row already uses that value.
		int rootId = 0;
		// obtain a root id that does not exist in the given example set to assign correct relations
		while (sortedSetIterator.hasNext()) {	
			Example example = sortedSetIterator.next();
			double currentId = example.getValue(nodeIdAttribute);
			if(Double.isNaN(currentId))
			{
				throw new UserError(this, "139", PARAMETER_NODE_ID_ATTRIBUTE);
			}
			// Ids are visited in increasing order, so once rootId moves below the smallest id no
			// later row can hit it. For example, ids 0, 4, 7 give rootId -1, and ids -3, 0, 2 give
			// rootId -4.
			if(currentId == rootId)
			{
				// try to assign an implicit root id, if not possible, raise an error
				int min = (int) sortedSet.getExample(0).getValue(nodeIdAttribute);
				int max = (int) sortedSet.getExample(sortedSet.size()-1).getValue(nodeIdAttribute);
				if(min-1 >= Integer.MIN_VALUE)
				{
					rootId = min-1;
				}
				else if(max+1 < Integer.MAX_VALUE)	
				{
					rootId = max+1;
				}
				else
				{
					throw new UserError(this, "toolkit.graph.relational_data_to_tree.root_node");
				}
			}
			// currentId cannot be the id of a parent of its own
			if(example.getValue(parentIdAttribute) == example.getValue(nodeIdAttribute) && !Double.isNaN(example.getValue(parentIdAttribute))) {
				throw new UserError(this, "toolkit.graph.relational_data_to_tree.illegal_entry");
			}
		}
		// The root is named "root" and carries the id chosen in the first pass.
		tree = new TreeGraphObject(new TreeGraphObject.Node(rootId, "root", null),null);
		sortedSetIterator = sortedSet.iterator();
		while (sortedSetIterator.hasNext()) {

			Example example = sortedSetIterator.next();
			double exampleId = example.getValue(nodeIdAttribute);
			String exampleName = example.getValueAsString(nodeNameAttribute);
			// The double id is cast to int, so a fractional value is truncated toward zero before
			// it becomes the node id.
			TreeGraphObject.Node exampleNode = new TreeGraphObject.Node((int) exampleId, exampleName, null);
		    
			// Finding a node already under this id means two rows share it. Because of the
			// truncation, ids 3.2 and 3.7 both become 3 and are rejected here.
			TreeGraphObject.Node compare = tree.getNode((int) exampleId);
			//make sure every id exists only once
			if(compare != null) {
				throw new UserError(this, "toolkit.graph.relational_data_to_tree.duplicate_id");
			}
			tree.addNode(exampleNode);

		}
			sortedSetIterator = sortedSet.iterator();
			
			while(sortedSetIterator.hasNext()) {
				
				Example example = sortedSetIterator.next();
				double exampleId = example.getValue(nodeIdAttribute);
				double parentId = example.getValue(parentIdAttribute);
				TreeGraphObject.Node exampleNode = tree.getNode((int)exampleId);
				
				// A parent id that matches no node leaves the row's node without any relation,
				// while a missing parent id places it under the synthetic root.
				if(!Double.isNaN(parentId))
				{
					TreeGraphObject.Node parent = tree.getNode((int) parentId);
					if(parent != null)
					{
						tree.addRelation(parent, exampleNode);
					}
				}
				else // nodes without a parent id become children of the root
				{
					tree.addRelation(tree.getRoot(), exampleNode);
				}
		

			}
		treeOutputPort.deliver(tree);
		// The pass-through port delivers the original example set, not the sorted view.
		exampleSetOutputPort.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Each attribute chooser lists attributes from the input port's metadata, filtered by the
		// given value type: integer for both ids and polynominal for the name.
		ParameterType type = new ParameterTypeAttribute(PARAMETER_NODE_ID_ATTRIBUTE,
				"Select the Node Id attribute of your Relational Data. This Attribute will be the key value for each node.",
				exampleSetInputPort, false, Ontology.INTEGER);
		types.add(type);
		type = new ParameterTypeAttribute(PARAMETER_NODE_NAME_ATTRIBUTE,
				"Select the Node Name attribute of your Relational Data. This Attribute will be the key value for each node.",
				exampleSetInputPort, false, Ontology.POLYNOMINAL);
		types.add(type);
		type = new ParameterTypeAttribute(PARAMETER_PARENT_ID_ATTRIBUTE,
				"Select the Parent Node ID attribute of your Relational Data. This Attribute will be the key value for each node.",
				exampleSetInputPort, false, Ontology.INTEGER);
		types.add(type);

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {

		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
