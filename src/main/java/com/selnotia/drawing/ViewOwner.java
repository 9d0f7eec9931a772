/*
 * Gives views the workbook and the rendering settings they draw with.
 */
package com.selnotia.drawing;

/**
 * What views of drawings belong to: the book context they draw in and its rendering settings.
 */
public interface ViewOwner {

    com.selnotia.util.Workbook getContext();

    com.selnotia.graphics.RenderSettings getCacheTable();
}
