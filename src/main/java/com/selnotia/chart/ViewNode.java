/*
 * Links each view node to the owner it was made with, which never changes afterwards. getRoot
 * follows these links up to the node that has no owner.
 */
package com.selnotia.chart;

/**
 * A node of a chart's view tree; each node knows the node that owns it.
 */
public class ViewNode {

    private final ViewNode owner;

    public ViewNode(ViewNode owner) {
        this.owner = owner;
    }

    public ViewNode getOwner() {
        return owner;
    }

    /** The topmost node above this one, or this node when nothing owns it. */
    public ViewNode getRoot() {
        ViewNode n = this;
        // The chain cannot loop, because a node's owner must already exist when the node is
        // constructed.
        while (n.owner != null) {
            n = n.owner;
        }
        return n;
    }
}
