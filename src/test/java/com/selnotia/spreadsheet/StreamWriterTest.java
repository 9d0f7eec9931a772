package com.selnotia.spreadsheet;

import com.selnotia.ss.links.LinkRecord;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.ss.filter.FilterColumn;
import com.selnotia.enums.CfvoType;
import com.selnotia.format.Color2;
import com.selnotia.xml.ZipPackage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Books written as binary workbook packages and read back by the binary workbook reader. */
class StreamWriterTest {

    static Workbook newBook() {
        Workbook wb = new Workbook(new com.selnotia.util.Workbook());
        wb.reset(true);
        return wb;
    }

    static byte[] write(Workbook wb) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(bytes);
        StreamWriter writer = new StreamWriter(zip, wb);
        writer.write();
        zip.flush();
        return bytes.toByteArray();
    }

    static Workbook read(byte[] file) throws Exception {
        Workbook wb = newBook();
        ZipPackage zip = new ZipPackage(new ByteArrayInputStream(file));
        StyleReader.create(zip, wb, 1).read();
        zip.close();
        return wb;
    }

    @Test
    void aBookReadsBackWithItsValuesFormulasStylesMergesAndNames() throws Exception {
        Workbook wb = newBook();
        wb.insertSheets(1, 1);
        wb.getSheetAt(1).setName("Data");
        WorksheetImpl sheet = wb.getSheetAt(0);
        sheet.setText(0, 0, "East");
        sheet.setNumber(1, 0, 2.5);
        sheet.setFormula(2, 0, "A2*4+SUM(C1:C2)");
        sheet.setEntry(3, 0, "TRUE");
        sheet.setEntry(4, 0, "#N/A");
        sheet.setText(5, 0, "East");
        wb.getSheetAt(1).setNumber(2, 2, 7);
        sheet.setFormula(6, 0, "Data!C3*2");
        sheet.setArrayFormula(1, 4, 2, 4, "=A2:A3*10");
        sheet.setText(2, 5, "after");
        CellFormatImpl f = wb.createRangeFormat(0, 0, 0, 0, 0, 1);
        f.setFontBold(true);
        f.setFontSize(14);
        f.setHorizontalAlignment((short) 2);
        f.setPattern((short) 1);
        f.setPatternForeground(new com.selnotia.format.Color2(0x336699, 0));
        f.setTopBorder((short) 2);
        f.apply();
        sheet.mergeRange(0, 0, 0, 1, false);
        sheet.setText(9, 0, "long ".repeat(2000));
        sheet.setText(8, 0, "plain bold");
        com.selnotia.format.RichText rich = new com.selnotia.format.RichText();
        rich.append("plain bold");
        com.selnotia.format.FontFormat bold = new com.selnotia.format.FontFormat((com.selnotia.util.LockingContext) null);
        bold.fontName = "Arial";
        bold.fontSize = 200;
        bold.bold = true;
        rich.addRun(0, null);
        rich.addRun(6, bold);
        sheet.getCell(8, 0).setRichText(rich);
        wb.writeCells("Region", "Sheet1!$A$1:$A$2", sheet, 0, 0);
        wb.setThemeXml("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" name=\"Mine\"><a:themeElements>"
            + "<a:clrScheme name=\"Mine\"><a:dk1><a:srgbClr val=\"112233\"/></a:dk1></a:clrScheme></a:themeElements></a:theme>");
        wb.getCalcChain().recalcBook(wb, true, false);

        Workbook back = read(write(wb));
        assertEquals(2, back.getSheetCount());
        assertEquals("Data", back.getSheetAt(1).getName());
        WorksheetImpl s = back.getSheetAt(0);
        assertEquals("East", s.getText(0, 0));
        assertEquals("East", s.getText(5, 0));
        assertEquals(2.5, s.getNumber(1, 0));
        assertEquals("A2*4+SUM(C1:C2)", s.getFormula(2, 0));
        assertEquals(10.0, s.getNumber(2, 0));
        assertTrue(s.getCell(3, 0).getBoolean());
        assertEquals(7, s.getCell(4, 0).getErrorCode());
        assertEquals("Data!C3*2", s.getFormula(6, 0));
        assertTrue(s.getCell(2, 4).isArray());
        assertEquals(s.getCell(1, 4).getAux(), s.getCell(2, 4).getAux());
        assertEquals(2, s.getCell(1, 4).getAux().getLastRow());
        assertEquals("A2:A3*10", s.getFormula(1, 4));
        assertEquals(sheet.getCell(1, 4).getNumber(), s.getCell(1, 4).getNumber());
        assertEquals(100.0, s.getNumber(2, 4));
        assertEquals("after", s.getText(2, 5));

        com.selnotia.font.FontRuns runs = s.getCell(8, 0).getSharedRef();
        assertEquals("plain bold", s.getText(8, 0));
        assertEquals("long ".repeat(2000), s.getText(9, 0));
        assertEquals(2, runs.getCount());
        assertEquals(6, runs.getStart(1));
        assertTrue(runs.getFont(1).bold);
        assertFalse(runs.getFont(0).bold);

        CellFormat a1 = s.getCell(0, 0).format;
        assertTrue(a1.font.bold);
        assertEquals(sheet.getCell(0, 0).format.font.height, a1.font.height);
        assertEquals(2, a1.getHorizontalAlign());
        assertEquals(1, a1.pattern);
        assertEquals(sheet.getCell(0, 0).format.foreground.getRgb() & 0xFFFFFF, a1.foreground.getRgb() & 0xFFFFFF);
        assertEquals(2, a1.border.topStyle);
        assertFalse(s.getCell(1, 0).format.font.bold);

        CellRange merged = s.getMergedCell(0, 1);
        assertNotNull(merged);
        assertEquals(0, merged.getFirstColumn());
        assertEquals(1, merged.getLastColumn());

        assertTrue(back.themeXml.contains("112233"));

        NameRecord region = back.findName("Region", null);
        assertNotNull(region);
        assertEquals(-1, region.getSheetIndex());
        assertEquals("Sheet1!$A$1:$A$2", region.format(back, 0, 0, back.getContext().getOptions(0x20000000)));
    }

    @Test
    void viewsProtectionLinksAndLayoutOfASheetReadBack() throws Exception {
        Workbook wb = newBook();
        WorksheetImpl sheet = wb.getSheetAt(0);
        sheet.setEntry(0, 0, "3/5/2024");
        sheet.setNumber(1, 0, 1234.5);
        CellFormatImpl custom = wb.createRangeFormat(0, 1, 0, 0, 1, 0);
        custom.getNumberFormat().setFormatString("#,##0.00 \"kg\"");
        custom.apply();
        sheet.setColWidth(2, 3, 4000, false);
        sheet.setColHidden(5, 5, true);
        sheet.setRowHeight(4, 4, 720, false, true);
        sheet.setRowHidden(6, 6, true);
        com.selnotia.ss.SheetWindowView view = sheet.getDefaultView();
        view.freezePanes(2, 1);
        view.getPaneSelection(view.getActivePane()).selectRange(3, 1, 5, 2);
        view.setZoom(150);
        sheet.addHyperlink(1, 1, 1, 1, "Sheet1!D4", LinkRecord.CELL, "go");
        sheet.addHyperlink(2, 1, 2, 1, "http://example.org/a b", LinkRecord.URL, "site").setToolTip("open & see");
        sheet.setText(10, 1, "Name");
        sheet.setText(10, 2, "Qty");
        sheet.setText(11, 1, "bolts");
        sheet.setNumber(11, 2, 40);
        sheet.getTableList().addTable("Stock", new com.selnotia.ss.CellArea(10, 1, 11, 2, sheet));
        FormatCondition rule = new FormatCondition(sheet);
        rule.setType((short) 1);
        rule.setOperator((short) 5);
        rule.setFormula1("C11*2", 11, 2);
        rule.setFontModified(true);
        rule.setFontStyleModified(true);
        rule.setBoldModified(true);
        rule.setBold(true);
        rule.setFillModified(true);
        rule.setPatternModified(true);
        rule.setPattern((byte) 1);
        rule.setForegroundModified(true);
        rule.setForeground(new com.selnotia.format.Color2(0xFF0000, 0));
        sheet.addFormatSetForRanges(new FormatCondition[] {rule}, new com.selnotia.ss.CellRange[] {new com.selnotia.ss.CellRange(11, 2, 12, 2)});
        DataValidation dv = new DataValidation(sheet);
        RangeCollection areas = new RangeCollection();
        areas.addRange(new RowTarget(11, 2, 12, 2));
        dv.addAreas(areas);
        dv.setValidationType(DataValidation.TYPE_WHOLE);
        dv.setOperator(DataValidation.OPERATOR_LESS);
        dv.setFormula1("$B$1+10", 0, 0);
        dv.setPrompt("Under ten");
        sheet.addDataValidation(dv);
        com.selnotia.drawing.NoteShape note = new com.selnotia.drawing.NoteShape(0, 3, "Ann",
            new com.selnotia.ss.EmbeddedObject(0, 4, 3, 6));
        note.text.content.set(new com.selnotia.util.CharBuffer("check this"));
        note.setVisible(true);
        sheet.getDrawingMain().addShape(note);
        sheet.getFilterModel().setRange(new com.selnotia.ss.CellRange(14, 0, 20, 3));
        com.selnotia.ss.PrintSettings print = sheet.getPrintInfo();
        print.setLandscape(true);
        print.setFitToPage(true);
        sheet.setTabColor(new com.selnotia.format.Color2(0x00AA00, 0));
        print.setLeftMargin(1.25);
        print.setHeader("&CReport");
        print.setPrintGridlines(true);
        print.getRowBreaks().add(20);
        print.getColBreaks().add(4);
        sheet.setProtection(true, "pw", 0x10 | 0x800);
        wb.protectWithPassword(true, "book", Integer.MIN_VALUE);

        Workbook back = read(write(wb));
        assertTrue(back.isProtected());
        assertEquals(wb.passwordKey, back.passwordKey);
        assertEquals(Integer.MIN_VALUE, back.getProtectionFlags());
        WorksheetImpl s = back.getSheetAt(0);
        assertEquals(sheet.getFormattedText(0, 0), s.getFormattedText(0, 0));
        assertEquals("1,234.50 kg", s.getFormattedText(1, 0));
        assertEquals(4000, s.colInfos.get(3).getSize());
        assertTrue(s.colInfos.get(5).isHidden());
        assertEquals(720, s.rowInfos.get(4).getSize());
        assertTrue(s.rowInfos.get(6).isHidden());
        com.selnotia.ss.SheetWindowView v = s.getDefaultView();
        assertTrue(v.isFrozen());
        assertEquals(2, v.getSplitRow());
        assertEquals(1, v.getSplitColumn());
        assertEquals(150, v.getZoom());
        com.selnotia.ss.Selection sel = v.getPaneSelection(v.getActivePane());
        assertEquals(5, sel.getRange(sel.getRangeCount() - 1).getLastRow());
        assertEquals(2, s.getHyperlinkCount());
        assertEquals(LinkRecord.CELL, s.getHyperlinkType(1, 1));
        assertEquals("go", s.getHyperlinkText(1, 1));
        assertEquals("Sheet1!D4", s.getHyperlink(0).getTarget());
        assertEquals(LinkRecord.URL, s.getHyperlinkType(2, 1));
        assertEquals(sheet.getHyperlinkText(2, 1), s.getHyperlinkText(2, 1));
        assertEquals("http://example.org/a b", s.getHyperlink(1).getTarget());
        assertEquals("open & see", s.getHyperlinkToolTipText(2, 1));
        SmartTable table = s.getTableList().getStyle(0);
        assertEquals("Stock", table.getDisplayName());
        assertEquals(11, table.getFirstRegion().getLastRow());
        assertEquals("Qty", table.getColumns().get(1).getName());
        assertTrue(s.hasAutoFilter());
        assertEquals(20, s.getFilterModel().getRange().getLastRow());
        assertEquals(3, s.getFilterModel().getRange().getLastColumn());
        com.selnotia.ss.PrintSettings p = s.getPrintInfo();
        assertTrue(p.landscape);
        assertTrue(p.fitToPage);
        assertEquals(sheet.getTabColor().getRgb() & 0xFFFFFF, s.getTabColor().getRgb() & 0xFFFFFF);
        assertEquals(1.25, p.leftMargin);
        assertEquals("&CReport", p.header);
        assertTrue(p.printGridlines);
        assertEquals(20, p.getRowBreaks().ids[0]);
        assertEquals(4, p.getColBreaks().ids[0]);
        assertEquals(1, s.countNotes());
        assertEquals("Ann", s.getNoteAt(0).getAuthor());
        assertEquals("check this", s.getNoteAt(0).text.content.toString());
        assertEquals(3, s.getNoteAt(0).getColumn());
        assertTrue(s.getNoteAt(0).isVisible());
        assertEquals(6, s.getNoteAt(0).getAnchor().getLastColumn());
        assertEquals(1, s.getFormatSetCount());
        FormatCondition r = s.getFormatSet(0).getRule(0);
        assertEquals(5, r.getOperator());
        assertEquals("C11*2", r.formula1Text(11, 2));
        assertTrue(r.isBold());
        assertEquals(1, r.getPattern());
        assertEquals(sheet.getFormatSet(0).getRule(0).getPatternColor().getRgb() & 0xFFFFFF, r.getPatternColor().getRgb() & 0xFFFFFF);
        assertEquals(12, s.getFormatSet(0).getRange(0).getRow2());
        assertEquals(1, s.getDataValidationCount());
        DataValidation valid = s.getDataValidation(0);
        assertEquals(DataValidation.TYPE_WHOLE, valid.getValidationType());
        assertEquals(DataValidation.OPERATOR_LESS, valid.getOperator());
        assertEquals("$B$1+10", valid.getFormula1(0, 0));
        assertEquals("Under ten", valid.getPrompt());
        assertEquals(12, valid.getArea(0).getRow2());
        assertTrue(s.isProtected());
        assertEquals(sheet.getPasswordHash(), s.getPasswordHash());
        assertEquals(sheet.getProtectionFlags(), s.getProtectionFlags());
    }

    @Test
    void filterCriteriaReadBackAndHideTheSameRows() throws Exception {
        Workbook wb = newBook();
        WorksheetImpl sheet = wb.getSheetAt(0);
        String[] names = {"Name", "apple", "banana", null, "cherry", "avocado"};
        double[] amounts = {0, 5, 12, 7, 30, 1};
        for (int r = 0; r < names.length; r++) {
            if (names[r] != null) {
                sheet.setText(r, 0, names[r]);
                sheet.setText(r, 2, names[r]);
            }
            sheet.setNumber(r, 1, amounts[r]);
        }
        AutoFilter filter = sheet.getFilterModel();
        filter.setRange(new CellRange(0, 0, 5, 2));
        filter.getColumn(0).addValues(null, "apple");
        filter.getColumn(0).addValues("cherry", null);
        filter.getColumn(1).setTop10(null, true, false, 3);
        filter.getColumn(2).setCustomFilter(FilterColumn.NOT_EQUAL, FilterColumn.EQUAL, "b*", null, true);

        AutoFilter back = read(write(wb)).getSheetAt(0).getFilterModel();
        FilterColumn values = back.getColumn(0);
        assertEquals(3, values.getValueCount());
        assertNull(values.getValue(0));
        assertEquals("cherry", values.getValue(2));
        FilterColumn top = back.getColumn(1);
        assertTrue(top.isTop10() && top.isTop() && !top.isPercent());
        assertEquals(3, top.getCount());
        assertEquals(7, back.getLimit(top));
        FilterColumn custom = back.getColumn(2);
        assertEquals(FilterColumn.NOT_EQUAL, custom.getOperator(0));
        assertEquals("b*", custom.getOperand(0));
        assertEquals(FilterColumn.EQUAL, custom.getOperator(1));
        assertNull(custom.getOperand(1));
        assertTrue(custom.isAnd());
        filter.apply();
        back.apply();
        for (int r = 0; r < names.length; r++) {
            assertEquals(sheet.isRowHidden(r), back.getSheet().isRowHidden(r), "row " + r);
        }
    }

    @Test
    void colorScalesDataBarsAndIconSetsReadBack() throws Exception {
        Workbook wb = newBook();
        WorksheetImpl sheet = wb.getSheetAt(0);
        FormatCondition scale = new FormatCondition(sheet);
        scale.setType((short) 3);
        CfvoType[] types = {CfvoType.Min, CfvoType.Percentile, CfvoType.Max};
        int[] colors = {0xF8696B, 0xFFEB84, 0x63BE7B};
        for (int i = 0; i < 3; i++) {
            ColorScaleEntry entry = new ColorScaleEntry();
            entry.setType(types[i]);
            entry.setValue(i == 1 ? "50" : null);
            entry.setColor(new Color2(colors[i], 0));
            scale.getColorScale().getEntries().add(entry);
        }
        FormatCondition bar = new FormatCondition(sheet);
        bar.setType((short) 4);
        bar.dataBar.setMinThreshold(new Threshold());
        bar.dataBar.getMinThreshold().setValue("2");
        bar.dataBar.setMaxThreshold(new Threshold());
        bar.dataBar.getMaxThreshold().setType(CfvoType.Max);
        bar.dataBar.setColor(new Color2(0x638EC6, 0));
        FormatCondition icons = new FormatCondition(sheet);
        icons.setType((short) 6);
        icons.getIconSet().setIconType(9);
        icons.getIconSet().setReverse(true);
        for (int i = 0; i < 4; i++) {
            icons.getIconSet().getThresholds()[i] = new Threshold();
            icons.getIconSet().getThresholds()[i].setType(CfvoType.Percent);
            icons.getIconSet().getThresholds()[i].setValue(String.valueOf(i * 25));
        }
        sheet.addFormatSetForRanges(new FormatCondition[] {scale}, new CellRange[] {new CellRange(0, 0, 9, 0)});
        sheet.addFormatSetForRanges(new FormatCondition[] {bar}, new CellRange[] {new CellRange(0, 1, 9, 1)});
        sheet.addFormatSetForRanges(new FormatCondition[] {icons}, new CellRange[] {new CellRange(0, 2, 9, 2)});

        WorksheetImpl s = read(write(wb)).getSheetAt(0);
        assertEquals(3, s.getFormatSetCount());
        java.util.List<?> entries = s.getFormatSet(0).getRule(0).getColorScale().getEntries();
        assertEquals(3, entries.size());
        for (int i = 0; i < 3; i++) {
            ColorScaleEntry entry = (ColorScaleEntry) entries.get(i);
            assertEquals(types[i], entry.getType());
            assertEquals(colors[i], entry.getColor().getRgb() & 0xFFFFFF);
        }
        assertEquals(50, Double.parseDouble(((Threshold) entries.get(1)).getValue()));
        DataBar readBar = s.getFormatSet(1).getRule(0).dataBar;
        assertEquals(2, Double.parseDouble(readBar.getMinThreshold().getValue()));
        assertEquals(CfvoType.Max, readBar.getMaxThreshold().getType());
        assertEquals(0x638EC6, readBar.getColor().getRgb() & 0xFFFFFF);
        IconSet readIcons = s.getFormatSet(2).getRule(0).getIconSet();
        assertEquals(9, readIcons.getIconType());
        assertTrue(readIcons.isReverse());
        assertEquals(75, Double.parseDouble(readIcons.getThresholds()[3].getValue()));
        assertEquals(CfvoType.Percent, readIcons.getThresholds()[1].getType());
    }
}
