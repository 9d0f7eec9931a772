package com.selnotia.ss.pivot;

/**
 * An entry of a pivot field's item list, known by its position in the cache field.
 */
public interface Token
{
   int getIndex();
}
