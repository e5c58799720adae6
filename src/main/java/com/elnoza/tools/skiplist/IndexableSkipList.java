package com.elnoza.tools.skiplist;

import java.util.Random;

/**
 * This class is an implementation of an Indexable Skip List with a fixed window size. Nodes are
 * taken from a pool of {@code windowSize} nodes, so at most {@code windowSize} values are held.
 * Insertion, Deletion, Retrieval by median and retrieval by index are all O(log n)
 *
 */
public class IndexableSkipList {
    private Node headNode;
    private final double probability;
    private final Random random = new Random();
    private final int layerDepth;
    private int size;
    private final int windowSize;

    private NodePool nodePool;
    private Node[] chain;

    /**
     * This constructor calculates the number of layers (1 + log2 of the given {@code windowSize})
     * and instantiates a head node with it.
     *
     * @param windowSize
     *            the size of the window, meaning the maximum amount of items the list stores
     * @param probability
     *            the propability between [1, 0] of objects to be registered at the next higher
     *            layer
     */
    public IndexableSkipList(int windowSize, double probability) {
        this.windowSize = windowSize;
        this.probability = probability;
        // For example, windowSize 100 gives log2 6 and so 7 layers.
        this.layerDepth = 1 + log2(windowSize);
        this.nodePool = new NodePool(windowSize, layerDepth);
        this.chain = new Node[layerDepth];

        init();
    }

    /**
     * This function initiates the data of this class. It is used both by the constructor and the
     * clear function.
     */
    private void init() {
        headNode = new Node(layerDepth);
        for (int i = 0; i < layerDepth; i++) {
            // Head links start with width 1. A link with no next node is one wider than the number
            // of nodes after it, so index walks stop before running past the end.
            headNode.linkWidth[i]++;
        }
        size = 0;
    }

    /**
     * insert a new value/key into the structure (if it already exists, then this is undefined -
     * although it will definitely be created/inserted regardless)<br/>
     *
     * runs in O(log(windowSize))
     *
     * @param value
     *            the key to be stored in the structure
     */
    public void insert(double value) {
        int nextWidth[] = new int[layerDepth];
        Node cur = headNode;

        // search the place where to insert the new value
        for (int i = layerDepth - 1; i >= 0; i--) {
            // Using <= places a new value after any equal values already stored.
            while (cur.nextNode[i] != null && cur.nextNode[i].value <= value) {
                // nextWidth[i] counts the positions skipped on layer i. These are summed into k
                // below to find how far the new node lies from chain[i] on higher layers.
                nextWidth[i] += cur.linkWidth[i];
                cur = cur.nextNode[i];
            }
            chain[i] = cur;
        }

        int h = 1;
        // The height is at least 1 and at most layerDepth; each extra layer is taken with the
        // given probability.
        while (h < layerDepth && random.nextDouble() <= probability)
            h++;

        // The pool hands out nodes in a fixed cycle. Callers must remove an old value before
        // holding more than windowSize values, or a still-linked node is reused.
        Node itm = nodePool.getNext(h);
        itm.value = value;

        int k = 0;
        for (int i = 0; i < h; i++) {
            itm.nextNode[i] = chain[i].nextNode[i];
            // For example, if chain[1] had width 4 and the new node lies 2 positions after it (k =
            // 1), chain[1] gets width 2 and the new node gets width 3.
            itm.linkWidth[i] = chain[i].linkWidth[i] - k;
            chain[i].nextNode[i] = itm;
            chain[i].linkWidth[i] = k + 1;

            k += nextWidth[i];
        }
        // since the chain does not reach up to the item itm, to this point we have an unwanted
        // shift to the right of linkWidth, so:
        for (int i = h; i < layerDepth; i++)
            chain[i].linkWidth[i]++;

        size++;
    }

    /**
     * empty the entire skiplist
     */
    public void clear() {
        init();
    }

    /**
     * Remove a value/key from the structure<br/>
     *
     * runs in O(log(windowSize))
     *
     * @param value
     *            to be removed
     */
    public void remove(double value) {
        if (size == 0)
            return;
        Node cur = headNode;

        for (int i = layerDepth - 1; i >= 0; i--) {
            while (cur.nextNode[i] != null && cur.nextNode[i].value < value) {
                cur = cur.nextNode[i];
            }
            chain[i] = cur;
        }

        // Only the first node equal to value is removed; if the next node holds a different value,
        // the list is left unchanged.
        if (chain[0].nextNode[0] == null || value != chain[0].nextNode[0].value)
            return;

        int h = chain[0].nextNode[0].layers;
        for (int i = 0; i < h; i++) {
            // The removed node's span is merged into its predecessor's, minus the one position it
            // occupied.
            chain[i].linkWidth[i] += chain[i].nextNode[i].linkWidth[i] - 1;
            chain[i].nextNode[i] = chain[i].nextNode[i].nextNode[i];
        }
        // as in insert(), the chain does not reach to the deleted item, thus we have to:
        for (int i = h; i < layerDepth; i++) {
            chain[i].linkWidth[i]--;
        }

        size--;
    }

    /**
     * get the median of the stored data (if it is the middle of two data values, then the average
     * is returned)<br>
     * runs in O(log(windowSize))<br>
     * NOTE: The sliding window also affects the index of the current data item, e.g. linking one
     * index to a previous value is bound to fail!
     *
     * @return the Median value in the list or Double.NaN on empty list
     */
    public double getMedian() {
        Node cur = headNode;
        if (size == 0)
            return Double.NaN;

        // Positions are 1-based, with the head at 0. For size 5, index 3 is the middle node; for
        // size 4, index 2 is averaged with the node after it.
        int index = size / 2;
        if (size % 2 != 0)
            index++;

        for (int i = layerDepth - 1; i >= 0; i--) {
            while (cur != null && cur.linkWidth[i] <= index) {
                index -= cur.linkWidth[i];
                cur = cur.nextNode[i];
            }
        }

        if (size % 2 == 0)
            return (cur.value + cur.nextNode[0].value) / 2;
        else
            return cur.value;
    }

    /**
     * Calculates the data value of the n-th element in the skip list
     *
     * @param i
     *            - index (0 upwards)
     * @return the indexed data value in the Skiplist
     */
    public double getByIndex(int i) {
        Node cur = headNode;

        // k is i + 1 because the head occupies position 0; i must lie in [0, size) or the walk
        // runs off the end.
        for (int j = layerDepth - 1, k = i + 1; j >= 0; j--) {
            while (cur.linkWidth[j] <= k) {
                k -= cur.linkWidth[j];
                cur = cur.nextNode[j];
            }
        }

        return cur.value;
    }

    /**
     * computes the integer logarithm to the base of 2
     *
     * @param n
     *            positive number
     * @return integer that is the log of the base of 2 of the given int n
     */
    private static int log2(int n) {
        if (n <= 0)
            throw new IllegalArgumentException();
        // For example, n = 100 has 25 leading zeros, giving 31 - 25 = 6.
        return 31 - Integer.numberOfLeadingZeros(n);
    }

}
