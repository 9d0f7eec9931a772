/*
 * Callbacks a shape cache uses to reach its book's context and render settings, and to release the
 * owner.
 */
package com.selnotia.drawing;

/**
 * What a shape cache belongs to: it answers for the book's context and rendering settings and is
 * released with the book.
 */
public interface CacheOwner {

    com.selnotia.util.Workbook getContext();

    com.selnotia.graphics.RenderSettings getCacheTable();

    void dispose();
}
