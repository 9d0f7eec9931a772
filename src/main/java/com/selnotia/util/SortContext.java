package com.selnotia.util;

/**
 * The context of one sort of a list: how texts collate and whether the order is reversed.
 */
public class SortContext extends CompareContext {
    private boolean descending;

    public SortContext() {
        super(new CollateInfo(false));
    }

    public boolean isDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }
}
