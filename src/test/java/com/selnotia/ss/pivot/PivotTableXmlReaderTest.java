/*
 * Assembles a minimal xlsx package from string parts and loads it with StyleReader. The parts are
 * the relationships, a workbook with one empty sheet Data and pivot cache 5, a cache definition
 * with three fields and four records, and a pivot table Sales on that sheet. xlsx can rewrite the
 * parts through text edits, which textGrouped uses to add a grouping field Side without a second
 * fixture. The tests check the table's settings as read, the cells it lays out after update, and
 * the cells after refresh rebuilds the cache from data typed into the sheet.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.ZipPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** A pivot table part of an xlsx file read into a table over the cache it names. */
class PivotTableXmlReaderTest {
  /**
   * SpreadsheetML namespace of every content part.
   */
  private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
  /**
   * Relationship namespace, also the prefix of each relationship type that rels writes.
   */
  private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
  /**
   * Namespace of the package relationship parts.
   */
  private static final String PKG = "http://schemas.openxmlformats.org/package/2006/relationships";

  /**
   * Arguments come in triples of id, type suffix and target, and each suffix is joined to REL with
   * a slash. A count not divisible by 3 runs past the array.
   */
  private static String rels(String... idTypeTarget) {
    StringBuilder b = new StringBuilder("<Relationships xmlns=\"" + PKG + "\">");
    for (int i = 0; i < idTypeTarget.length; i += 3)
      b.append("<Relationship Id=\"").append(idTypeTarget[i]).append("\" Type=\"").append(REL).append('/')
          .append(idTypeTarget[i + 1]).append("\" Target=\"").append(idTypeTarget[i + 2]).append("\"/>");
    return b.append("</Relationships>").toString();
  }

  /** the package, with each pair of <code>edits</code> (text, replacement) made in its parts */
  private static byte[] xlsx(String... edits) throws Exception {
    // Pairs of entry name and content. cacheId 5 ties the workbook's pivotCache to the table. The
    // four records are East A 10, West B 20, East B 30 and East B 50.
    String[][] parts = {
        { "_rels/.rels", rels("rId1", "officeDocument", "xl/workbook.xml") },
        { "xl/workbook.xml", "<workbook xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL + "\"><sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId1\"/></sheets>"
            + "<pivotCaches><pivotCache cacheId=\"5\" r:id=\"rId2\"/></pivotCaches></workbook>" },
        { "xl/_rels/workbook.xml.rels", rels("rId1", "worksheet", "worksheets/sheet1.xml", "rId2", "pivotCacheDefinition",
            "pivotCache/pivotCacheDefinition1.xml") },
        { "xl/worksheets/sheet1.xml", "<worksheet xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL + "\"><sheetData/></worksheet>" },
        { "xl/worksheets/_rels/sheet1.xml.rels", rels("rId1", "pivotTable", "../pivotTables/pivotTable1.xml") },
        { "xl/pivotCache/pivotCacheDefinition1.xml", "<pivotCacheDefinition xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL
            + "\" r:id=\"rId1\" refreshedBy=\"Ann\" refreshedDate=\"45000.5\" recordCount=\"4\"><cacheSource type=\"worksheet\"><worksheetSource ref=\"A1:C5\" sheet=\"Data\"/></cacheSource>"
            + "<cacheFields count=\"3\"><cacheField name=\"Region\" numFmtId=\"0\"><sharedItems count=\"2\"><s v=\"East\"/><s v=\"West\"/></sharedItems></cacheField>"
            + "<cacheField name=\"Product\" numFmtId=\"0\"><sharedItems count=\"2\"><s v=\"A\"/><s v=\"B\"/></sharedItems></cacheField>"
            + "<cacheField name=\"Amount\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\" containsString=\"0\" containsNumber=\"1\""
            + " minValue=\"10\" maxValue=\"50\"/></cacheField></cacheFields></pivotCacheDefinition>" },
        { "xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels", rels("rId1", "pivotCacheRecords", "pivotCacheRecords1.xml") },
        { "xl/pivotCache/pivotCacheRecords1.xml", "<pivotCacheRecords xmlns=\"" + MAIN + "\" count=\"4\">"
            + "<r><x v=\"0\"/><x v=\"0\"/><n v=\"10\"/></r><r><x v=\"1\"/><x v=\"1\"/><n v=\"20\"/></r>"
            + "<r><x v=\"0\"/><x v=\"1\"/><n v=\"30\"/></r><r><x v=\"0\"/><x v=\"1\"/><n v=\"50\"/></r></pivotCacheRecords>" },
        { "xl/pivotTables/pivotTable1.xml", "<pivotTableDefinition xmlns=\"" + MAIN + "\" name=\"Sales\" cacheId=\"5\" colGrandTotals=\"0\">"
            + "<location ref=\"F3:G5\" firstHeaderRow=\"1\" firstDataRow=\"2\" firstDataCol=\"1\" rowPageCount=\"1\" colPageCount=\"1\"/>"
            + "<pivotFields count=\"3\"><pivotField axis=\"axisRow\" showAll=\"0\" sortType=\"descending\"><items count=\"3\"><item x=\"0\"/>"
            + "<item x=\"1\" h=\"1\"/><item t=\"default\"/></items></pivotField><pivotField axis=\"axisPage\" showAll=\"0\"><items count=\"3\">"
            + "<item x=\"0\"/><item x=\"1\"/><item t=\"default\"/></items></pivotField><pivotField dataField=\"1\" showAll=\"0\"/></pivotFields>"
            + "<rowFields count=\"1\"><field x=\"0\"/></rowFields><pageFields count=\"1\"><pageField fld=\"1\" item=\"1\" hier=\"-1\"/></pageFields>"
            + "<dataFields count=\"1\"><dataField name=\"Mean\" fld=\"2\" subtotal=\"average\" baseField=\"0\" baseItem=\"0\"/></dataFields>"
            + "</pivotTableDefinition>" },
        { "xl/pivotTables/_rels/pivotTable1.xml.rels", rels("rId1", "pivotCacheDefinition", "../pivotCache/pivotCacheDefinition1.xml") },
    };
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String[] part : parts) {
        zip.putNextEntry(new ZipEntry(part[0]));
        // Every pair is applied to every part in order, so a text found in several parts changes
        // in all of them, and a text found nowhere changes nothing.
        for (int i = 0; i < edits.length; i += 2)
          part[1] = part[1].replace(edits[i], edits[i + 1]);
        zip.write(part[1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  @Test
  void theTableComesWithItsFieldsPageItemAndDataField() throws Exception {
    Workbook wb = new Workbook(new com.selnotia.util.Workbook());
    wb.reset(true);
    ZipPackage zip = new ZipPackage(new ByteArrayInputStream(xlsx()));
    StyleReader.create(zip, wb, 0).read();
    // The package is closed right after reading, so every assertion below rests on what the read
    // already loaded.
    zip.close();
    WorksheetImpl sheet = wb.getSheetAt(0);

    assertEquals(1, sheet.getPivotRangeCount());
    assertEquals("Sales", sheet.getPivotTable(0).getName().toString());
    FieldSet fs = sheet.getPivotRange(0);
    // The location ref starts at F3, which is zero-based row 2, yet the table starts at row 0,
    // where the page field appears in the later asserts. Column F is 5.
    assertEquals(0, fs.getDestinationRow());
    assertEquals(5, fs.getDestinationColumn());
    // Taken from sortType="descending" on the Region field.
    assertEquals(ItemSet.ORDER_DESCENDING, fs.getAxisField(0).getOrder());
    // The Region item with x="1", West, carries h="1".
    assertTrue(fs.getAxisField(0).isItemHidden("West"));
    // pageField item="1" selects Product's second shared item, B.
    assertEquals("B", fs.getAxisField(1).getPageItem());
    assertFalse(fs.hasColumnGrandTotals());
    // From the data field's subtotal="average".
    assertEquals(FieldSet.AVERAGE, fs.getDataFieldFunction(0));

    // Lays the table out in sheet cells: the page field at row 0, the data label Mean at (2,5),
    // row items from row 4 and the grand total after them.
    sheet.getPivotTable(0).update();
    assertEquals("Product", sheet.getText(0, 5));
    assertEquals("B", sheet.getText(0, 6));
    assertEquals("Mean", sheet.getText(2, 5));
    assertEquals("East", sheet.getText(4, 5));
    // East with B covers the records holding 30 and 50, and West is hidden, so the mean is (30 +
    // 50) / 2 = 40.
    assertEquals(40, sheet.getNumber(4, 6));
    assertEquals("Grand Total", sheet.getText(5, 5));
  }

  /** the sheet of a table whose rows show Side, which groups the regions (East in EastSide, West in WestSide), before Region */
  private static WorksheetImpl textGrouped() throws Exception {
    // The edits add a fourth cache field, Side, that groups Region (base 0). discretePr gives each
    // Region item its group index, so East (item 0) takes 1, EastSide, and West takes 0, WestSide.
    // A fourth pivot field is added on the row axis, and rowFields put field 3 before field 0.
    Workbook wb = new Workbook(new com.selnotia.util.Workbook());
    wb.reset(true);
    ZipPackage zip = new ZipPackage(new ByteArrayInputStream(xlsx("<cacheFields count=\"3\">", "<cacheFields count=\"4\">",
        "</cacheFields>", "<cacheField name=\"Side\" numFmtId=\"0\" databaseField=\"0\"><fieldGroup base=\"0\"><discretePr count=\"2\">"
            + "<x v=\"1\"/><x v=\"0\"/></discretePr><groupItems count=\"2\"><s v=\"WestSide\"/><s v=\"EastSide\"/></groupItems></fieldGroup></cacheField></cacheFields>",
        "<pivotFields count=\"3\">", "<pivotFields count=\"4\">", "</pivotFields>", "<pivotField axis=\"axisRow\" showAll=\"0\"/></pivotFields>",
        "<rowFields count=\"1\"><field x=\"0\"/></rowFields>", "<rowFields count=\"2\"><field x=\"3\"/><field x=\"0\"/></rowFields>")));
    StyleReader.create(zip, wb, 2).read();
    zip.close();
    return wb.getSheetAt(0);
  }

  @Test
  void aTextGroupOnTheRowsShowsItsGroups() throws Exception {
    WorksheetImpl sheet = textGrouped();
    sheet.getPivotTable(0).update();
    // West is hidden, so only EastSide shows: East's two B records average 40
    assertEquals("EastSide", sheet.getText(4, 5));
    // Region sits one column right of Side, which moves the value to column 7.
    assertEquals("East", sheet.getText(4, 6));
    assertEquals(40, sheet.getNumber(4, 7));
    assertEquals("EastSide Total", sheet.getText(5, 5));
  }

  @Test
  void aRefreshKeepsTheTextGroupAndGivesANewItemAGroupOfItsOwn() throws Exception {
    WorksheetImpl sheet = textGrouped();
    String[] regions = { "Region", "East", "North", "West", "East" };
    // Fills A1:C5 of Data, the cache source, with a header row and four B rows: East 10, North 20,
    // West 30, East 40.
    for (int r = 0; r < regions.length; r++) {
      sheet.setText(r, 0, regions[r]);
      sheet.setText(r, 1, r == 0 ? "Product" : "B");
      if (r > 0)
        sheet.setNumber(r, 2, 10 * r);
    }
    // The loop writes headers only in columns 0 and 1, because row 0 gets no number.
    sheet.setText(0, 2, "Amount");
    // refresh reads the cache source again before laying the table out, so EastSide averages (10 +
    // 40) / 2 = 25.
    sheet.getPivotTable(0).refresh();
    assertEquals("EastSide", sheet.getText(4, 5));
    assertEquals(25, sheet.getNumber(4, 7));
    // North matches no group item, so it shows as a group of its own at row 6, with its single
    // amount 20.
    assertEquals("North", sheet.getText(6, 5));
    assertEquals(20, sheet.getNumber(6, 7));
  }
}
