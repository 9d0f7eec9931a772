package com.selnotia.util;

/**
 * What asks a book to make sure one of its sheets exists; the book adds sheets up to the index
 * asked for.
 */
public interface SheetRequest {
}
