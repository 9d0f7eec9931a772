/*
 * Keeps the locking context and a count of committed changes for a store of drawings, and routes
 * MutableConst copying through createInstance and copyContent. commit refreshes what the drawings
 * refer to and then increments the count, while refresh only does the refreshing.
 */
package com.selnotia.display;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * The base of a store of drawings that views show: the session context whose lock guards it, its
 * copies (made by createInstance and filled by copyContent) and the count of changes committed.
 */
public abstract class BaseWorkbook extends MutableConst {

    private LockingContext context;
    private int generation;

    protected BaseWorkbook() {
    }

    /**
     * This constructor takes over the context but not the change count, which copyContent does
     * copy.
     */
    protected BaseWorkbook(BaseWorkbook that, CopyContext cc) {
        super(that, cc);
        context = that.context;
    }

    public void setLockingContext(LockingContext context) {
        this.context = context;
    }

    public LockingContext getLockingContext() {
        return context;
    }

    /** the context the pictures of the store are read and kept in */
    public LockingContext getBlipContext() {
        // Pictures use the same context as locking.
        return context;
    }

    /** the empty copy that copyContent fills */
    protected abstract Mutable createInstance(CopyContext cc);

    /** takes over the content of src with the copiers of ch */
    protected void copyContent(Const src, CopyContext cc, CopyHelper ch) {
        BaseWorkbook that = (BaseWorkbook) src;
        context = that.context;
        generation = that.generation;
    }

    @Override
    public Mutable newInstance(CopyContext cc) {
        return createInstance(cc);
    }

    @Override
    public void copy(Const that, CopyContext cc) {
        // Each copy gets a fresh CopyHelper for copyContent.
        copyContent(that, cc, new CopyHelper());
    }

    /** a copy of the store in the copy context */
    public Const copy(CopyContext cc) {
        return clone(cc);
    }

    public void copyFrom(BaseWorkbook that, CopyContext cc) {
        // Copies into this store through copy(Const, CopyContext).
        copy(that, cc);
    }

    /** brings what the drawings of the store refer to up to date */
    public abstract void refreshAll();

    public void refresh() {
        refreshAll();
    }

    /** ends a change of the drawings: what they refer to is brought up to date and the change counted */
    public void commit() {
        refreshAll();
        // The count rises only after refreshAll returns, so an exception there leaves it
        // unchanged.
        generation++;
    }

    /** the number of changes committed */
    public int getGeneration() {
        return generation;
    }
}
