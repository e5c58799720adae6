/*
 * Tests the tree operators: turning relational and wide data into trees and back, selecting
 * ancestors and descendants, and building a tree from a repository folder. The run helper gives
 * one input, runs the operator licensed and returns it for reading ports. tree() builds a sample
 * tree from four relational rows, and names() renders a tree's nodes as text. A fresh temporary
 * folder backs the repository used in the last test.
 */
package com.elnoza.operator.graph;

import static com.elnoza.operator.OperatorTests.exampleSet;
import static com.elnoza.operator.OperatorTests.give;
import static com.elnoza.operator.OperatorTests.operator;
import static com.elnoza.operator.OperatorTests.values;

import com.elnoza.objects.TreeGraphObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.repository.RepositoryTests;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.repository.Folder;

import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tree operators behind the licence check, mostly in round trips.
 */
public class TreeOperatorsTest {

	/**
	 * JUnit creates a new temporary folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Operator run(Operator operator, String port, IOObject data) throws Exception {
		give(operator, port, data);
		((LicensedOperator) operator).doWork(true);
		return operator;
	}

	private static TreeGraphObject tree(Operator operator, String port) throws Exception {
		return operator.getOutputPorts().getPortByName(port).getDataOrNull(TreeGraphObject.class);
	}

	/** The tree root - A - (B - D, C), from relational data. */
	private static TreeGraphObject tree() throws Exception {
		// The parent id of A is missing, so A hangs directly under the root node the operator
		// adds, which Select Ancestors later shows as root.
		Operator toTree = operator("toolkit:relational_data_to_tree", "node_id_attribute", "id", "node_name_attribute", "name", "parent_id_attribute", "parent");
		return tree(run(toTree, "relational data input", exampleSet("id;name$;parent", "1;A;?", "2;B;1", "3;C;1", "4;D;2")), "tree output");
	}

	/** The names of the tree's nodes, each with its parent's name, if any. */
	private static String names(TreeGraphObject tree) {
		// Lists the nodes in the order getNodes returns them and marks each parent after a "<".
		return tree.getNodes().stream().map(node -> node.name + (node.getParent() == null ? "" : "<" + node.getParent().name)).collect(Collectors.joining(","));
	}

	@Test
	public void relationalDataMakesARoundTrip() throws Exception {
		Operator toRows = run(operator("toolkit:tree_to_relational_data"), "tree input", tree());
		// The rows come out depth first: D (4) follows its parent B before B's sibling C. The
		// added root is not listed here, where omit_root_node is left unset.
		Assert.assertEquals("1,2,4,3", values(toRows, "exampleset output port", "NodeId"));
		Assert.assertEquals("A,B,D,C", values(toRows, "exampleset output port", "NodeName"));
		Assert.assertEquals("?,1,2,1", values(toRows, "exampleset output port", "ParentId"));
	}

	@Test
	public void unnamedNodesKeepTheirParentIds() throws Exception {
		TreeGraphObject tree = new TreeGraphObject("top", null);
		// The root top gets one child created with no name and no id.
		tree.addRelation(tree.getRoot(), tree.createNode(null, null));
		Operator toRows = run(operator("toolkit:tree_to_relational_data", "omit_root_node", "false"), "tree input", tree);
		// With the root kept, the root has no parent, and the unnamed child still gets the root's
		// id 0 as its parent id.
		Assert.assertEquals("?,0", values(toRows, "exampleset output port", "ParentId"));
	}

	@Test
	public void wideDataMakesARoundTripWithSeveralPayloadRowsPerLeaf() throws Exception {
		Operator toTree = operator("toolkit:wide_data_to_tree", "attribute_selection", "region,country", "add_node_data", "true", "attribute_filter_type",
				"single", "attribute", "sales");
		// Region and country become two layers. Both EU;DE rows end at the same leaf, so that leaf
		// carries two payload rows of sales.
		TreeGraphObject tree = tree(run(toTree, "group data input", exampleSet("region$;country$;sales", "EU;DE;5", "US;CA;7", "EU;DE;8")), "tree output");
		Operator toRows = run(operator("toolkit:tree_to_wide_data", "include_meta_data", "true"), "tree input", tree);
		Assert.assertEquals("EU,EU,US", values(toRows, "exampleset output port", "Layer1"));
		Assert.assertEquals("DE,DE,CA", values(toRows, "exampleset output port", "Layer2"));
		// Each payload row becomes its own output row, grouped by leaf, so DE's 5 and 8 come
		// before CA's 7.
		Assert.assertEquals("5,8,7", values(toRows, "exampleset output port", "sales"));
		// Without include_meta_data the payload attribute is left out, and the transformed
		// metadata lists no attributes.
		toRows = run(operator("toolkit:tree_to_wide_data"), "tree input", tree);
		Assert.assertNull(toRows.getOutputPorts().getPortByName("exampleset output port").getDataOrNull(ExampleSet.class)
				.getAttributes().get("sales"));
		toRows.getTransformer().transformMetaData();
		Assert.assertTrue(((ExampleSetMetaData) toRows.getOutputPorts().getPortByName("exampleset output port").getMetaData()).getAllAttributes().isEmpty());
	}

	@Test
	public void wideDataOfATreeWithOnlyItsRootIsEmpty() throws Exception {
		// A tree that has only its root has no leaves, so the output has no rows.
		Operator toRows = run(operator("toolkit:tree_to_wide_data"), "tree input", new TreeGraphObject("top", null));
		Assert.assertEquals(0, toRows.getOutputPorts().getPortByName("exampleset output port").getDataOrNull(ExampleSet.class).size());
	}

	@Test
	public void selectAncestorsGivesThePathToTheNode() throws Exception {
		// The path to node 4 runs from the root (id 0) through A and B to D.
		Operator select = run(operator("toolkit:select_ancestors", "selected_node_id", "4"), "tree_input", tree());
		Assert.assertEquals("0,1,2,4", values(select, "exampleSet", "Id"));
		Assert.assertEquals("root,A<root,B<A,D<B", names(tree(select, "ancestors tree port")));
	}

	@Test
	public void selectDescendantsTreeHoldsTheNodesLeftByTheFilter() throws Exception {
		// D matches, but goes with B, which does not
		Operator select = run(operator("toolkit:select_descendants", "selected_node_id", "1", "use_name_filter", "true", "filter_for_entry_name", "[ACD]"),
				"tree_input", tree());
		// A matches the filter, and C matches and sits under A, so only ids 1 and 3 are selected.
		Assert.assertEquals("1,3", values(select, "exampleSet", "Id"));
		Assert.assertEquals("A,C<A", names(tree(select, "descendant tree")));
		// There is no node with id 9, so the same operator now fails with a UserError.
		select.setParameter("selected_node_id", "9");
		UserError error = Assert.assertThrows(UserError.class, () -> ((LicensedOperator) select).doWork(true));
		Assert.assertEquals("There is no node with the selected id in the tree.", error.getMessage());
	}

	@Test
	public void selectOperatorsKeepTheInheritedParameters() throws Exception {
		// Both select operators are expected to start their parameters with the same key as Tree
		// to Relational Data.
		for (String key : new String[] { "toolkit:select_ancestors", "toolkit:select_descendants" }) {
			Assert.assertEquals(operator("toolkit:tree_to_relational_data").getParameterTypes().get(0).getKey(),
					operator(key).getParameterTypes().stream().map(ParameterType::getKey).findFirst().get());
		}
	}

	@Test
	public void repositoryTreeHoldsTheFilteredEntries() throws Exception {
		// Mounts a filesystem repository on the rule's folder, which holds an example set, a tree,
		// an empty folder and a process.
		Folder root = (Folder) RepositoryTests.mount("Trees", "filesystem", folder.getRoot().getPath());
		root.createFolder("data").createIOObjectEntry("set", exampleSet("x", "1"), null, null);
		root.createFolder("trees").createIOObjectEntry("tree", tree(), null, null);
		root.createFolder("empty");
		root.createProcessEntry("process", "<process version=\"9.10\"/>");
		// Processes are excluded and only objects of type Tree are kept, so only the trees folder
		// and its tree entry appear under the root Trees.
		Operator extract = operator("toolkit:extract_tree_from_repository", "repository_folder", "//Trees", "include_processes", "false",
				"enable_object_type_filter", "true", "filter_list", "Tree");
		((LicensedOperator) extract).doWork(true);
		Assert.assertEquals("Trees,tree<trees,trees<Trees", names(tree(extract, "tree_output")));
	}
}
