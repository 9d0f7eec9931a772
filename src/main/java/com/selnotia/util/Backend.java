package com.selnotia.util;

/**
 * The object whose settings a flag set tracks; a copy of the flag set refers to the copy of its
 * backend.
 */
public interface Backend {
}
