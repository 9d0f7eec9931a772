package com.selnotia.util;

/**
 * A source that objects are read from, such as a reader of a file's records; the objects it makes
 * are handed it so that they can tell where they came from.
 */
public interface ContentSource {
}
