/*
 * Pools picture data so that equal data is held as a single instance, using the equals and
 * hashCode of the data objects. findOrAdd is synchronized, so concurrent callers share one map.
 */
package com.selnotia.drawing;

import java.util.HashMap;

/**
 * The picture data of a book's drawings, each stored once: adding data equal to stored data gives
 * back the stored data.
 */
public class DrawingState {

    private final HashMap<Object, Object> pictures = new HashMap<Object, Object>();

    public DrawingState()
    {
    }

    /**
     * the stored data equal to data, after storing data when there is none
     */
    public synchronized Object findOrAdd(Object data)
    {
        // The map is keyed and valued by the same object, so get returns the first stored instance
        // equal to data. For PictureData that means equal bytes. A null data is stored under the
        // null key and comes back as null.
        Object stored = pictures.get(data);
        if(stored == null)
        {
            pictures.put(data, data);
            stored = data;
        }
        return stored;
    }
}
