// src/test/java/com/selnotia/formulatoken/FormulaTokenTest.java
package com.selnotia.formulatoken;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Builds formula tokens by hand and checks how each one formats as text, evaluates on the sheets
 * set up in setUp, and writes bytes through BiffWriter.
 */
class FormulaTokenTest {

    private Workbook book;
    private WorksheetImpl sheet1;

    /**
     * Writes each byte as two uppercase hex digits separated by spaces, for example {1, -1}
     * becomes "01 FF".
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X ", x));
        return s.toString().trim();
    }

    @BeforeEach
    void setUp() throws Exception {
        book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        book.insertSheets(1, 1);
        sheet1 = book.getSheetAt(0);
        book.getSheetAt(1).setName("My Sheet");
        sheet1.setNumber(0, 0, 2);
        sheet1.setNumber(1, 0, 3);
        sheet1.setNumber(2, 0, 5);
        sheet1.setNumber(0, 1, 10);
        book.getSheetAt(1).setNumber(0, 0, 7);
    }

    @Test
    void formulaIsWrittenReadAsTextAndEvaluated() throws Exception {
        CellRefPtg a1 = new CellRefPtg(0, 0, false, false, (short) 0x24, 0);
        CellRefPtg a3 = new CellRefPtg(2, 0, false, false, (short) 0x24, 0);
        FormulaToken range = new FormulaToken((short) 17, 0);
        SumPtg sum = new SumPtg(1, 0);
        // The tokens are chained through next in postfix order: the two operands, then the
        // operator between them, then SUM.
        a1.next = a3;
        a3.next = range;
        range.next = sum;
        assertEquals("SUM($A$1:$A$3)", new EvalStack(book, 0, 0, false).format(a1));
        // A1:A3 on Sheet1 holds 2 + 3 + 5 = 10.
        assertEquals(10.0, new EvalContext(sheet1, 9, 9).evaluate(a1).value);
        BiffWriter bw = new BiffWriter(book, true, 0);
        // Each token writes its own bytes, so the whole list is written by walking next.
        for (FormulaToken t = a1; t != null; t = t.next)
            t.writeTo(bw);
        assertEquals("2C 00 00 00 00 2C 02 00 00 00 11 42 01 04 00", hex(bw.toByteArray()));
    }

    @Test
    void cellReferenceLayouts() {
        CellRefPtg d3 = new CellRefPtg(2, 3, false, false, (short) 0x24, 0);
        // The same reference written with the other BiffWriter flag gives a different byte layout.
        BiffWriter xlsb = new BiffWriter(book, false, 0);
        d3.writeTo(xlsb);
        assertEquals("2C 02 00 00 00 03 00", hex(xlsb.toByteArray()));
        // one row up from the base cell, column B absolute: a signed offset in tRefN
        CellRefPtg up = new CellRefPtg(0xfffff, 1, true, false, (short) 0x44, 0);
        BiffWriter n = new BiffWriter(book, true, 0);
        up.writeTo(n);
        assertEquals("4C FF FF 01 80", hex(n.toByteArray()));
        // absolute form: the offset is added to the base row
        BiffWriter abs = new BiffWriter(book, true, BiffWriter.OPTION_ABSOLUTE_REFS);
        // The absolute form depends on baseRow, so it is set before writeTo.
        abs.baseRow = 5;
        up.writeTo(abs);
        assertEquals("44 04 00 01 80", hex(abs.toByteArray()));
    }

    @Test
    void referenceTheLegacyLayoutCannotHoldBecomesAnErrorToken() {
        CellRefPtg far = new CellRefPtg(70000, 0, false, false, (short) 0x24, 0);
        BiffWriter bw = new BiffWriter(book, true, BiffWriter.OPTION_ABSOLUTE_REFS);
        far.writeTo(bw);
        // writeTo does not fail on this row; the writer emits the bytes shown instead.
        assertEquals("2A 00 00 00 00", hex(bw.toByteArray()));
    }

    @Test
    void relativeReferencesAreTextInA1AndR1C1() {
        CellRefPtg rel = new CellRefPtg(1, 0x3fff, true, true, (short) 0x44, 0);
        // From base cell E5, the token reads as D6 in A1 style and as R[1]C[-1] in R1C1 style, so
        // it holds offsets rather than fixed positions.
        assertEquals("D6", new EvalStack(book, 4, 4, false).format(rel));
        assertEquals("R[1]C[-1]", new EvalStack(book, 4, 4, true).format(rel));
    }

    @Test
    void sheetReferenceIsQuotedAndEvaluatedOnItsSheet() throws Exception {
        AreaPool pool = AreaPool.forBook(book);
        AreaRefPtg ref = new AreaRefPtg(pool.getArea(pool.getRef(book), 1, 1), 0, 0, false, false, (short) 0x5a, 0);
        // The name is quoted because it contains a space.
        assertEquals("'My Sheet'!$A$1", new EvalStack(book, 0, 0, false).format(ref));
        // The reference is evaluated from Sheet1 but reads 7 from A1 of the named sheet.
        assertEquals(7.0, new EvalContext(sheet1, 0, 0).evaluate(ref).value);
    }

    @Test
    void unionOfBlocksIsSummed() throws Exception {
        FormulaToken a1 = new CellRefPtg(0, 0, false, false, (short) 0x24, 0);
        FormulaToken a2 = new CellRefPtg(1, 0, false, false, (short) 0x24, 0);
        FormulaToken range = new FormulaToken((short) 17, 0);
        FormulaToken b1 = new CellRefPtg(0, 1, false, false, (short) 0x24, 0);
        FormulaToken union = new FormulaToken((short) 16, 0);
        a1.next = a2;
        a2.next = range;
        range.next = b1;
        b1.next = union;
        // The range A1:A2 is built first, then B1 is joined to it, so SUM covers 2 + 3 + 10 = 15.
        union.next = new SumPtg(1, 0);
        assertEquals(15.0, new EvalContext(sheet1, 0, 0).evaluate(a1).value);
        assertEquals("SUM($A$1:$A$2,$B$1)", new EvalStack(book, 0, 0, false).format(a1));
    }

    @Test
    void divisionByAnEmptyCellIsDiv0() throws Exception {
        FormulaToken a1 = new CellRefPtg(0, 0, false, false, (short) 0x44, 0);
        FormulaToken empty = new CellRefPtg(5, 5, false, false, (short) 0x44, 0);
        a1.next = empty;
        empty.next = new FormulaToken((short) 6, 0);
        // F6 is empty and so divides as 0. Code 2 is the same code ERROR.TYPE gives for 1/0.
        assertEquals(2, new EvalContext(sheet1, 0, 0).evaluate(a1).getErrorCode());
    }
}
