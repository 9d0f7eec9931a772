package com.selnotia.spreadsheet;

import com.selnotia.ss.Area;
import com.selnotia.ss.Workbook;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SheetViewInfoTest {

    @Test
    void readsAndWritesTheBooksWindowSettings() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        book.setSheetCount(3);
        Area area = book.getSelection();
        SheetViewInfo info = new SheetViewInfo(book);

        info.setDefaults();
        assertEquals(11340, area.getBounds().right);
        assertEquals(0.6, area.getTabRatio());
        assertSame(book.getSheetAt(0), area.getActiveSheet());

        info.setViewParams(100, 200, 5000, 4000, 0, 1, 0.4, false, true, (short) 1);
        assertEquals(5000, area.getBounds().right);
        assertEquals(0.4, area.getTabRatio());
        assertEquals(1, area.getFirstVisibleTab());

        area.setTabState(0);
        area.getBounds().set(10, 20, 30, 40);
        assertFalse(info.getShowTabs());
        assertEquals(30, info.getBounds().right);

        info.setActiveTab(2);
        assertSame(book.getSheetAt(2), info.getActiveSheet());
        assertTrue(area.isSelected(2));
        assertFalse(area.isSelected(0));
        assertSame(book.getSheetAt(2), area.getActiveSheet());
        assertEquals(1, info.countSelected());
    }
}
