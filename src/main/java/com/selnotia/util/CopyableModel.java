/*
 * Adds the copy hooks for indexed models. createInstance gets the new, empty instance from the
 * subclass's copy, and copyFrom walks the class chain down to IndexedObject.
 */
package com.selnotia.util;

/**
 * A model kept in a numbered list of its book that copies itself field by field: a copy runs
 * copyFrom down the class chain, each class copying its own fields through the copiers of the
 * context and then calling super.copyFrom.
 */
public abstract class CopyableModel extends IndexedObject {

    protected CopyableModel() {
    }

    protected CopyableModel(CopyableModel orig, CopyContext info) {
        super(orig, info);
    }

    /** A new, empty model of the same kind for a copy made in <code>info</code>. */
    public abstract Mutable copy(CopyContext info);

    @Override
    protected Mutable createInstance(CopyContext info) {
        return copy(info);
    }

    @Override
    protected void copyFrom(Const that, CopyContext info) {
        // A null context is replaced only to supply the copiers; the shared-object map passed on
        // stays null.
        copyFrom(that, info, info != null ? info : new CopyContext());
    }

    /**
     * Copies the fields of <code>c</code>: <code>info</code> maps the shared objects and
     * <code>ctx</code> gives the copiers. The chain ends here, with the state every indexed
     * object copies.
     */
    protected void copyFrom(Const c, CopyContext info, CopyContext ctx) {
        // ctx is not used at this level; only info reaches IndexedObject.
        super.copyFrom(c, info);
    }
}
