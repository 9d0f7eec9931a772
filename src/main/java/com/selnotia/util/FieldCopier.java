/*
 * Applies the copy rules of a CopyContext through three shared instances that differ only by kind:
 * values, references and sources. Primitive values pass through unchanged. Objects are copied into
 * an existing destination object when it can take them, resolved through CopyHelper when they are
 * references, and otherwise cloned by CopyHelper.copyOf.
 */
package com.selnotia.util;

/**
 * The copiers a CopyContext hands out. Plain values are kept as they are. An object is copied
 * into the copy's own object of the same kind when there is one, and cloned otherwise; a
 * reference follows the copy registered for it; a source is cloned.
 */
final class FieldCopier implements CopyContext.Copier {

    static final FieldCopier VALUES = new FieldCopier(0);
    static final FieldCopier REFERENCES = new FieldCopier(1);
    static final FieldCopier SOURCES = new FieldCopier(2);

    /**
     * 0 for VALUES, 1 for REFERENCES and 2 for SOURCES; SOURCES takes none of the in-place
     * branches and always clones a non-null value.
     */
    private final int kind;

    private FieldCopier(int kind) {
        this.kind = kind;
    }

    public boolean copy(boolean src, boolean dst, CopyContext info) {
        return src;
    }

    public short copy(short src, short dst, CopyContext info) {
        return src;
    }

    public int copy(int src, int dst, CopyContext info) {
        return src;
    }

    public double copy(double src, double dst, CopyContext info) {
        return src;
    }

    public Object copy(Object src, Object dst, CopyContext info) {
        if (src == null)
            return null;
        if (kind == 1)
            return CopyHelper.resolve(src, info);
        // A distinct list already in the destination is filled in place rather than replaced.
        if (kind == 0 && dst instanceof ObjectArray && src instanceof ObjectArray && dst != src) {
            copyList(src, dst, info);
            return dst;
        }
        // Copying in place needs exactly the same class and never writes into a SharedConst
        // destination; all other cases are cloned instead.
        if (kind == 0 && dst instanceof Mutable && dst != src && dst.getClass() == src.getClass()
                && !(dst instanceof SharedConst)) {
            ((Mutable) dst).copy((Const) src, info);
            return dst;
        }
        return CopyHelper.copyOf(src, info);
    }

    /** Lists keep their own object: listener lists take the listeners, item lists the items. */
    public void copyList(Object src, Object dst, CopyContext info) {
        if (src == null || dst == null || src == dst)
            return;
        // Checked in this order, so an object that is both a ListenerList and an ObjectArray is
        // treated as a listener list; src must be a Const wherever it is cast.
        if (dst instanceof ListenerList)
            ((ListenerList) dst).copyListeners((Const) src, info);
        else if (dst instanceof TypedArrayList && src instanceof TypedArrayList)
            ((TypedArrayList) dst).copyItems((TypedArrayList) src, info);
        else if (dst instanceof ObjectArray)
            ((ObjectArray) dst).copyFrom((Const) src, info);
        else if (dst instanceof Mutable)
            ((Mutable) dst).copy((Const) src, info);
    }

    /** Makes the copy of the model <code>dst</code> the counterpart of <code>src</code> in the context. */
    public void copyRef(Object src, Object dst, CopyContext info) {
        // Only distinct pairs of SharedConst objects are registered, and a null context is
        // ignored, so that the context holds dst as the counterpart of src.
        if (info != null && src instanceof SharedConst && dst instanceof SharedConst && src != dst)
            info.register((SharedConst) src, (SharedConst) dst);
    }

    public Object copySource(Object src, Object dst, CopyContext info) {
        return src == null ? null : CopyHelper.copyOf(src, info);
    }
}
