/*
 * sort reads the elements through view into an array, sorts it under the subclass's compare and
 * writes them back with set. compact moves the non-null elements down and shrinks the size with
 * setSize. The setArray override passes each new backing array to setItems, which keeps view in
 * step with storage.
 */
package com.selnotia.util;

/**
 * A list of values that sorts itself by the order its subclass gives in
 * <code>compare(Const, Const, CompareContext)</code>. The sort is stable, and the typed view a
 * subclass keeps of the elements (setItems) follows every change of the backing array.
 */
public abstract class SortableList extends ObjectArray {

    /**
     * Reused by every sort of texts as texts; a sort by content makes a new context for that call.
     */
    private final SortContext sortContext = new SortContext(false);
    /** the backing array, as setItems last gave it */
    private Object[] view;

    protected SortableList(Class elementClass) {
        super(elementClass);
    }

    /** the order of two elements: below zero when <code>a</code> comes first */
    protected abstract int compare(Const a, Const b, CompareContext cc);

    /** keeps a typed view of the backing array; called whenever the array changes */
    protected void setItems(Object[] items) {
        // sort reads elements through view, so an override must call this one or sort sees an
        // older array.
        view = items;
    }

    @Override
    protected void setArray(Object[] elements) {
        super.setArray(elements);
        setItems(elements);
    }

    /** empties the list */
    public void reset() {
        setSize(0, true);
    }

    /**
     * sorts the elements in the order compare gives, its texts compared by content (by the
     * values they stand for) when <code>byContent</code>
     */
    public void sort(boolean byContent) {
        SortContext cc = byContent == sortContext.getCollateInfo().compareByContent() ? sortContext : new SortContext(byContent);
        int n = size();
        Const[] sorted = new Const[n];
        for (int i = 0; i < n; i++)
            sorted[i] = (Const) view[i];
        // Arrays.sort on objects is a stable merge sort, so elements compare reports equal keep
        // their order.
        java.util.Arrays.sort(sorted, (a, b) -> compare(a, b, cc));
        for (int i = 0; i < n; i++)
            set(i, sorted[i]);
    }

    /** drops the empty places from <code>from</code> on, keeping the order of the rest */
    public void compact(int from) {
        // Elements before from are not touched. From 1, [a, null, b, null, c] writes b to 1 and c
        // to 2 and sets the size to 3.
        int next = from;
        for (int i = from; i < size(); i++) {
            Object o = get(i);
            if (o != null)
                set(next++, o);
        }
        setSize(next, true);
    }
}
