package com.selnotia.util;

import java.lang.reflect.Array;

/**
 * Copies a field value through a copy context: shared values resolve to their one copy, other
 * values are cloned; references back to an owner follow the owner's copy when there is one.
 */
public final class CopyHelper {

    /**
     * The copy of <code>value</code> in the context. A shared value that already has a copy there
     * yields that copy; one without a copy is cloned, which registers the clone. An ObjectArray is
     * copied with its elements, a Const is cloned, an array is copied element by element, and any
     * other value is kept as it is.
     */
    public static Object copyOf(Object value, CopyContext copyinfo) {
        if (value == null)
            return null;
        if (value instanceof SharedLink) {
            SharedLink link = (SharedLink) value;
            if (copyinfo != null && link.hasSharedCopy(copyinfo))
                return link.getCopy(copyinfo);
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
            Object[] dst = (Object[]) Array.newInstance(src.getClass().getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = copyOf(src[i], copyinfo);
            return dst;
        }
        return value;
    }

    /**
     * The copy registered for <code>value</code> in the context, or <code>value</code> itself when
     * it has none there; for references back to an owner, which is copied on its own.
     */
    public static Object resolve(Object value, CopyContext copyinfo) {
        if (value == null || copyinfo == null)
            return value;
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
        if (!(value instanceof Generational))
            return 0;
        Generational g = (Generational) value;
        int previous = g.getGeneration();
        g.setGeneration(generation);
        return previous;
    }
}
