/*
 * Groups child CellModel shapes in an ordered list, together with the group's own anchor set.
 * Children enter through insertNode, which registers them with the book's context; insert and add
 * also set the owner and touch the book. Visitors reach the children from last to first and then
 * the group itself, while refresh runs from first to last.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.ContentSource;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;

/**
 * 代表形状组。 */
public class ShapeGroup extends CellModel {

    /** 子列表。 */
    public ObjectArray children = new ObjectArray(CellModel.class);

    /** 组的锚集。 */
    private ShapeStyle anchorSet = new ShapeStyle();


    ShapeGroup(Workbook xlsBook, Anchor anchor) {
        super(xlsBook, anchor, (short) 4);
        initialize();
    }


    ShapeGroup(Workbook book, ShapeGroup src) {
        super(book, book.getState().getDefaults(), src, (short) 4, false);
        initialize();
    }


    ShapeGroup(Workbook book, int index, ShapeGroup src, ContentSource group)
            throws Exception {
        super(book, index, src, (short) 4, false);
        initialize();
    }


    protected ShapeGroup(ShapeGroup orig, CopyContext info) {
        // This copy constructor skips initialize; copyFields fills in its state afterward.
        super(orig, info);
    }


    //-- 副本---------------------------------------------------//

    @Override
    protected Mutable createCopy(CopyContext info) {
        return new ShapeGroup(this, info);
    }


    // 实现可突变接口

    @Override
    protected void copyFields(Const copy, CopyContext info) {
        super.copyFields(copy, info);

        ShapeGroup shape = (ShapeGroup) copy;

        // Children and the anchor set are copied into the new group's own objects, sharing the
        // CopyContext.
        children.copy(shape.children, info);
        anchorSet.copy(shape.anchorSet, info);
    }


    //-- 子对象--------------------------------------------------//

    /**
     * 添加子对象。 */
    public void add(CellModel child) {
        insert(child, size());
    }


    /**
     * 在指定位置上插入子对象。 */
    public void insert(CellModel child, int index) {
        // The owner is set before insertNode, so the child already points at this group when it is
        // registered.
        child.setOwner(this);
        insertNode(child, index, true);
        // Only the public insert path touches the book; appendNode and insertNode do not.
        book.touch();
    }


    void appendNode(CellModel child, boolean nested) {
        insertNode(child, size(), nested);
    }


    void insertNode(CellModel child, int index, boolean nested) {
        // With nested true the child is unregistered and then registered again; with nested false
        // it is only registered.
        child.attached = false;
        if (nested) {
            book.getContext().unregister(child);
        }
        children.insertAt(child, index);
        book.getContext().register(child);
    }


    /**
     * 返回锚集。 */
    public ShapeStyle getAnchorSet() {
        return anchorSet;
    }


    /**
     * 设置锚集。 */
    public void setAnchorSet(ShapeStyle anchorSet) {
        // The group keeps its own ShapeStyle instance and copies the given values into it.
        this.anchorSet.copyFrom(anchorSet);
    }


    //-- 事件处理------------------------------------------------//

    @Override
    public void accept(WorkbookView v) {

        // 先传给子级（倒序），再处理自身。

        // 第一个阶段. 转到子级。
        for (int i = size(); i-- > 0; ) {
            // i runs from size - 1 down to 0.
            childAt(i).accept(v);
        }

        // 阶段 2. 处理自身。
        super.accept(v);
    }


    @Override
    public void refresh() {
        for (int i = 0; i < size(); i++) {
            childAt(i).refresh();
        }
    }


    //-- 访问器方法------------------------------------------------//

    public CellModel getChild(int index) {
        return (CellModel) children.get(index);
    }


    public CellModel childAt(int index) {
        return (CellModel) children.get(index);
    }


    public int size() {
        return children.size();
    }


    public int indexOfChild(CellModel child) throws InvalidArgumentException {
        int j;
        // Searches from the last child down by identity; the empty loop body leaves j at the match
        // or at -1.
        for (j = size(); j-- > 0 && child != children.get(j);) ;
        // A child that is not found makes this throw instead of returning -1.
        if (j < 0) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        return j;
    }


    @Override
    public String label(int index) {
        return Messages.format("Group %1", Integer.toString(index));
    }
}
