package com.selnotia.util;

/**
 * What formats values for a book in one locale, and so gives the options that formula text is
 * read and written with there.
 */
public interface ValueFormatter {

    /** The options of formula text in the locale of this formatter. */
    FormulaOptions getFormulaOptions();
}
