package com.selnotia.util;

/**
 * The style a cell value is shown with, as the value's format names it.
 */
public interface FormatStyle
{
}
