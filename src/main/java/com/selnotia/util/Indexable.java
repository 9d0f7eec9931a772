/*
 * Exposes the position an object holds in its numbered list.
 */
package com.selnotia.util;

/**
 * Something that holds a place in a numbered list and knows its number.
 */
public interface Indexable {
    int getIndex();
}
