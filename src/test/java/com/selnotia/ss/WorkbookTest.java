/*
 * Exercises a Workbook reset to its single default sheet: adding, renaming, finding, copying and
 * deleting sheets, adding and deleting defined names, and password protection.
 */
package com.selnotia.ss;

import com.selnotia.util.InvalidArgumentException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorkbookTest {

    private Workbook book;

    @BeforeEach
    void setUp() {
        // as spreadsheet.Worksheet creates it, then given its default content
        book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
    }

    @Test
    void newBookHasItsDefaultSheet() {
        assertEquals(1, book.getSheetCount());
        assertNotNull(book.getSheetAt(0).getName());
        assertEquals(0, book.getSelection().getActiveSheet().getSheetNumber());
    }

    @Test
    void sheetsAreInsertedRenamedFoundAndDeleted() throws Exception {
        book.insertSheets(1, 2);
        assertEquals(3, book.getSheetCount());
        WorksheetImpl data = book.getSheetAt(2);
        data.setName("Data");
        assertSame(data, book.findSheetByName("Data"));
        // Deleting the first sheet moves "Data" from index 2 to 1, and its own sheet number
        // follows.
        book.deleteSheets(0, 1);
        assertEquals(2, book.getSheetCount());
        assertEquals(1, book.indexOfSheet(data));
        assertEquals(1, data.getSheetNumber());
    }

    @Test
    void theLastSheetCannotBeDeleted() {
        // The book's only sheet cannot be removed, so the call throws.
        assertThrows(InvalidArgumentException.class, () -> book.deleteSheets(0, 1));
    }

    @Test
    void copiedSheetGetsAFreeName() throws Exception {
        book.getSheetAt(0).setName("Data");
        Area area = book.getSelection();
        area.setActiveSheet(0);
        // Inserting with a selection whose active sheet is 0 copies that sheet. The copy gets
        // "Data (2)" because "Data" is taken.
        book.insertRange(1, area);
        assertEquals(2, book.getSheetCount());
        assertNotNull(book.findSheetByName("Data (2)"));
    }

    @Test
    void definedNamesAreAddedFoundAndDeleted() throws Exception {
        book.setCellObject(null, null, "Total", false, false);
        assertEquals(1, book.getNameCount());
        NameRecord name = book.findName("Total", null);
        assertNotNull(name);
        // The lowercase "total" finds the same record, so this lookup ignores case.
        assertSame(name, book.findNameByRef("total"));
        book.deleteName("Total");
        assertNull(name.getValue());
        assertThrows(InvalidArgumentException.class, () -> book.deleteName("Missing"));
    }

    @Test
    void protectionRefusesWrongPasswordAndAcceptsTheRightOne() throws Exception {
        book.protectWithPassword(true, "secret", 0x80000000);
        assertTrue(book.isProtected());
        assertTrue(book.hasPassword());
        assertThrows(InvalidArgumentException.class, () -> book.checkProtection(0x80000000));
        // A wrong password throws and leaves the book protected. Only "secret" lifts protection,
        // after which checkProtection passes.
        assertThrows(InvalidArgumentException.class, () -> book.protectWithPassword(false, "wrong", 0));
        assertTrue(book.isProtected());
        book.protectWithPassword(false, "secret", 0);
        assertFalse(book.isProtected());
        book.checkProtection(0x80000000);
    }
}
