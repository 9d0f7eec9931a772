package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * A group of shapes, drawn and anchored together; the root group of a drawing holds its top-level
 * shapes.
 */
public class ShapeGroup extends Shape {

    private ArrayList<Shape> children = new ArrayList<Shape>();

    public ShapeGroup(ObjectData anchor)
    {
        super((short) 0, 0, anchor);
    }

    /** a group of a drawing part, at the cells of anchor until its layout places it */
    public ShapeGroup(DrawingContainer drawing, com.selnotia.ss.ClientAnchor anchor)
    {
        this(null);
        setAnchor(new com.selnotia.ss.EmbeddedObject(anchor.getFromRow(), anchor.getFromColumn(), anchor.getToRow(), anchor.getToColumn()));
    }

    @Override
    public boolean isGroup()
    {
        return true;
    }

    @Override
    int getFlags()
    {
        // fGroup, fHaveAnchor
        return 0x201 | (isFlippedHorizontally() ? 0x40 : 0) | (isFlippedVertically() ? 0x80 : 0);
    }

    @Override
    public Shape copyShape()
    {
        ShapeGroup copy = (ShapeGroup) super.copyShape();
        copy.children = new ArrayList<Shape>();
        for (Shape child : children)
            copy.add(child.copyShape());
        return copy;
    }

    /** drops the spare room of this group's and its subgroups' shape lists */
    public void shrink()
    {
        children.trimToSize();
        for (Shape child : children)
            if (child.isGroup())
                ((ShapeGroup) child).shrink();
    }

    public int size()
    {
        return children.size();
    }

    public Shape get(int index)
    {
        return children.get(index);
    }

    public void add(Shape shape)
    {
        if (shape.parent != null)
            shape.parent.remove(shape);
        shape.parent = this;
        children.add(shape);
    }

    /** adds shape to the group and, when the group is in a drawing, to that drawing */
    public void addChild(Shape shape)
    {
        if (owner != null)
            owner.addShape(shape, this);
        else
            add(shape);
    }

    public int getChildCount()
    {
        return size();
    }

    public Shape getChild(int index)
    {
        return get(index);
    }

    public boolean remove(Shape shape)
    {
        if (children.remove(shape)) {
            shape.parent = null;
            return true;
        }
        return false;
    }

    /** the number of shapes in this group and its subgroups, groups included */
    public int countShapes()
    {
        int count = 0;
        for (Shape shape : children) {
            count++;
            if (shape.isGroup())
                count += ((ShapeGroup) shape).countShapes();
        }
        return count;
    }
}
