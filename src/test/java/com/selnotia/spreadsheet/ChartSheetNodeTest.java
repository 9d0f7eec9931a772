/*
 * Checks that a chart node built for one sheet but attached to another adds one entry to that
 * other sheet's spatial index, and that detaching it there removes the entry again.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import org.junit.jupiter.api.Test;

class ChartSheetNodeTest {

    /**
     * Builds a fresh workbook on each call, so two calls give two separate sheets, each with its
     * own index.
     */
    private static WorksheetImpl sheet() {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        return book.getSheetAt(0);
    }

    @Test
    void aNodeDetachedFromAnotherSheetLeavesThatSheetsIndex() {
        WorksheetImpl own = sheet();
        WorksheetImpl other = sheet();
        int before = other.spatialIndex.size();
        ChartSheetNode node = new ChartSheetNode(own, 1, 1, 3, 3, new SheetNode.Variant(), 0);
        node.attach(other, true);
        assertEquals(before + 1, other.spatialIndex.size());
        node.detach(other, true);
        assertEquals(before, other.spatialIndex.size());
    }
}
