/*
 * A copy context for formulas that is built empty, from another copy context, or for a target and
 * a source book. When the two books differ, setBooks maps them and then marks the copy as a
 * whole-book copy.
 */
package com.selnotia.ss;

/**
 * Copy context of formulas and areas between two books, or within one book: copied formulas are
 * rebound to the target book's engine and their references to the source book remapped.
 */
public class FormulaContext extends CopyContext {

    public FormulaContext()
    {
        super();
    }

    /**
     * copies from book source into book target; a whole-book copy when they differ
     */
    public FormulaContext(Workbook target, Workbook source)
    {
        super();
        setBooks(target, source);
    }

    /**
     * a context over base's copied objects, with base's sheets and books when it has them
     */
    public FormulaContext(com.selnotia.util.CopyContext base)
    {
        super(base);
    }

    /**
     * sets the books; different books make the copy a whole-book copy, so references into the
     * source move to the target
     */
    public void setBooks(Workbook target, Workbook source)
    {
        // The books are mapped first; passing the same book for both leaves a copy within one
        // book.
        mapBooks(target, source);
        if(target != source)
            setFullCopy();
    }
}
