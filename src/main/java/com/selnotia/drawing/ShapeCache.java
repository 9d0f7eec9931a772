/*
 * A per-book map from a source object to its rendered shape, with every access synchronized on the
 * cache. DEFAULT has a null owner and is one shared instance.
 */
package com.selnotia.drawing;

import com.selnotia.util.CachedObject;

import java.util.HashMap;

/**
 * Rendered shapes of a book kept for reuse, by the object they were made from; DEFAULT is the
 * shared cache of no book.
 */
public class ShapeCache implements CachedObject {

    public static final ShapeCache DEFAULT = new ShapeCache(null);

    private final CacheOwner owner;
    /**
     * Entries stay until clear is called.
     */
    private final HashMap<Object, Object> entries = new HashMap<Object, Object>();

    public ShapeCache(CacheOwner owner)
    {
        this.owner = owner;
    }

    public CacheOwner getOwner()
    {
        return owner;
    }

    public synchronized Object get(Object key)
    {
        return entries.get(key);
    }

    public synchronized void put(Object key, Object value)
    {
        entries.put(key, value);
    }

    public synchronized void clear()
    {
        entries.clear();
    }
}
