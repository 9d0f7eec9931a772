package com.selnotia.control;

/**
 * The objects drawn over the cells of one sheet.
 */
public interface Drawing
{
    int getCount();
}
