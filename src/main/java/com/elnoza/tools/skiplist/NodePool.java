package com.elnoza.tools.skiplist;

/**
 * A pool of nodes that allows as much utilization of nodes as the given {@code windowSize}. By
 * reusing those nodes, time and memory can be saved.
 *
 *
 *
 */
public class NodePool {
    private final Node[] pool;
    private int readIndex = 0;
    private int maxLayers;

    public NodePool(int windowSize, int maxLayers) {
        this.pool = new Node[windowSize];
        for (int i = 0; i < windowSize; i++)
            pool[i] = new Node(maxLayers);
        this.maxLayers = maxLayers;
    }

    public Node getNext(int layers) {
        // Nodes are not tracked as in use: after windowSize further calls, the same node is handed
        // out again.
        Node res = pool[readIndex++];
        res.layers = layers;
        // Only the widths of the layers in use are reset; insert overwrites their next links.
        for (int i = 0; i < layers; i++)
            res.linkWidth[i] = 0;
        if (readIndex >= pool.length)
            readIndex = 0;
        return res;
    }
}
