/*
 * Interns formulas by their tokens, using the hash buckets and size inherited from FormulaCache.
 * Normal use only adds. A rebuild is bracketed by beginRebuild and endRebuild, and between them
 * every intern marks the formula it returns as used. endRebuild then drops whatever was never
 * marked. The two calls must come in that order, or entries stay flagged.
 */
package com.selnotia.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The engine's pool of formulas: every formula built is interned here, so cells with equal
 * formulas share one object. A rebuild keeps only the formulas interned again while it runs.
 */
public class BuilderPool extends FormulaCache {
    /**
     * Set only between beginRebuild and endRebuild, so intern marks use only during a rebuild.
     */
    private boolean rebuilding;

    /**
     * The pooled formula with the same tokens as formula; formula itself when there is none
     * yet, which is then added. During a rebuild the returned formula is marked as in use.
     */
    public CellReference intern(CellReference formula) {
        CellReference member = find(formula);
        if (member == null) {
            add(formula);
            member = formula;
        }
        // Also marks a formula that is already pooled, so every formula still referenced survives
        // endRebuild.
        if (rebuilding)
            member.setUsed();
        return member;
    }

    public int size() {
        return size;
    }

    /** Marks every pooled formula unused until it is interned again. */
    public void beginRebuild() {
        rebuilding = true;
        for (ArrayList<CellReference> bucket : buckets.values())
            for (CellReference formula : bucket)
                formula.setUnusedIndexFlag();
    }

    /** Drops the formulas that were not interned since beginRebuild. */
    public void endRebuild() {
        rebuilding = false;
        // Uses an explicit iterator so emptied buckets can be removed while walking the map.
        for (Iterator<Map.Entry<Integer, ArrayList<CellReference>>> it = buckets.entrySet().iterator(); it.hasNext();) {
            ArrayList<CellReference> bucket = it.next().getValue();
            // Walks backwards, so removing index i never shifts an entry that is still to be
            // checked.
            for (int i = bucket.size(); --i >= 0;)
                if (bucket.get(i).isUnusedIndexFlag()) {
                    bucket.remove(i);
                    size--;
                }
            if (bucket.isEmpty())
                it.remove();
        }
    }
}
