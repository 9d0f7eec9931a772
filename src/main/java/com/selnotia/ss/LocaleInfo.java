/*
 * Wraps a book context and asks it, on every call, for the formula options under one fixed option
 * code. Nothing is cached.
 */
package com.selnotia.ss;

import com.selnotia.util.FormulaOptions;

/**
 * The locale a book's formulas are read and written in, as its book context gives it: the id of
 * the locale and the formula conventions that stand for it.
 */
public class LocaleInfo {

    private final com.selnotia.util.Workbook context;

    public LocaleInfo(com.selnotia.util.Workbook context)
    {
        this.context = context;
    }

    /** the formula options of the book's locale, by which a formula's text is read and written */
    public FormulaOptions getFormulaOptions()
    {
        return context.getOptions(0x20000000);
    }
}
