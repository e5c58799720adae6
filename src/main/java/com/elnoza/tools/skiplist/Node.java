package com.elnoza.tools.skiplist;

/**
 * This class represents a Node in the Skiplist. It is created with n layers and generates two
 * arrays of this size. One array holds references to the respective next Nodes in the list, the
 * other array contains the width of the links to these nodes.
 *
 *
 *
 */
class Node {

    /** value represented by this node in the skiplist */
    public double value;
    /**
     * a counter of the layers used by the node - this is not the same as the capacity of the
     * link/width arrays!
     */
    public int layers;
    /**
     * the widths of the links to the next nodes at this level (internal to skiplist)
     */
    public int[] linkWidth = null;
    /** the next nodes (forward links) in the skiplist at this level */
    public Node[] nextNode = null;

    /**
     * Instantiates a new Node with the given number of forward links.
     *
     * @param maxLayers
     *            the number of layers in the link and width array
     */
    public Node(int maxLayers) {
        // layers starts at full capacity; NodePool.getNext lowers it to the height actually
        // linked, and remove relies on that height.
        this.layers = maxLayers;
        linkWidth = new int[maxLayers];
        nextNode = new Node[maxLayers];
    }
}
