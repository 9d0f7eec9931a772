/*
 * Immutable pair of group ids, the newer one in newId and the previous one in oldId, both set once
 * by the constructor.
 */
package com.selnotia.render;

/**
 * An entry of a drawing's regroup table (FRIT): the group id a shape had when it was last grouped,
 * and the one it had before, so that ungrouped shapes can be regrouped as they were.
 */
public class RegroupItem {

    public final short newId;
    public final short oldId;

    public RegroupItem(short newId, short oldId) {
        this.newId = newId;
        this.oldId = oldId;
    }
}
