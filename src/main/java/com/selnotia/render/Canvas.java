package com.selnotia.render;

/**
 * What the drawing layers of a sheet are shown on: the host of the sheet's view, through which
 * they reach the sheet's settings, charts and validations.
 */
public interface Canvas {
}
