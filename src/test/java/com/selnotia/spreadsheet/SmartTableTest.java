/*
 * Builds tables on a sheet whose row 1 holds Name and Qty in columns 1 and 2, with numbers in rows
 * 2 to 5 below Qty. The tests check that a table names its columns from those header cells. Adding
 * a calculated column or a total row widens or lengthens the table's range. A table style's
 * elements format the header, stripe and inner-border cells. A resized copy of a region, whether
 * on the same sheet or another, leaves the source table as it was.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.enums.TableElement;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.TableStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tables on a sheet: their ranges, columns, total row and the formats their style gives cells. */
class SmartTableTest {
    private Workbook book;
    private WorksheetImpl sheet;

    @BeforeEach
    void setUp() throws Exception {
        book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        sheet = book.getSheetAt(0);
        sheet.setText(1, 1, "Name");
        sheet.setText(1, 2, "Qty");
        // Each of rows 2..5 puts its own row number in column 2, so the data rows are 2..5 under
        // the header in row 1.
        for (int r = 2; r <= 5; r++)
            sheet.setNumber(r, 2, r);
    }

    @Test
    void aTableTakesItsColumnsFromTheHeaderRowAndGrowsWithColumnsAndTotals() throws Exception {
        // The area covers rows 1..5 and columns 1..2: two columns named from row 1, and findStyle
        // on a covered cell returns this table.
        SmartTable t = sheet.getTableList().addTable("Stock", new CellArea(1, 1, 5, 2, sheet));
        assertEquals(2, t.getColumns().size());
        assertEquals("Qty", t.getColumns().get(1).getName());
        assertSame(t, sheet.getTableList().findStyle(1, 1));
        assertTrue(t.containsCell(5, 2));
        assertFalse(t.containsCell(6, 2));

        // Adding a column grows the range to column 3 and writes the column's name into header
        // cell (1, 3).
        t.addCalculatedColumn("Double", "C3*2");
        assertEquals(3, t.getColumns().size());
        assertTrue(t.containsCell(1, 3));
        assertEquals("Double", sheet.getText(1, 3));

        // The total row extends the table one row past the data to row 6; turning it off shrinks
        // the table back.
        t.setTotalRow(true, null);
        assertTrue(t.containsCell(6, 1));
        t.setTotalRow(false, null);
        assertFalse(t.containsCell(6, 1));
    }

    @Test
    void theStyleBoldsTheHeaderAndFillsOddDataRows() throws Exception {
        SmartTable t = sheet.getTableList().addTable("Stock", new CellArea(1, 1, 5, 2, sheet));
        CellStyle header = new CellStyle(sheet);
        header.setBold(true);
        header.setBoldModified(true);
        header.setFontModified(true);
        CellStyle stripe = new CellStyle(sheet);
        stripe.setForeground(new com.selnotia.model.ColorRef(22));
        stripe.setForegroundModified(true);
        stripe.setFillModified(true);
        TableStyle style = new TableStyle();
        style.setElement(0, "headerRow", header, -1);
        style.setElement(1, "firstRowStripe", stripe, 1);
        assertSame(header, style.getElementStyle(TableElement.headerRow));

        // Each check starts from a fresh clone of the book's active style, so formatting from
        // earlier calls does not carry over.
        CellFormat head = (CellFormat) book.getActiveStyle().clone(book.getFormulaContext());
        t.applyTableStyle(head, 1, 1, style);
        assertTrue(head.font.bold);

        CellFormat firstData = (CellFormat) book.getActiveStyle().clone(book.getFormulaContext());
        // Row 2 is the first data row and gets stripe fill 22; row 3, the next row, must end up
        // with another foreground.
        t.applyTableStyle(firstData, 2, 1, style);
        assertEquals(22, firstData.foreground.getIndex());
        CellFormat secondData = (CellFormat) book.getActiveStyle().clone(book.getFormulaContext());
        t.applyTableStyle(secondData, 3, 1, style);
        assertTrue(secondData.foreground.getIndex() != 22);
    }

    @Test
    void aResizedCopyOfARegionLeavesTheSourceTableAsItWas() throws Exception {
        SmartTable t = sheet.getTableList().addTable("Stock", new CellArea(1, 1, 5, 2, sheet));
        ChartSheetNode region = (ChartSheetNode) t.getFirstRegion();
        // Copies the region grown to row 7 and column 3; the copy reports last row 7 while the
        // table's own region stays at row 5, column 2.
        SheetNode copy = region.duplicateWithSize(new com.selnotia.ss.CopyContext(), 7, 3);
        assertEquals(7, ((RowTarget) copy).getLastRow());
        assertEquals(5, t.getFirstRegion().getLastRow());
        assertEquals(2, t.getFirstRegion().getLastCol());

        book.setSheetCount(2);
        WorksheetImpl other = book.getSheetAt(1);
        // Copying into a second sheet must not put the source table into that sheet's list, and
        // the source sheet must still find t at (1, 1) with its region unchanged.
        region.duplicateWithSize(new com.selnotia.ss.CopyContext(other, sheet), 7, 3);
        for (int i = 0; i < other.getTableList().count(); i++)
            assertTrue(other.getTableList().getStyle(i) != t);
        assertSame(t, sheet.getTableList().findStyle(1, 1));
        assertEquals(5, t.getFirstRegion().getLastRow());
    }

    @Test
    void innerBordersOfAStyleGoBetweenRowsAndBetweenColumns() throws Exception {
        SmartTable t = sheet.getTableList().addTable("Stock", new CellArea(1, 1, 5, 2, sheet));
        CellStyle whole = new CellStyle(sheet);
        // Horizontal style 1 applies between rows and vertical style 2 between columns across the
        // whole table.
        whole.getBorder().horizontalStyle = 1;
        whole.getBorder().verticalStyle = 2;
        whole.setBorderModified(true);
        whole.setHorizontalBorderModified(true);
        whole.setVerticalBorderModified(true);
        TableStyle style = new TableStyle();
        style.setElement(0, "wholeTable", whole, -1);

        CellFormat lastColumn = (CellFormat) book.getActiveStyle().clone(book.getFormulaContext());
        // Cell (3, 2) is in a middle row of the last column: top and bottom take the horizontal
        // inner style, left takes the vertical one, and right gets 0 because no column follows.
        t.applyTableStyle(lastColumn, 3, 2, style);
        assertEquals(1, lastColumn.border.topStyle);
        assertEquals(1, lastColumn.border.bottomStyle);
        assertEquals(2, lastColumn.border.leftStyle);
        assertEquals(0, lastColumn.border.rightStyle);

        CellFormat lastRow = (CellFormat) book.getActiveStyle().clone(book.getFormulaContext());
        // Cell (5, 2) is in the last row, with a row above but none below, so top is 1 and bottom
        // is 0.
        t.applyTableStyle(lastRow, 5, 2, style);
        assertEquals(1, lastRow.border.topStyle);
        assertEquals(0, lastRow.border.bottomStyle);
    }
}
