/*
 * A single refresh method that implementers run to rebuild themselves.
 */
package com.selnotia.util;

/**
 * Something that brings itself up to date with the data it is built from.
 */
public interface Updatable
{
   void refresh();
}
