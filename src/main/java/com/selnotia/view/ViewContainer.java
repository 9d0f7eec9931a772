package com.selnotia.view;

/**
 * Something that holds views and is told when one of them must be painted again.
 */
public interface ViewContainer
{
    /** The view <code>child</code> changed and must be painted again. */
    void childChanged(ViewComponent child);
}
