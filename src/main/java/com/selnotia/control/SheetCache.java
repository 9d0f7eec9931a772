/*
 * Caches drawn results for a sheet view in a ShapeCache, under keys paired with the current
 * generation, so changing the generation hides earlier entries without deleting them. flush
 * removes all entries and asks the handle to repaint. Copies made through newInstance and copy
 * keep the owner and the handle but start with an empty ShapeCache, and only copy carries the
 * generation over. The container is a plain slot set from outside and is never copied.
 */
package com.selnotia.control;

import com.selnotia.drawing.CacheOwner;
import com.selnotia.drawing.ShapeCache;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Generational;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.view.ViewContainer;

/**
 * What a sheet view keeps drawn of the objects over its cells, kept per copy generation: drawn
 * images stay valid until the sheet's drawing changes, when the cache is flushed.
 */
public class SheetCache extends MutableConst implements Generational
{
    private ShapeCache shapes;
    private SheetHandle handle;
    private ViewContainer container;
    private int generation;

    public SheetCache(CacheOwner owner, SheetHandle handle)
    {
        shapes = new ShapeCache(owner);
        this.handle = handle;
    }

    /** A copy starts with nothing drawn, for the same book and sheet handle. */
    @Override
    public Mutable newInstance(CopyContext copyinfo)
    {
        return new SheetCache(shapes.getOwner(), handle);
    }

    @Override
    public void copy(Const other, CopyContext copyinfo)
    {
        SheetCache source = (SheetCache) other;
        shapes = new ShapeCache(source.shapes.getOwner());
        handle = source.handle;
        generation = source.generation;
    }

    public SheetHandle getHandle()
    {
        return handle;
    }

    public void setContainer(ViewContainer container)
    {
        this.container = container;
    }

    public ViewContainer getContainer()
    {
        return container;
    }

    /** What was drawn for <code>key</code> in the current generation, or null. */
    public Object get(Object key)
    {
        // The lookup key must not be null, because Key.equals and Key.hashCode call its methods.
        return shapes.get(new Key(key, generation));
    }

    public void put(Object key, Object drawn)
    {
        shapes.put(new Key(key, generation), drawn);
    }

    /** Drops everything drawn; the sheet view is painted again. */
    public void flush()
    {
        // Clears the entries of every generation, not only the current one.
        shapes.clear();
        if (handle != null)
            handle.repaint();
    }

    @Override
    public int getGeneration()
    {
        return generation;
    }

    @Override
    public void setGeneration(int generation)
    {
        this.generation = generation;
    }

    /**
     * Two keys match only when both the key and the generation agree, so (k, 1) and (k, 2) are
     * separate entries; a key with hash h at generation 2 hashes to h*31+2.
     */
    private static final class Key
    {
        private final Object key;
        private final int generation;

        Key(Object key, int generation)
        {
            this.key = key;
            this.generation = generation;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Key && ((Key) o).key.equals(key) && ((Key) o).generation == generation;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode() * 31 + generation;
        }
    }
}
