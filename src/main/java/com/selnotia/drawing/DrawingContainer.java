/*
 * One sheet's shape tree with its object id counter. addShape and add insert shapes into the root
 * or a given group and renumber the shape and all its descendants from a counter that only rises;
 * prepare lifts that counter above the ids read from a file, and removeShape detaches a subtree
 * and clears its owner. The drawing id is set by DrawingGroup.register.
 */
package com.selnotia.drawing;

/**
 * The drawing of one sheet: the root group of its shapes and the drawing id it has in its book's
 * drawing group. Shapes added get object ids counting up from 1.
 */
public class DrawingContainer implements Drawing {

    /**
     * The root has no parent and holds the top-level shapes that getCount and getShape see.
     */
    private final ShapeGroup root = new ShapeGroup(null);
    private final ShapeLayout layout = new ShapeLayout();
    int drawingId;
    /**
     * Highest object id handed out or found by prepare; removing shapes never lowers it, so ids
     * are not reused.
     */
    private int lastObjectId;

    public DrawingContainer()
    {
    }

    public ShapeGroup getRoot()
    {
        return root;
    }

    public ShapeGroup getContainer()
    {
        return root;
    }

    public int getDrawingId()
    {
        return drawingId;
    }

    /** places the shapes that have no anchor of their own */
    public ShapeLayout getLayout()
    {
        return layout;
    }

    /** the number of top-level shapes */
    public int getCount()
    {
        return root.size();
    }

    public Shape getShape(int index)
    {
        return root.get(index);
    }

    public boolean isEmpty()
    {
        return root.size() == 0;
    }

    /** adds shape at the top level (or to group) and gives it and its children new object ids */
    public void addShape(Shape shape, ShapeGroup group)
    {
        (group == null ? root : group).add(shape);
        // Ids are given after insertion and overwrite any the shapes had: with lastObjectId 3, a
        // group with two children gets 4 and its children 5 and 6.
        assignIds(shape);
        // Control items are bound only after the control has its id and owner.
        if (shape instanceof com.selnotia.ss.ControlShape)
            ((com.selnotia.ss.ControlShape) shape).bindItems();
    }

    public void addShape(Shape shape)
    {
        addShape(shape, null);
    }

    /**
     * adds a shape made for this drawing once it is complete: a form control takes its control
     * type and goes into the group it was made for
     */
    public void add(Shape shape)
    {
        ShapeGroup group = shape instanceof com.selnotia.ss.ControlShape ? ((com.selnotia.ss.ControlShape) shape).prepareAdd() : null;
        // A control whose prepareAdd returns the root goes to the top level, the same as passing
        // null.
        addShape(shape, group == root ? null : group);
    }

    /** readies the drawing to take shapes read from a file: they get object ids above every id in use */
    public void prepare()
    {
        // Must run after shapes read from a file are in the tree and before new shapes are added,
        // or new ids can repeat read ones.
        for (int i = 0; i < root.size(); i++)
            lastObjectId = Math.max(lastObjectId, highestId(root.get(i)));
    }

    private static int highestId(Shape shape)
    {
        int id = shape.info.id;
        if (shape.isGroup()) {
            ShapeGroup group = (ShapeGroup) shape;
            for (int i = 0; i < group.size(); i++)
                id = Math.max(id, highestId(group.get(i)));
        }
        return id;
    }

    /** takes shape out of this drawing; it and its children no longer belong to it */
    public boolean removeShape(Shape shape)
    {
        // A shape with no parent, or one its parent does not hold, is left alone and false is
        // returned.
        if (shape.parent == null || !shape.parent.remove(shape))
            return false;
        // Only owners are cleared; the removed shapes keep their ids.
        setOwner(shape, null);
        return true;
    }

    private static void setOwner(Shape shape, DrawingContainer owner)
    {
        shape.owner = owner;
        if (shape.isGroup()) {
            ShapeGroup group = (ShapeGroup) shape;
            for (int i = 0; i < group.size(); i++)
                setOwner(group.get(i), owner);
        }
    }

    private void assignIds(Shape shape)
    {
        shape.owner = this;
        shape.info.id = ++lastObjectId;
        if (shape.isGroup()) {
            ShapeGroup group = (ShapeGroup) shape;
            for (int i = 0; i < group.size(); i++)
                assignIds(group.get(i));
        }
    }
}
