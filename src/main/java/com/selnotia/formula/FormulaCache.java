/*
 * Groups formulas into lists keyed by their hashCode, so a lookup walks only the formulas with a
 * matching hash and then compares them by identity or sameAs. add calls find first, so when a
 * second formula has equal tokens it is refused and the first one stays. remove matches by
 * identity only, so an equal but different formula object is not removed. size counts the formulas
 * across all lists.
 */
package com.selnotia.formula;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set of formulas in which formulas of equal tokens count as one: they are found by their
 * hash and compared token by token. A formula whose tokens change must leave the set first.
 */
public class FormulaCache {
    /**
     * Formulas whose hashes match but whose tokens differ share one list; remove drops a list once
     * it is empty.
     */
    final HashMap<Integer, ArrayList<CellReference>> buckets = new HashMap<Integer, ArrayList<CellReference>>();
    int size;

    /** The formula of the set with the same tokens as formula, or null. */
    CellReference find(CellReference formula) {
        ArrayList<CellReference> bucket = buckets.get(formula.hashCode());
        if (bucket != null)
            for (CellReference member : bucket)
                if (member == formula || member.sameAs(formula))
                    return member;
        return null;
    }

    /** Adds the formula unless one with the same tokens is in the set; true when it was added. */
    public boolean add(CellReference formula) {
        // An equal formula already in the set is kept, and the new one is not added.
        if (find(formula) != null)
            return false;
        ArrayList<CellReference> bucket = buckets.get(formula.hashCode());
        if (bucket == null)
            buckets.put(formula.hashCode(), bucket = new ArrayList<CellReference>(2));
        bucket.add(formula);
        size++;
        return true;
    }

    /** Removes this very formula; true when it was in the set. */
    public boolean remove(CellReference formula) {
        ArrayList<CellReference> bucket = buckets.get(formula.hashCode());
        if (bucket != null)
            for (int i = bucket.size(); --i >= 0;)
                if (bucket.get(i) == formula) {
                    bucket.remove(i);
                    // Dropping the emptied list keeps the map free of empty lists; find treats a
                    // missing hash as not found.
                    if (bucket.isEmpty())
                        buckets.remove(formula.hashCode());
                    size--;
                    return true;
                }
        return false;
    }

    public int count() {
        return size;
    }

    public void reset() {
        buckets.clear();
        size = 0;
    }
}
