/*
 * Exposes a read-write copy generation, so that a copier can switch it to the copy's generation
 * and restore it afterwards.
 */
package com.selnotia.util;

/**
 * Something that keeps the copy generation it currently works under, so that while it is copied
 * it can run under the copy's generation and then go back to its own.
 */
public interface Generational
{
    int getGeneration();

    void setGeneration(int generation);
}
