/*
 * Holds one sheet name owned by a FormulaEngine, together with a hit mark that callers set and
 * clear. Names compare through the engine's thread context when it has one, else ignoring case,
 * and they hash on the upper-cased name. Copies made through the copy framework carry only the
 * name; when copying into another book, the copy belongs to that book's calculation chain.
 */
package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArray;

/**
 * The name of one sheet of a book that formulas refer to, at its position in the book's
 * SheetRef. Its legacy new index carries the sheet's position after the book's sheets change.
 */
public class NameEntry extends IndexedObject {
    /** Lists of sheet names copy their entries: a copy of a list holds a copy of each name. */
    public static class NameListStrategy extends ObjectArray.DefaultArrayStrategy {
        @Override
        public void assignElements(Object[] other, Object[] target, int count, ObjectArray outgoing, int outgoingCount, CopyContext copyinfo) {
            // Each element passes through CopyHelper.copyOf with the same copy context.
            for (int i = 0; i < count; i++)
                target[i] = CopyHelper.copyOf(other[i], copyinfo);
        }
    }

    /**
     * Shared strategy instance for lists of NameEntry.
     */
    public static final ObjectArray.ArrayStrategy s_arrayStrategy = new NameListStrategy();

    /**
     * Engine the name belongs to; equals uses its threadContext to match names.
     */
    final FormulaEngine book;
    public String name;
    /**
     * Mark set and cleared by callers; copies start without it.
     */
    private boolean hit;

    public NameEntry(FormulaEngine book, String name) {
        this.book = book;
        // Null becomes the empty string, so equals and hashCode never see a null name.
        this.name = name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** Whether a new position (0 or more) was recorded in the legacy new index. */
    public boolean isLegacyNewIndexDefined() {
        return getLegacyNewIndex() >= 0;
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        // a copy made for another book belongs to that book's engine
        com.selnotia.ss.Workbook target = copyinfo instanceof com.selnotia.ss.CopyContext ? ((com.selnotia.ss.CopyContext) copyinfo).getTargetBook() : null;
        // Without a target book, the copy stays with this entry's engine.
        return new NameEntry(target != null ? target.getCalcChain() : book, name);
    }

    @Override
    protected void copyFrom(Const constRHS, CopyContext copyinfo) {
        // Only the name is taken over; the book and the hit mark stay as created.
        name = ((NameEntry) constRHS).name;
    }

    /**
     * Same sheet name as other, compared as the book compares names (case is ignored).
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NameEntry))
            return false;
        String otherName = ((NameEntry) other).name;
        // When the engine has a thread context, its matchesNames decides equality.
        if (book != null && book.threadContext != null)
            return book.threadContext.matchesNames(name, otherName);
        return name.equalsIgnoreCase(otherName);
    }

    /** 0 for the same sheet name as other's, compared as equals(Object) compares them, 1 otherwise. */
    @Override
    public int compare(Const other) {
        return equals((Object) other) ? 0 : 1;
    }

    @Override
    public int hashCode() {
        // Upper-casing agrees with the case-insensitive fallback in equals, so names that differ
        // only in case hash alike.
        return name.toUpperCase().hashCode();
    }

    public boolean isHit() {
        return hit;
    }

    public void setHit() {
        hit = true;
    }

    /** Sets the mark and returns the mark it had before. */
    public boolean setHit(boolean hit) {
        boolean was = this.hit;
        this.hit = hit;
        return was;
    }

    public void clearHit() {
        hit = false;
    }

    @Override
    public String toString() {
        return name;
    }
}
