/*
 * Keeps the views of a group's children and passes layout, dirty marking and reset down to them.
 * The group is laid out before its children, and it clears its child list on reset.
 */
package com.selnotia.render;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a group shape: it holds the views of the group's children, which are laid out in the
 * coordinates the group gives them and painted with it.
 */
public class GroupView extends CellView {

    private final List<CellView> children = new ArrayList<CellView>();

    public GroupView() {
    }

    /** the views of the children of the group, in the order they are painted */
    public List<CellView> getChildren() {
        // The live list is returned, so changes made by callers change what is painted.
        return children;
    }

    void addChild(CellView child) {
        children.add(child);
    }

    /** lays out the group, then its children in the bounds it now has */
    @Override
    public void layout() {
        // The group is laid out before its children because they are placed in the bounds the
        // group now has.
        super.layout();
        for (CellView child : children)
            child.layout();
    }

    @Override
    public void markDirty() {
        // Marking the group dirty marks every child dirty as well.
        super.markDirty();
        for (CellView child : children)
            child.markDirty();
    }

    /** clears the group and the views of its children of any layout state; a view never bound stays as it is */
    @Override
    public void reset() {
        // Children are reset before the list is cleared, because afterwards they can no longer be
        // reached.
        for (CellView child : children)
            child.reset();
        children.clear();
        // A group never bound to a cell skips the base reset but still loses its children.
        if (getCell() != null)
            super.reset();
    }
}
