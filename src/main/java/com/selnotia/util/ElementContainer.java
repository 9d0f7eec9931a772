/*
 * Gives a count of elements and read access to each element by its position.
 */
package com.selnotia.util;

/**
 * A container of elements addressed by position.
 */
public interface ElementContainer {
    int size();

    Object get(int index);
}
