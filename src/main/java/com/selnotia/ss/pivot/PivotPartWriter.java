/*
 * Writes pivot tables and their caches into an xlsx package in ordered passes that share state.
 * writeTables is called once per sheet. It writes each table's definition, plus a .rels part
 * pointing at the cache definition. It then relates the table to the sheet and records every
 * distinct cache it meets. writeCaches must come after every sheet, because it writes only the
 * caches collected so far. It also stores the workbook relationship ids that workbookXml later
 * pairs with cache ids, so workbookXml comes last. A cache id is the cache's index plus one, which
 * is why the constructor renumbers the book's caches first.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.XmlEscape;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.ZipPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the pivot parts of an xlsx package: each table of a sheet as a pivotTableDefinition part
 * related to its sheet, and each cache the tables show as its definition and records parts
 * (through PivotCacheWriter), listed in the workbook part.
 */
public class PivotPartWriter
{
   /**
    * Namespace URIs and a content-type prefix. CT gets each part's own suffix appended, such as
    * pivotTable+xml.
    */
   private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
   private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
   private static final String PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
   private static final String CT = "application/vnd.openxmlformats-officedocument.spreadsheetml.";
   /** the item types of the subtotals, in the order of FieldSet's functions */
   private static final String[] ITEM_TYPES = { "sum", "countA", "avg", "max", "min", "product", "count", "stdDev", "stdDevP",
         "var", "varP" };

   private final Workbook book;
   private final ZipPackage zip;
   private final List<SheetModel> caches = new ArrayList<SheetModel>();
   private final List<String> cacheRelIds = new ArrayList<String>();
   /**
    * Counts tables across all sheets, so part names run pivotTable1, pivotTable2 and so on through
    * the whole book, not per sheet.
    */
   private int tableCount;

   public PivotPartWriter(Workbook book, ZipPackage zip)
   {
      this.book = book;
      this.zip = zip;
      // cacheId reads getCellIndex, so the caches are renumbered here, before any table or cache
      // part names a cache.
      if (book.hasPivotCache())
         book.getPivotCache().renumber();
   }

   /** writes the tables of <code>sheet</code> and relates them to it; returns the ids of those relationships */
   public List<String> writeTables(WorksheetImpl sheet, RelationshipSet sheetRels) throws IOException
   {
      List<String> ids = new ArrayList<String>();
      for (int i = 0; i < sheet.getPivotRangeCount(); i++)
      {
         PivotTable table = sheet.getPivotTable(i);
         FieldSet fs = table.getPivotRange();
         SheetModel cache = fs.getCache();
         // Checking contains keeps caches in first-seen order and writes each cache once, however
         // many tables show it.
         if (!caches.contains(cache))
            caches.add(cache);
         // Pre-increment, so the first table written is numbered 1.
         int n = ++tableCount;
         String part = "/xl/pivotTables/pivotTable" + n + ".xml";
         write(part, CT + "pivotTable+xml", definition(table, cacheId(cache)));
         RelationshipSet rels = new RelationshipSet();
         // The table's own relationships always hold a single rId1 pointing at the cache
         // definition. This cache id must match the one writeCaches puts in the part name.
         rels.add("rId1", new Relationship("../pivotCache/pivotCacheDefinition" + cacheId(cache) + ".xml", REL + "/pivotCacheDefinition"));
         write("/xl/pivotTables/_rels/pivotTable" + n + ".xml.rels", null, rels(rels));
         // The sheet relationship id comes from sheetRels.nextId, so it does not clash with the
         // sheet's other relationships.
         String id = sheetRels.nextId();
         sheetRels.add(id, new Relationship("../pivotTables/pivotTable" + n + ".xml", REL + "/pivotTable", id, false));
         ids.add(id);
      }
      return ids;
   }

   /**
    * Writes each cache the tables written show, with its records, and relates it to the workbook
    * under ids from <code>firstId</code> on.
    */
   public void writeCaches(RelationshipSet bookRels, int firstId) throws IOException
   {
      PivotCacheWriter writer = new PivotCacheWriter(book);
      for (int i = 0; i < caches.size(); i++)
      {
         SheetModel cache = caches.get(i);
         int n = cacheId(cache);
         StringWriter sw = new StringWriter();
         // writeXml writes the definition into sw and returns the relationships it needs. A .rels
         // part is written only when that set is not empty.
         RelationshipSet rels = writer.writeXml(cache, sw, zip);
         write("/xl/pivotCache/pivotCacheDefinition" + n + ".xml", CT + "pivotCacheDefinition+xml", sw.toString().getBytes(StandardCharsets.UTF_8));
         if (rels.size() > 0)
            write("/xl/pivotCache/_rels/pivotCacheDefinition" + n + ".xml.rels", null, rels(rels));
         // Ids run consecutively from firstId in cache order. For example, firstId 5 with two
         // caches gives rId5 and rId6. The caller must pass a number that no other workbook
         // relationship uses.
         String id = "rId" + (firstId + i);
         bookRels.add(id, new Relationship("pivotCache/pivotCacheDefinition" + n + ".xml", REL + "/pivotCacheDefinition", id, false));
         // Index i of cacheRelIds belongs to index i of caches, and workbookXml relies on that
         // pairing.
         cacheRelIds.add(id);
      }
   }

   /** the pivotCaches element of the workbook part; empty when no table was written */
   public String workbookXml()
   {
      // With tables written, writeCaches must already have run, because each r:id is read from
      // cacheRelIds by the cache's index.
      if (caches.isEmpty())
         return "";
      StringBuilder b = new StringBuilder("<pivotCaches>");
      for (int i = 0; i < caches.size(); i++)
         b.append("<pivotCache cacheId=\"").append(cacheId(caches.get(i))).append("\" r:id=\"").append(cacheRelIds.get(i)).append("\"/>");
      return b.append("</pivotCaches>").toString();
   }

   private static int cacheId(SheetModel cache)
   {
      // Indices start at 0 and cache ids at 1, so the cache at index 0 is written as
      // pivotCacheDefinition1 with cacheId 1.
      return cache.getCellIndex() + 1;
   }

   /** the pivotTableDefinition part of a table */
   private byte[] definition(PivotTable table, int cacheId)
   {
      FieldSet fs = table.getPivotRange();
      SheetModel cache = fs.getCache();
      com.selnotia.util.Workbook context = cache.getCalcContext();
      CellRange area = fs.getArea();
      List<ItemSet> rows = fs.getFields(ItemSet.ROW), cols = fs.getFields(ItemSet.COLUMN), pages = fs.getFields(ItemSet.PAGE);
      int data = fs.getDataFieldCount();
      // body is the first row below the page fields, capped at the area's last row. The location
      // starts there and leaves the page fields to rowPageCount and colPageCount. For example, an
      // area spanning rows 0 to 20 with first body row 3 gives a location of rows 3 to 20.
      int body = Math.min(area.getLastRow(), fs.getFirstBodyRow());
      StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
      x.append("<pivotTableDefinition xmlns=\"").append(MAIN).append("\" name=\"").append(XmlEscape.escape(table.getName().toString()))
            .append("\" cacheId=\"").append(cacheId).append("\" dataCaption=\"Values\"");
      if (!fs.hasRowGrandTotals())
         x.append(" rowGrandTotals=\"0\"");
      if (!fs.hasColumnGrandTotals())
         x.append(" colGrandTotals=\"0\"");
      if (fs.includesHiddenItems())
         x.append(" subtotalHiddenItems=\"1\"");
      if (fs.getPageWrap() > 0)
         x.append(" pageWrap=\"").append(fs.getPageWrap()).append('"');
      if (fs.isPageOverThenDown())
         x.append(" pageOverThenDown=\"1\"");
      x.append(" createdVersion=\"3\" updatedVersion=\"3\" minRefreshableVersion=\"3\">");
      // firstDataRow is counted from body and is at least 1; firstDataCol is counted from the
      // area's first column. For example, body 3 with data from row 5 gives 2, and area column 1
      // with data from column 2 gives 1.
      x.append("<location ref=\"").append(PivotDefinition.cells(new CellRange(body, area.getFirstCol(), area.getLastRow(), area.getLastCol())))
            .append("\" firstHeaderRow=\"1\" firstDataRow=\"").append(Math.max(1, fs.getFirstDataRow() - body))
            .append("\" firstDataCol=\"").append(fs.getFirstDataColumn() - area.getFirstCol()).append('"');
      if (!pages.isEmpty())
         x.append(" rowPageCount=\"").append(fs.getPageFieldsPerColumn()).append("\" colPageCount=\"").append(fs.getPageFieldsPerRow()).append('"');
      x.append("/>");

      // Every cache field gets a pivotField, in cache order, whether the table uses it or not. A
      // field on no axis is written as an empty element, marked dataField when a data field reads
      // it.
      int fields = cache.getCellCount();
      x.append("<pivotFields count=\"").append(fields).append("\">");
      for (int f = 0; f < fields; f++)
      {
         ItemSet placed = fs.getAxisField(f);
         boolean isData = false;
         // The scan goes over all data fields; a field counts as a data field if any one of them
         // reads it.
         for (int d = 0; d < data; d++)
            isData |= fs.getDataFieldSource(d) == f;
         x.append("<pivotField");
         if (placed != null)
            x.append(" axis=\"").append(placed.getAxis() == ItemSet.ROW ? "axisRow" : placed.getAxis() == ItemSet.COLUMN ? "axisCol" : "axisPage").append('"');
         if (isData)
            x.append(" dataField=\"1\"");
         x.append(" showAll=\"0\"");
         if (placed == null)
         {
            x.append("/>");
            continue;
         }
         if (placed.getOrder() != ItemSet.ORDER_CACHE)
            x.append(" sortType=\"").append(placed.getOrder() == ItemSet.ORDER_ASCENDING ? "ascending" : "descending").append('"');
         int subtotals = placed.getSubtotals();
         if ((subtotals & ItemSet.SUBTOTAL_AUTOMATIC) == 0)
            x.append(" defaultSubtotal=\"0\"");
         // Bit fn+1 of subtotals selects function fn of PivotTableXmlReader.SUBTOTALS. It is
         // written here as an attribute and below as an item of type ITEM_TYPES[fn], so both
         // arrays must run in the same order.
         for (int fn = 0; fn < PivotTableXmlReader.SUBTOTALS.length; fn++)
            if ((subtotals & (1 << (fn + 1))) != 0)
               x.append(' ').append(PivotTableXmlReader.SUBTOTALS[fn]).append("=\"1\"");
         PivotField2 field = cache.getCell(f);
         int count = field.getItemCount();
         // The count adds Integer.bitCount(subtotals) to the field's own items, one for each
         // subtotal item appended after them.
         x.append("><items count=\"").append(count + Integer.bitCount(subtotals)).append("\">");
         for (int i = 0; i < count; i++)
         {
            x.append("<item x=\"").append(i).append('"');
            // Hidden items are matched by the label that FieldSet.itemLabel gives, not by index.
            if (placed.isItemHidden(FieldSet.itemLabel(field.getItemAt(i), context)))
               x.append(" h=\"1\"");
            x.append("/>");
         }
         if ((subtotals & ItemSet.SUBTOTAL_AUTOMATIC) != 0)
            x.append("<item t=\"default\"/>");
         for (int fn = 0; fn < PivotTableXmlReader.SUBTOTALS.length; fn++)
            if ((subtotals & (1 << (fn + 1))) != 0)
               x.append("<item t=\"").append(ITEM_TYPES[fn]).append("\"/>");
         x.append("</items>");
         // the data field the items sort by: its place, under a reference to the data pseudo-field (-2)
         if (placed.isSorted())
            x.append("<autoSortScope><pivotArea dataOnly=\"0\" outline=\"0\" fieldPosition=\"0\"><references count=\"1\">")
                  .append("<reference field=\"4294967294\" count=\"1\" selected=\"0\"><x v=\"")
                  .append(placed.getSortFieldIndex())
                  .append("\"/></reference></references></pivotArea></autoSortScope>");
         x.append("</pivotField>");
      }
      x.append("</pivotFields>");

      axis(x, "rowFields", rows, false);
      // The data pseudo-field is added to the column fields only when the table has more than one
      // data field.
      axis(x, "colFields", cols, data > 1);
      if (!pages.isEmpty())
      {
         x.append("<pageFields count=\"").append(pages.size()).append("\">");
         for (ItemSet p : pages)
         {
            x.append("<pageField fld=\"").append(p.getField()).append('"');
            // pageItem gives -1 when no item matches the page item's label, and then the item
            // attribute is left out.
            int item = pageItem(cache.getCell(p.getField()), p.getPageItem(), context);
            if (item >= 0)
               x.append(" item=\"").append(item).append('"');
            x.append(" hier=\"-1\"/>");
         }
         x.append("</pageFields>");
      }
      if (data > 0)
      {
         x.append("<dataFields count=\"").append(data).append("\">");
         for (int d = 0; d < data; d++)
         {
            // BASE_PREVIOUS and BASE_NEXT are turned into the values PivotTableXmlReader holds for
            // them; any other base item is written as its index. A negative base field is written
            // as 0.
            int base = fs.getDataFieldBaseItem(d);
            x.append("<dataField name=\"").append(XmlEscape.escape(fs.getDataFieldCaption(d))).append("\" fld=\"").append(fs.getDataFieldSource(d))
                  .append("\" subtotal=\"").append(PivotTableXmlReader.FUNCTIONS.get(fs.getDataFieldFunction(d)))
                  .append("\" showDataAs=\"").append(PivotTableXmlReader.SHOW_AS.get(fs.getDataFieldShowAs(d)))
                  .append("\" baseField=\"").append(Math.max(0, fs.getDataFieldBaseField(d)))
                  .append("\" baseItem=\"").append(base == FieldSet.BASE_PREVIOUS ? PivotTableXmlReader.BASE_PREVIOUS
                        : base == FieldSet.BASE_NEXT ? PivotTableXmlReader.BASE_NEXT : base).append("\"/>");
         }
         x.append("</dataFields>");
      }
      x.append("<pivotTableStyleInfo name=\"PivotStyleLight16\" showRowHeaders=\"1\" showColHeaders=\"1\" showRowStripes=\"0\" showColStripes=\"0\" showLastColumn=\"1\"/>");
      x.append("</pivotTableDefinition>");
      return x.toString().getBytes(StandardCharsets.UTF_8);
   }

   private static void axis(StringBuilder x, String name, List<ItemSet> fields, boolean withData)
   {
      // withData adds one to the count for the -2 entry. With no fields and no data entry, the
      // element is not written at all.
      int count = fields.size() + (withData ? 1 : 0);
      if (count == 0)
         return;
      x.append('<').append(name).append(" count=\"").append(count).append("\">");
      for (ItemSet f : fields)
         x.append("<field x=\"").append(f.getField()).append("\"/>");
      if (withData)
         x.append("<field x=\"-2\"/>");
      x.append("</").append(name).append('>');
   }

   /** the place of the page item named <code>label</code> among the cache field's items, -1 for none */
   static int pageItem(PivotField2 field, String label, com.selnotia.util.Workbook context)
   {
      // Matching ignores case and returns the first item that matches. A null label gives -1
      // without scanning.
      if (label != null)
         for (int i = 0; i < field.getItemCount(); i++)
            if (label.equalsIgnoreCase(FieldSet.itemLabel(field.getItemAt(i), context)))
               return i;
      return -1;
   }

   private void write(String name, String contentType, byte[] data) throws IOException
   {
      // Each part gets all its bytes in one write. The .rels parts pass null as the content type.
      OutputStream out = zip.openPart(name, contentType);
      out.write(data);
      out.close();
   }

   private static byte[] rels(RelationshipSet set)
   {
      StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Relationships xmlns=\"")
            .append(PKG_REL).append("\">");
      // Relationships are written in the key order of set.getAll(), each looked up again by its
      // id. Ids and targets are escaped; types are not.
      for (Object key : set.getAll().keySet())
      {
         Relationship r = set.getById((String)key);
         b.append("<Relationship Id=\"").append(XmlEscape.escape((String)key)).append("\" Type=\"").append(r.getType())
               .append("\" Target=\"").append(XmlEscape.escape(r.getTarget())).append("\"/>");
      }
      return b.append("</Relationships>").toString().getBytes(StandardCharsets.UTF_8);
   }
}
