package com.elnoza.objects;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ResultObjectAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This object represents a tree of {@link Node}s. It provides generic methods for an easy
 * navigation within the tree, and also holds an {@link ExampleSet} as payload of the tree.
 */
public class TreeGraphObject extends ResultObjectAdapter {

	private static final long serialVersionUID = -4541908080843133543L;

	/**
	 * This class represents a node which can be contained by the tree
	 * {@link TreeGraphObject}
	 */
	public static class Node extends DefaultMutableTreeNode implements Serializable {

		private static final long serialVersionUID = -4320304575985830192L;
		public int id;
		public String name;
		public String description;
		public Serializable payload = null;

		public Node(int id, String name, Serializable payload) {
			super(name);
			this.id = id;
			this.name = name;
			this.payload = payload;
		}

		public Node(int id, String name, String description, Serializable payload) {
			this(id, name, payload);
			this.description = description;
		}

		/**
		 * Sets the description of the object.
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * HashCode of the object
		 */
		@Override
		public int hashCode() {
			// Built from id alone, which keeps it consistent with equals.
			return id + 31;
		}

		/**
		 * Returns true is the object is equals to another one. The comparison is made by id
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Instances of subclasses are never equal to a Node, even with the same id.
			if (getClass() != obj.getClass())
				return false;
			Node other = (Node) obj;
			// Only the id counts. Nodes with the same id are equal whatever their name, payload or
			// position.
			if (id != other.id)
				return false;
			return true;
		}

		/**
		 * Returns the {@link Node} which is the parent one
		 */
		@Override
		public Node getParent() {
			return (Node) super.getParent();
		}

		/**
		 * Tests if the Node is equal to another one in function of its name
		 */
		public boolean equalName(String otherName) {
			if (otherName == null && this.name == null) {
				return true;
			} else if (otherName != null && this.name != null) {
				return otherName.equals(this.name);
			} else {
				return false;
			}
		}

		/**
		 * Creates a new node which is an identical copy of this node
		 */
		public Node copy() {
			// clone gives a node with the same id, name and payload references, but with no parent
			// and no children. The copy therefore equals the original.
			Node newNode = (Node) clone();
			Enumeration children = children();
			if (isLeaf()) {
				return (Node) clone();
			}

			while (children.hasMoreElements()) {
				Node child = (Node) children.nextElement();
				// Each child is copied recursively, so the whole subtree is duplicated.
				newNode.add(child.copy());
			}
			return newNode;
		}
	}

	/**
	 * Ids come from this counter only in createNode. Nodes passed to addNode or the Node
	 * constructor keep their own ids.
	 */
	private int nodeCounter = 0;

	private ArrayList<Node> nodes = new ArrayList<Node>();

	private Node root = null;

	private ExampleSet payload = null;

	/**
	 * Creates a new {@link TreeGraphObject} with a newly created root node.
	 * 
	 * @param rootName
	 *            the name of the root node
	 * @param rootPayload
	 *            the payload of the root node
	 */
	public TreeGraphObject(String rootName, Serializable rootPayload) {
		root = createNode(rootName, rootPayload);
	}

	/**
	 * Creates a new {@link TreeGraphObject} with another {@link Node} as root, holding the nodes of
	 * its subtree.
	 * 
	 * @param root
	 *            the other {@link Node}
	 * @param rootPayload
	 *            not used
	 */
	public TreeGraphObject(Node root, Serializable rootPayload) {
		Collections.list(root.preorderEnumeration()).forEach(node -> nodes.add((Node) node));
		this.root = root;
	}

	/**
	 * Adds a {@link Node} to the graph.
	 * 
	 * @param node
	 *            the node to be added
	 */
	public void addNode(Node node) {
		nodes.add(node);
		// The first node added becomes the root if there is none yet.
		if (root == null) {
			root = node;
		}
	}

	/**
	 * Adds a relation between nodes
	 * 
	 * @param parent
	 *            the parent node of the given relation
	 * @param child
	 *            the child node of the given relation
	 */
	public void addRelation(Node parent, Node child) {
		// Only links the tree nodes; the nodes list is not changed. A child that already has a
		// parent is moved away from it.
		parent.add(child);
	}

	/**
	 * Creates a {@link Node} and adds it to the {@link TreeGraphObject}
	 * 
	 * @param name
	 *            the name of the node
	 * @param payload
	 *            the payload of the node
	 */
	public Node createNode(String name, Serializable payload) {
		Node node = new Node(nodeCounter++, name, payload);
		nodes.add(node);
		if (root == null) {
			root = node;
		}
		return node;
	}

	/**
	 * Returns the node with the given ID. If there is no
	 * node containing the provided ID then null is returned.
	 * @param id the ID which is searched.
	 */
	public Node getNode(int id) {
		// Linear scan that returns the first match in insertion order.
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).id == id) {
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns a node with the given id using depth search technique. If a null child
	 * is found the search ends without a result. If the subtree doesn't contain the id,
	 * the list of all nodes is searched.
	 */
	public Node getNode(int id, Node node) {
		// The starting node itself is not tested, only its descendants. On no match, the nodes
		// list is scanned as well.
		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			Node child = (Node) children.nextElement();
			if (child == null) {
				return null;
			} else if(child.id == id) {
				return child;
			} else {
				Node result = getNode(id, child);
				if (result != null) {
					return result;
				}
			}
		}
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).id == id) {
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the root node of the node trees
	 */
	public Node getRoot() {
		return root;
	}

	/**
	 * Returns an unmodifiable list of the children of the supplied node.
	 * 
	 * @param parent
	 *            the node whose children the list should contain
	 * @return an unmodifiable list containing all children of the supplied node
	 */
	public List<Node> getChildren(Node parent) {
		// A snapshot: later changes to the children are not reflected.
		List<Node> childrenList = new LinkedList<TreeGraphObject.Node>();
		Enumeration childrenEnum  = parent.children();
		while(childrenEnum.hasMoreElements()) {
			Node child = (Node) childrenEnum.nextElement();
			childrenList.add(child);
		}
		return Collections.unmodifiableList(childrenList);
	}

	/**
	 * Returns an unmodifiable list of the parents of the supplied node up
	 * to and including the root node.
	 * 
	 * @param child
	 *            the node from which to start
	 * @return an unmodifiable list containing all parents up to and including the root node of the supplied node
	 */
	public List<Node> getParents(Node child) {
		List<Node> parentList = new LinkedList<TreeGraphObject.Node>();
		// The root has no parents. For other nodes the list starts at the direct parent and ends
		// at the topmost ancestor.
		if(child == root) {
			return Collections.unmodifiableList(parentList);
		}
		Node possibleParent = child.getParent();
		while(possibleParent != null) {
			parentList.add(possibleParent);
			possibleParent = possibleParent.getParent();
		}
		return Collections.unmodifiableList(parentList);
	}

	/**
	 * Returns a list with all the nodes of the tree. 
	 */
	public List<Node> getNodes() {
		// Returns the live list, so changes to it affect this object.
		return this.nodes;
	}
	
	/**
	 * Sets the payload of the tree which is independent of the nodes' payload
	 */
	public void setPayload(ExampleSet payload) {
		this.payload = payload;
	}

	/**
	 * Returns the payload of the tree which is independent of the nodes' payload 
	 */
	public ExampleSet getPayload() {
		return this.payload;
	}
}
