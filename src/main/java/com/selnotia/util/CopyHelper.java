/*
 * Turns one field value of an original into the value its copy holds. copyOf works by kind of
 * value. Shared objects reuse the copy already recorded in the context or clone themselves.
 * Constants and object arrays are cloned. Object[] arrays are rebuilt element by element. resolve
 * only looks up existing copies, for back-references. swapGeneration lets a caller run under
 * another generation and then restore the old one. The two copier getters give models a ready way
 * to take over primitive, object and int-array fields.
 */
package com.selnotia.util;

import java.lang.reflect.Array;

/**
 * Copies a field value through a copy context: shared values resolve to their one copy, other
 * values are cloned; references back to an owner follow the owner's copy when there is one.
 */
public final class CopyHelper {

    /** A copier of field values that also copies int arrays. */
    public interface Copier extends CopyContext.Copier {
        /**
         * int arrays are not Object[], and copyOf keeps them as they are, so this overload is the
         * way to give a copy its own array.
         */
        int[] copy(int[] src, int[] dst, CopyContext info);
    }

    private static final Copier VALUES = new Copier() {
        // Primitives are taken from the original; the copy's current value dst is ignored.
        public boolean copy(boolean src, boolean dst, CopyContext info) { return src; }
        public short copy(short src, short dst, CopyContext info) { return src; }
        public int copy(int src, int dst, CopyContext info) { return src; }
        public double copy(double src, double dst, CopyContext info) { return src; }
        // Object, list, reference and source fields go to the same copier that
        // CopyContext.getValueCopier returns.
        public Object copy(Object src, Object dst, CopyContext info) { return FieldCopier.VALUES.copy(src, dst, info); }
        public void copyList(Object src, Object dst, CopyContext info) { FieldCopier.VALUES.copyList(src, dst, info); }
        public void copyRef(Object src, Object dst, CopyContext info) { FieldCopier.VALUES.copyRef(src, dst, info); }
        public Object copySource(Object src, Object dst, CopyContext info) { return FieldCopier.VALUES.copySource(src, dst, info); }
        // Cloned so that the copy and the original never share one array; null stays null.
        public int[] copy(int[] src, int[] dst, CopyContext info) { return src == null ? null : src.clone(); }
    };

    /** The copier of a model's own values: objects are copied into their counterpart, arrays cloned. */
    public Copier getCopier() {
        return VALUES;
    }

    /** The copier of fields that refer to shared models: they follow the copy made of them. */
    public CopyContext.Copier getFieldCopier() {
        // The same object that CopyContext.getRefCopier returns.
        return FieldCopier.REFERENCES;
    }

    /**
     * The copy of <code>value</code> in the context. A shared value that already has a copy there
     * yields that copy; one without a copy is cloned, which registers the clone. An ObjectArray is
     * copied with its elements, a Const is cloned, an array is copied element by element, and any
     * other value is kept as it is.
     */
    public static Object copyOf(Object value, CopyContext copyinfo) {
        if (value == null)
            return null;
        // The order of checks matters: a value that is more than one of these kinds is handled by
        // the first match. With a null context no lookup is tried, and the value is cloned with
        // null.
        if (value instanceof SharedLink) {
            SharedLink link = (SharedLink) value;
            if (copyinfo != null && link.hasSharedCopy(copyinfo))
                return link.getCopy(copyinfo);
            // Because cloning registers the clone, a later reference to the same value in this
            // context finds it through hasSharedCopy.
            return link.clone(copyinfo);
        }
        if (value instanceof SharedIndexed) {
            SharedIndexed indexed = (SharedIndexed) value;
            if (copyinfo != null && indexed.isIndexedFor(copyinfo))
                return indexed.resolveCopy(copyinfo);
            return indexed.clone(copyinfo);
        }
        if (value instanceof SharedBase) {
            SharedBase shared = (SharedBase) value;
            if (copyinfo != null && shared.hasCopy(copyinfo))
                return shared.getCopy(copyinfo);
            return shared.clone(copyinfo);
        }
        if (value instanceof ObjectArray)
            return ((ObjectArray) value).copy(copyinfo);
        if (value instanceof Const)
            return ((Const) value).clone(copyinfo);
        if (value instanceof Object[]) {
            Object[] src = (Object[]) value;
            // Array.newInstance keeps the runtime component type, so a String[] is copied into a
            // String[] and not into an Object[].
            Object[] dst = (Object[]) Array.newInstance(src.getClass().getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = copyOf(src[i], copyinfo);
            return dst;
        }
        // Anything else, including strings and primitive arrays, is shared between the original
        // and the copy.
        return value;
    }

    /**
     * The copy registered for <code>value</code> in the context, or <code>value</code> itself when
     * it has none there; for references back to an owner, which is copied on its own.
     */
    public static Object resolve(Object value, CopyContext copyinfo) {
        // A null context means no copy is under way, so the value stands for itself.
        if (value == null || copyinfo == null)
            return value;
        // Unlike copyOf, this never calls clone, so following a back-reference does not copy its
        // owner.
        if (value instanceof SharedLink)
            return ((SharedLink) value).getCopy(copyinfo);
        if (value instanceof SharedIndexed)
            return ((SharedIndexed) value).resolveCopy(copyinfo);
        if (value instanceof SharedBase)
            return ((SharedBase) value).getCopy(copyinfo);
        return value;
    }

    /**
     * Makes <code>value</code> work under <code>generation</code> and returns the generation it
     * had, so the caller can put it back; a value that keeps no generation gives 0.
     */
    public static int swapGeneration(Object value, int generation) {
        // Values without a generation are left untouched; the 0 returned for them can be passed
        // straight back, where it is again ignored.
        if (!(value instanceof Generational))
            return 0;
        Generational g = (Generational) value;
        // Callers pair two calls: old = swapGeneration(v, g), then swapGeneration(v, old) when
        // done.
        int previous = g.getGeneration();
        g.setGeneration(generation);
        return previous;
    }
}
