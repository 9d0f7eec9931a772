package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;

/**
 * A field of a pivot cache as formulas refer to it: by its name and its position in the cache.
 */
public interface PivotSource
{
   CharBuffer getName();

   int getIndex();
}
