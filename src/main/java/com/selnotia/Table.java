/*
 * A table that can be read and given a numeric index.
 */
package com.selnotia;

/**
 * A table on a sheet: a named range with a header row, columns and a style; tables of a book are
 * numbered by a unique index.
 */
public interface Table {

    int getIndex();

    void setIndex(int value);
}
