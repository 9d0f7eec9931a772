/*
 * Adapts the ObjectArray storage to the item-list operations that keyed collections use, and
 * routes copy creation through the overridable createInstance. Lookups and removals go by
 * identity, not by equals. reorder, compact and truncate squeeze out null or unused entries.
 * copyItems and compare work within a CopyContext, where a cache list resolves shared items
 * instead of duplicating them.
 */
package com.selnotia.util;

/**
 * An ObjectArray of one element type whose copies are made by the createInstance hook, with the
 * list operations of keyed item lists: removal by index or identity, dropping of emptied slots,
 * and cache lists that hold items owned by another list.
 */
public class TypedArrayList extends ObjectArray {

    public TypedArrayList(Class elementClass) {
        super(elementClass);
    }

    @Override
    public Mutable newInstance(CopyContext copyInfo) {
        return createInstance(copyInfo);
    }

    /** Makes the empty list that a copy of this list starts from. */
    protected Mutable createInstance(CopyContext copyInfo) {
        // Subclasses override this so that a copy keeps their type; the base makes a plain list
        // with the same element class.
        return new TypedArrayList(getComponentClass());
    }

    /**
     * True when the items belong to another list and this one only refers to them; copies of
     * such a list refer to the copies of the items instead of copying them again.
     */
    public boolean isCacheList() {
        return false;
    }

    public final Object getAt(int index) {
        return get(index);
    }

    public final int indexOf(Object item) {
        return indexOfIdentity(item);
    }

    public final void removeAt(int index) {
        removeRange(index, 1);
    }

    public final void removeItems(int start, int count) {
        removeRange(start, count);
    }

    public final void remove(Object item) {
        // Finds the item by identity, so an equal but distinct object is not removed, and an
        // absent item leaves the list unchanged.
        int i = indexOfIdentity(item);
        if (i >= 0)
            removeRange(i, 1);
    }

    /** Empties the list. */
    public void reset() {
        clear();
    }

    /** Makes room for <code>capacity</code> items; the items stay as they are. */
    public final void setCapacity(int capacity) {
        if (capacity > size())
            resizeKeeping(capacity);
    }

    /** Drops the emptied (null) slots from <code>start</code> on, keeping the order of the rest. */
    public final void reorder(int start) {
        int n = size();
        // Moves each non-null item down to the next free position, then cuts the tail: [a, null,
        // b, null] from 0 ends with to at 2, the last two slots are removed, and [a, b] is left.
        int to = start;
        for (int i = start; i < n; i++) {
            Object o = getUnchecked(i);
            if (o != null)
                setUnchecked(to++, o);
        }
        if (to < n)
            removeRange(to, n - to);
    }

    /** Drops every emptied slot and gives back the room past the last item. */
    public final void compact() {
        reorder(0);
        if (getElements().length > size())
            ensureCapacity(size(), true);
    }

    /**
     * Drops the indexed items from <code>start</code> on that are marked unused, as
     * IndexedCollection.removeUnusedFrom does.
     */
    public final void truncate(int start) {
        // Walks from the end so that removing an entry does not shift the entries still to be
        // visited; entries that are not IndexedObject are kept.
        for (int i = size(); --i >= start;) {
            Object o = getUnchecked(i);
            if (o instanceof IndexedObject && ((IndexedObject) o).isUnusedIndexFlag())
                removeRange(i, 1);
        }
    }

    /**
     * 0 when both lists hold equal items in the same order, 1 otherwise; items are compared in
     * <code>info</code>, where an item equals its copy.
     */
    @Override
    public int compare(Const other, CopyContext info) {
        if (!(other instanceof ObjectArray))
            return 1;
        ObjectArray o = (ObjectArray) other;
        int n = size();
        if (o.size() != n)
            return 1;
        for (int i = 0; i < n; i++) {
            Object a = get(i), b = o.get(i);
            // The same object, or two nulls, counts as equal; a null against a non-null ends the
            // comparison with 1.
            if (a == b)
                continue;
            if (a == null || b == null)
                return 1;
            // Items that support comparing in a copy context are compared in info, so an item and
            // its copy match; all other items fall back to equals.
            if (a instanceof ConstBase && b instanceof Const) {
                if (((ConstBase) a).compare((Const) b, info) != 0)
                    return 1;
            } else if (!a.equals(b))
                return 1;
        }
        return 0;
    }

    /**
     * Takes the items of <code>other</code>. A cache list takes the copies that
     * <code>copyInfo</code> holds of them (or the items themselves when there are none); any
     * other list takes copies of its own.
     */
    public void copyItems(TypedArrayList other, CopyContext copyInfo) {
        clear();
        int n = other.size();
        for (int i = 0; i < n; i++) {
            Object o = other.get(i);
            // Items that are not Const are added as they are, and so is every item when copyInfo
            // is null.
            if (o instanceof Const && copyInfo != null)
                o = isCacheList() ? CopyHelper.resolve(o, copyInfo) : CopyHelper.copyOf(o, copyInfo);
            add(o);
        }
    }
}
