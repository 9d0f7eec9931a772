// src/test/java/com/selnotia/AddinFuncTest.java
package com.selnotia;

import org.junit.jupiter.api.Test;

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

    @Test
    void registeredAddinIsCalledFromAFormula() throws Exception {
        new TimesTwo();
        WorkBook wb = new WorkBook();
        wb.setNumber(0, 0, 21);
        wb.setFormula(0, 1, "TIMESTWO(A1)");
        wb.recalc();
        assertEquals(42.0, wb.getNumber(0, 1));
        assertEquals("TIMESTWO(A1)", wb.getFormula(0, 1));
    }

    @Test
    void addinThatThrowsGivesNA() throws Exception {
        new Failing();
        WorkBook wb = new WorkBook();
        wb.setNumber(0, 0, 1);
        wb.setFormula(0, 1, "FAILING(A1)");
        wb.recalc();
        assertEquals("#N/A", wb.getText(0, 1));
    }
}
