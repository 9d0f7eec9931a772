/*
 * Walks a three-sheet book with SheetIterator narrowed by its criteria, recording sheet, row and
 * column of each visited cell forward and then backward. Sheet 1 is hidden and the A1 text cell is
 * not a number, so neither shows up.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SheetIteratorTest {

    @Test
    void visitsTheNumberCellsOfEveryVisibleSheetInOrder() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        book.setSheetCount(3);
        CharBuffer text = new CharBuffer();
        text.set("label");
        book.getSheetAt(0).setCellText(0, 0, text);
        book.getSheetAt(0).setNumber(0, 1, 5);
        book.getSheetAt(0).setNumber(2, 0, 7);
        book.getSheetAt(1).setNumber(1, 1, 9);
        book.getSheetAt(1).setHidden(true);
        book.getSheetAt(2).setNumber(3, 2, 1);

        SheetIterator it = new SheetIterator(book);
        // include(1) narrows the walk so the text label in A1 is not visited.
        it.getCriteria().include(1);
        List<String> seen = new ArrayList<>();
        for (boolean more = it.startForward(); more; more = it.advance()) {
            seen.add(it.getSheetIndex() + ":" + it.getFirstRow() + "," + it.getFirstCol());
        }
        assertEquals(List.of("0:0,1", "0:2,0", "2:3,2"), seen);

        List<String> back = new ArrayList<>();
        // start(false) reverses the order of cells within sheet 0 but still visits sheet 0 before
        // sheet 2.
        for (boolean more = it.start(false); more; more = it.advance()) {
            back.add(it.getSheetIndex() + ":" + it.getFirstRow() + "," + it.getFirstCol());
        }
        assertEquals(List.of("0:2,0", "0:0,1", "2:3,2"), back);
    }
}
