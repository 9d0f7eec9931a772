/*
 * Subclasses ObjectCache with a null argument to the base constructor and adds nothing of its own.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.ObjectCache;

/**
 * The cell styles a sheet host's painter derived, one kept for each value.
 */
public class StyleCache extends ObjectCache {
    public StyleCache() {
        super(null);
    }
}
