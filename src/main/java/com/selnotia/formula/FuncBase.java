/*
 * Keeps per-object state for shared formula objects: a legacy index that also serves as a usage
 * flag, a hit mark for walks over formulas, and a copy index and key into a CopyContext. The usual
 * order is to mark objects UNUSED (setUnusedIndexFlag or prepareForCopy), then call setUsed on
 * what is reached, which turns only UNUSED into USED, then give real indices with
 * setLegacyNewIndex. Copies are linked through the key that the context's register returns, and
 * resolveCopy looks that key up.
 */
package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedCollection;
import com.selnotia.util.SharedBase;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedIndexed;

/**
 * Common base of the shared objects of the formula engine (function definitions, formulas,
 * sheet ranges): it keeps whether the object is in use, the index it gets when the book is
 * written in the legacy format, and its copy within a copy context. Unlike other indexed
 * objects, its subclasses make their own copies (newInstance and copy are theirs to define).
 */
public class FuncBase extends SharedBase implements SharedIndexed {
    /**
     * The flags are negative so that any real index is 0 or more; isLegacyNewIndexDefined depends
     * on this.
     */
    private static final int UNUSED = -1;
    private static final int USED = -2;
    private static final int NONE = -3;

    /** An index of 0 or more, or UNUSED, USED or NONE. */
    private int legacyIndex = NONE;
    /** Position in an indexed collection being copied, -1 when there is none. */
    private int copyIndex = -1;
    /** Key of this object's copy in the copy context that registered it, 0 when none did. */
    private long copyKey;

    public final boolean isUnusedIndexFlag() {
        return legacyIndex == UNUSED;
    }

    public final boolean isUsedIndexFlag() {
        return legacyIndex == USED;
    }

    public void setUnusedIndexFlag() {
        legacyIndex = UNUSED;
    }

    /** Marks an object that was flagged unused as used. */
    public void setUsed() {
        // On NONE or on an index already given, nothing changes, so only objects flagged unused
        // become used.
        if (legacyIndex == UNUSED)
            legacyIndex = USED;
    }

    /** The legacy index, or -1 unused, -2 used, -3 for an object without either. */
    public int getLegacyNewIndex() {
        return legacyIndex;
    }

    public void setLegacyNewIndex(int index) {
        legacyIndex = index;
    }

    public boolean isLegacyNewIndexDefined() {
        return legacyIndex >= 0;
    }

    /** Set on objects reached by a walk over the formulas, e.g. those a writer must keep. */
    public boolean m_bHit;

    public boolean isHit() {
        return m_bHit;
    }

    public void setHit() {
        m_bHit = true;
    }

    /** Sets the mark to hit and returns the mark it had before. */
    public boolean setHit(boolean hit) {
        // For example, setHit(false) on a hit object clears the mark and returns true.
        boolean was = m_bHit;
        m_bHit = hit;
        return was;
    }

    public void clearHit() {
        m_bHit = false;
    }

    public void setCopyIndex(int index, CopyContext copyinfo) {
        copyIndex = index;
    }

    public void setCopyIndex(int index, Const copy, CopyContext copyinfo) {
        copyIndex = index;
        // Only a SharedConst copy is linked to the context; any other copy only records the index.
        if (copy instanceof SharedConst)
            linkCopy((SharedConst) copy, copyinfo);
    }

    public boolean isCopyIndex() {
        return copyIndex >= 0;
    }

    public int getCopyIndex() {
        return copyIndex;
    }

    /** Before a collection is copied its entries count as unused until something uses them. */
    public void prepareForCopy(IndexedCollection collection, CopyContext copyinfo) {
        legacyIndex = UNUSED;
        copyIndex = -1;
    }

    /** This object's copy in the copy context, or this object when it was not copied there. */
    public SharedConst resolveCopy(CopyContext copyinfo) {
        // A key of 0 means no context registered this object; a key that this context does not
        // hold also gives back this object.
        if (copyinfo == null || copyKey == 0 || !copyinfo.contains(copyKey))
            return this;
        return copyinfo.lookup(copyKey, this);
    }

    public void linkCopy(SharedConst copy, CopyContext copyinfo) {
        // Registers once per context: a key that the context still holds is kept, and an object is
        // never linked to itself. A new context replaces the key, so only the context that
        // registered last can resolve it.
        if (copyinfo != null && copy != this && (copyKey == 0 || !copyinfo.contains(copyKey)))
            copyKey = copyinfo.register(this, copy);
    }

    public boolean isIndexedFor(CopyContext copyinfo) {
        // Uses the same test as resolveCopy: true exactly when resolveCopy would look the key up
        // in this context.
        return copyinfo != null && copyKey != 0 && copyinfo.contains(copyKey);
    }
}
