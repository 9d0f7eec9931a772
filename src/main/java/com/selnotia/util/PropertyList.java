/*
 * Collects property objects through addProperty. Nulls are dropped unless kept; when the list is
 * unique, the shared PropertyContext skips objects already seen; when it is sorted, Const values
 * are inserted in compare order. init sets these rules and the context, so it comes before adding.
 */
package com.selnotia.util;

/**
 * A list of the properties of one kind (for example the fonts) that a model uses, each once when
 * the list is unique, kept in order of their compare when the list is sorted.
 */
public class PropertyList extends ObjectArray {
    private boolean unique;
    private boolean keepNulls;
    private boolean sorted;
    private PropertyContext context;

    public PropertyList(Class elementClass) {
        super(elementClass);
    }

    public void init(boolean unique, boolean keepNulls, PropertyContext context) {
        this.unique = unique;
        this.keepNulls = keepNulls;
        this.context = context;
        ensureCapacity(0, false);
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    public boolean isSorted() {
        return sorted;
    }

    /** Adds a property in use; returns false when it is skipped as null or already there. */
    public boolean addProperty(Object value) {
        if (value == null && !keepNulls)
            return false;
        // Uniqueness is by identity and needs a context: with a null context nothing is skipped.
        // The context may be shared, so an object seen by another list in the same pass is skipped
        // here too.
        if (unique && value != null && context != null && !context.visit(value))
            return false;
        // Non-Const values and nulls go at the end even in a sorted list.
        if (!sorted || !(value instanceof Const)) {
            add(value);
            return true;
        }
        int at = size();
        // Walks back past entries that compare greater. Equal entries stay before the new one, so
        // equal values keep the order they came in; for [1, 3] and 2 the walk stops at index 1.
        while (at > 0) {
            Object before = get(at - 1);
            if (before instanceof Const && ((Const) before).compare((Const) value) <= 0)
                break;
            at--;
        }
        // Grows the list by one, shifts the tail right one place and puts the value in its slot,
        // so [1, 3, 2] becomes [1, 2, 3].
        add(value);
        for (int i = size() - 1; i > at; i--)
            set(i, get(i - 1));
        set(at, value);
        return true;
    }
}
