package com.selnotia.control;

import com.selnotia.util.InvalidArgumentException;

/**
 * The sheet side of the objects drawn on a sheet: it decides whether an object may be changed.
 */
public interface SheetModel
{
    /** Throws when <code>object</code> may not be changed in the way <code>mode</code> names. */
    void checkEdit(DrawObject object, short mode) throws InvalidArgumentException;
}
