/*
 * Keeps a shape list's ShapeItem entries and shrinks it through compact. A pinned item counts as
 * an empty entry for the base collection, and compact drops pinned or unreferenced items from the
 * end.
 */
package com.selnotia.render;

import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedCollection;
import com.selnotia.util.Mutable;

/**
 * 内部形状列表。 */
public class ShapeList extends IndexedCollection {

    public ShapeList() {
        super(ShapeItem.class);
    }


    @Override
    protected Mutable createCopy(CopyContext owner) {
        return new ShapeList();
    }


    //-- 公共方法-----------------------------------------------//

    public ShapeItem getItem(int num) {
        return (ShapeItem) get(num);
    }


    /** makes room for count items */
    public void ensureCapacity(int count) {
        // Passes false as the second argument of the base collection's ensureCapacity.
        ensureCapacity(count, false);
    }


    public boolean hasItems() {
        return size() > 0;
    }


    @Override
    public String toString() {
        return super.toString();
    }


    public void refreshItems() {
        for (int i = 0; i < size(); i++) {
            ShapeItem ref = getItem(i);
            ref.refresh();
        }
    }


    //-- 重写--------------------------------------------//

    @Override
    protected boolean isNullEntry(Mutable object) {
        // Pinned items are reported as empty, in addition to whatever the base class treats as
        // empty.
        return super.isNullEntry(object) || ((ShapeItem) object).isPinned();
    }


    /**
     * 删除尾部未引用的项，并清空其余未引用的项。
     */
    void compact() {

        // 删除尾部的未引用项
        int i = size();
        // Walks back from the end and stops at the first item that is referenced and not pinned;
        // with refs 2, 0, 0 only the first item remains.
        while (i-- > 0) {
            ShapeItem item = getItem(i);
            if ((item.refs == 0 || item.isPinned())) {
                removeRange(i, 1);
            }
            else {
                break;
            }
        }

        // 清空剩余的未引用项
        for (int item = 0; item < size(); item++) {
            ShapeItem ref = getItem(item);
            // Unreferenced items before that point are cleared but keep their place, so later
            // indices do not shift; referenced pinned items are left as they are.
            if (ref.refs == 0) {
                ref.clear();
            }
        }
    }
}
