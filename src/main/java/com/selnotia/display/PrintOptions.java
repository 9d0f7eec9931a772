/*
 * Mutable settings a view reads when printing its pages; a new instance starts with a default
 * PageFormat and mode 0.
 */
package com.selnotia.display;

import java.awt.print.PageFormat;

/**
 * How the pages of a view are printed: the page format, and whether in colour or black and white.
 */
public class PrintOptions {

    public PageFormat pageFormat = new PageFormat();
    /** the render mode of the print: 0 colour, 1 black and white */
    public int mode;
}
