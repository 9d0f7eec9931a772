/*
 * Exercises FormatCondition matching and ConditionalFormat range bookkeeping on a fresh sheet.
 * cellRule builds a type-1 rule that compares a cell value with one or two formulas. matches
 * writes the tested value into A1 and asks the rule about that cell, so each check reads its value
 * through the sheet. The area test adds, cuts and re-adds RowTarget rectangles and probes them
 * with findMatchingRange and containsCell.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Conditional formats on a sheet: rule matching against cell values through the formula engine,
 * and the ranges a format keeps in the sheet's node tree.
 */
class ConditionalFormatTest {
    private Workbook book;
    private WorksheetImpl sheet;

    @BeforeEach
    void setUp() {
        book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        sheet = book.getSheetAt(0);
    }

    private FormatCondition cellRule(short operator, String f1, String f2) throws Exception {
        FormatCondition rule = new FormatCondition(sheet);
        rule.setType((short) 1);
        rule.setOperator(operator);
        // Formulas are parsed relative to row 0, column 0, the same cell that matches fills and
        // evaluates.
        rule.setFormula1(f1, 0, 0);
        if (f2 != null)
            rule.setFormula2(f2, 0, 0);
        return rule;
    }

    private boolean matches(FormatCondition rule, double value) throws Exception {
        sheet.setNumber(0, 0, value);
        return rule.matches(sheet.getCell(0, 0), 0, 0);
    }

    @Test
    void betweenIsInclusiveInEitherBoundOrderAndNotBetweenNegatesIt() throws Exception {
        // Bounds are given high first, 10 then 5, yet 5, 7 and 10 all match and 11 does not, so
        // the rule orders its bounds and includes both ends.
        FormatCondition between = cellRule((short) 1, "10", "5");
        assertTrue(matches(between, 7));
        assertTrue(matches(between, 5));
        assertTrue(matches(between, 10));
        assertFalse(matches(between, 11));

        // Operator 2 is the complement: 11 lies outside 5..10 and matches, 7 does not.
        FormatCondition outside = cellRule((short) 2, "5", "10");
        assertTrue(matches(outside, 11));
        assertFalse(matches(outside, 7));
    }

    @Test
    void comparisonOperatorsAndFormulaRules() throws Exception {
        assertTrue(matches(cellRule((short) 5, "3", null), 4));   // greater
        assertFalse(matches(cellRule((short) 5, "3", null), 3));
        assertTrue(matches(cellRule((short) 8, "3", null), 3));   // less or equal
        assertTrue(matches(cellRule((short) 4, "3", null), 2));   // not equal

        // A type-2 rule evaluates its formula as the condition; A1>5 reads the cell that matches
        // writes to.
        FormatCondition formula = new FormatCondition(sheet);
        formula.setType((short) 2);
        formula.setFormula1("A1>5", 0, 0);
        assertTrue(matches(formula, 6));
        assertFalse(matches(formula, 5));
    }

    @Test
    void removingAnAreaSplitsTheRangesAroundIt() throws Exception {
        ConditionalFormat cf = ConditionalFormat.create(sheet);
        cf.addRule(cellRule((short) 5, "0", null));
        // The format is registered with the sheet before any area is added to it.
        sheet.addFormatSet(cf);
        cf.addArea(new RowTarget(0, 0, 9, 1));          // A1:B10
        assertEquals(1, cf.size());
        assertNotNull(cf.findMatchingRange(new RowTarget(0, 0, 9, 1)));

        cf.removeArea(new RowTarget(4, 0, 5, 1), false);   // rows 5-6 go
        // Cutting rows 4..5 out of rows 0..9 leaves rows 0..3 and rows 6..9, each still spanning
        // columns 0..1.
        assertEquals(2, cf.size());
        assertNotNull(cf.findMatchingRange(new RowTarget(0, 0, 3, 1)));
        assertNotNull(cf.findMatchingRange(new RowTarget(6, 0, 9, 1)));
        // Row 4 was cut out, while the far corner B10 stays covered.
        assertFalse(cf.containsCell(4, 0));
        assertTrue(cf.containsCell(9, 1));

        // an area next to an existing range is merged into it
        cf.addArea(new RowTarget(4, 0, 5, 1));
        assertTrue(cf.containsCell(4, 0));
        // After the merge the re-added rows belong to a larger range, so no range equals rows 4..5
        // on its own.
        assertNull(cf.findMatchingRange(new RowTarget(4, 0, 5, 1)));
    }
}
