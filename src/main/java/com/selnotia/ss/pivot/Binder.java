package com.selnotia.ss.pivot;

/**
 * The binding of a pivot node (a field, item or label) to the view that shows it.
 */
public interface Binder
{
}
