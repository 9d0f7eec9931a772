/*
 * Caches one CachedObject behind the holder's lock. get builds it with create when it is absent,
 * clear empties the holder and then clears the dropped cache, and isEmpty reports whether a cache
 * exists.
 */
package com.selnotia.util;

/**
 * Holds a cache that is built on the first get; clear drops it, and a copy starts empty so the
 * copy's cache is built from the copy's own data.
 */
public abstract class LazyValue extends MutableConst {

    private CachedObject value;

    protected LazyValue()
    {
    }

    /**
     * builds the cache; called at most once until the next clear
     */
    protected abstract CachedObject create();

    public final synchronized CachedObject get()
    {
        if(value == null)
            value = create();
        return value;
    }

    public final synchronized boolean isCreated()
    {
        return value != null;
    }

    @Override
    public final synchronized void clear()
    {
        if(value != null)
        {
            CachedObject old = value;
            // The field is nulled before old.clear() runs, so the holder never refers to a cache
            // that has been cleared.
            value = null;
            old.clear();
        }
    }

    /**
     * a copied cache would describe the source; the copy is dropped and built again on demand
     */
    @Override
    public void copy(Const other, CopyContext copyinfo)
    {
        // Clearing here releases any cache this holder had built, so the first get after a copy
        // builds from the copy's data.
        clear();
    }

    @Override
    public boolean isEmpty()
    {
        return !isCreated();
    }
}
