/*
 * Plain mutable holder of a view's drawing resolution, 96 dots per inch both ways by default, and
 * its opacity flag.
 */
package com.selnotia.view;

/**
 * Display settings of a view: the screen resolution it is drawn at and whether it paints its
 * background.
 */
public class ViewSettings
{
    public int horizontalDpi = 96;
    public int verticalDpi = 96;
    public boolean opaque = true;
}
