/*
 * Holds one choice, fixed at construction, of whether comparisons order values by content or by
 * table index.
 */
package com.selnotia.util;

/**
 * Tells a comparison whether values are ordered by their content or by their index in the table
 * that holds them.
 */
public final class CollateInfo {
    private final boolean byContent;

    public CollateInfo(boolean byContent) {
        this.byContent = byContent;
    }

    public boolean compareByContent() {
        return byContent;
    }
}
