// src/test/java/com/selnotia/AddinFuncTest.java
package com.selnotia;

import org.junit.jupiter.api.Test;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import static org.junit.jupiter.api.Assertions.*;

class AddinFuncTest {

    /** TIMESTWO(x): twice its number argument. */
    public static class TimesTwo extends AddinFunc {
        public TimesTwo() {
            super("TIMESTWO", 1, 1);
        }

        @Override
        protected void evaluate(AddinFuncContext ctx) {
            ctx.setNumberResult(ctx.getNumberArgument(0) * 2);
        }
    }

    /** FAILING(x): always throws. */
    public static class Failing extends AddinFunc {
        public Failing() {
            super("FAILING", 1, 1);
        }

        @Override
        protected void evaluate(AddinFuncContext ctx) {
            throw new IllegalStateException("broken add-in");
        }
    }

    private Workbook book;

    /** The first sheet of a new book. */
    private WorksheetImpl newSheet() {
        book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        return book.getSheetAt(0);
    }

    private void recalc() throws Exception {
        book.getCalcChain().recalcBook(book, true, false);
    }

    @Test
    void registeredAddinIsCalledFromAFormula() throws Exception {
        new TimesTwo();
        WorksheetImpl wb = newSheet();
        wb.setNumber(0, 0, 21);
        wb.setFormula(0, 1, "TIMESTWO(A1)");
        recalc();
        assertEquals(42.0, wb.getNumber(0, 1));
        assertEquals("TIMESTWO(A1)", wb.getFormula(0, 1));
    }

    @Test
    void addinThatThrowsGivesNA() throws Exception {
        new Failing();
        WorksheetImpl wb = newSheet();
        wb.setNumber(0, 0, 1);
        wb.setFormula(0, 1, "FAILING(A1)");
        recalc();
        assertEquals("#N/A", wb.getText(0, 1));
    }
}
