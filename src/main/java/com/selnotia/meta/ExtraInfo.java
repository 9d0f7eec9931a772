package com.selnotia.meta;

/**
 * An extra part of a file that a model carries from the file it was read from, known by the
 * relationship that names it: its id, type and target.
 */
public interface ExtraInfo {
    String getId();

    String getType();

    String getTarget();
}
