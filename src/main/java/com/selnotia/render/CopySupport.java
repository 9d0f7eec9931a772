/*
 * Makes at most one copy of each object per copy context, keyed by the object's identity. The copy
 * maps are held in a weak map keyed by context, so a context's map can be dropped once nothing
 * else holds that context. Every access to the maps locks on the class, which is the same monitor
 * copiesOf() uses.
 */
package com.selnotia.render;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Copies the objects that the views of a sheet refer to once per copy context: a second request
 * for the same object in the same context gets the copy made first.
 */
final class CopySupport {

    /**
     * The inner IdentityHashMap keys by identity, so two equal but distinct sources get separate
     * copies.
     */
    private static final Map<CopyContext, Map<Object, Object>> copies = new WeakHashMap<CopyContext, Map<Object, Object>>();

    private CopySupport() {
    }

    /**
     * A static synchronized method locks CopySupport.class, the same lock as the blocks in copy()
     * and lookup().
     */
    private static synchronized Map<Object, Object> copiesOf(CopyContext cc) {
        Map<Object, Object> map = copies.get(cc);
        if (map == null) {
            map = new IdentityHashMap<Object, Object>();
            copies.put(cc, map);
        }
        return map;
    }

    /** the copy of source in cc, made now unless made before; null stays null */
    static Object copy(Object source, CopyContext cc) {
        // With no context, the source itself is returned and nothing is recorded.
        if (source == null || cc == null)
            return source;
        Map<Object, Object> map = copiesOf(cc);
        synchronized (CopySupport.class) {
            Object copy = map.get(source);
            if (copy == null) {
                // A source that is not a Const is recorded as its own copy. Later calls then
                // return the original, and clone is never tried for it.
                copy = source instanceof Const ? ((Const) source).clone(cc) : source;
                map.put(source, copy);
            }
            return copy;
        }
    }

    /** the copy of source made in cc, or source itself when none was made */
    static Object lookup(Object source, CopyContext cc) {
        // Unlike copy(), this never clones. Before copy() has run for a source, it returns the
        // source unchanged.
        if (source == null || cc == null)
            return source;
        Map<Object, Object> map = copiesOf(cc);
        synchronized (CopySupport.class) {
            Object copy = map.get(source);
            return copy != null ? copy : source;
        }
    }
}
