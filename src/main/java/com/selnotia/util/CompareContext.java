/*
 * Carries the collation choice for a comparison, passing it unchanged from construction to
 * getCollateInfo.
 */
package com.selnotia.util;

/**
 * What a comparison of two values goes by: how their texts collate.
 */
public class CompareContext {
    private final CollateInfo collateInfo;

    public CompareContext(CollateInfo collateInfo) {
        this.collateInfo = collateInfo;
    }

    public CollateInfo getCollateInfo() {
        return collateInfo;
    }
}
