/*
 * Turns a pivotTableDefinition element into a PivotTable on the given sheet over the given cache.
 * read works out the table's cells from the location and sets the FieldSet's grand totals and page
 * layout. It then lets place add the row, column and page fields with their order, subtotals, sort
 * field and hidden items, and sets the page items and data fields. Only after that does it add the
 * table to the sheet. Items are matched by label text, which label and FieldSet.itemLabel make
 * from cache items.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.RangeParser;
import com.selnotia.xml.XmlUtil;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the pivot table part of an xlsx file (pivotTableDefinition) into a table of its sheet over
 * the cache it names: where it stands, its fields on the row, column and page axes with their
 * order, hidden items and subtotals, the page items, its data fields and its grand totals.
 */
public final class PivotTableXmlReader
{
   /** the summary functions and the ways of showing values, in the order of FieldSet's constants */
   static final List<String> FUNCTIONS = Arrays.asList("sum", "count", "average", "max", "min", "product", "countNums",
         "stdDev", "stdDevp", "var", "varp");
   /**
    * A showDataAs value's position in this list is the show-as code passed to the FieldSet; a name
    * that is not listed falls back to 0, normal.
    */
   static final List<String> SHOW_AS = Arrays.asList("normal", "difference", "percent", "percentDiff", "runTotal",
         "percentOfRow", "percentOfCol", "percentOfTotal", "index");
   /** the subtotal attributes of a pivot field, in the order of the functions */
   static final String[] SUBTOTALS = { "sumSubtotal", "countASubtotal", "avgSubtotal", "maxSubtotal", "minSubtotal",
         "productSubtotal", "countSubtotal", "stdDevSubtotal", "stdDevPSubtotal", "varSubtotal", "varPSubtotal" };
   /** the base items that stand for the item before and after the one shown */
   static final int BASE_PREVIOUS = 1048828, BASE_NEXT = 1048829;

   /**
    * All members are static, so no instance is ever made.
    */
   private PivotTableXmlReader()
   {
   }

   /** makes the table that <code>definition</code> describes on <code>sheet</code> over <code>cache</code> */
   public static PivotTable read(WorksheetImpl sheet, Element definition, SheetModel cache) throws InvalidArgumentException
   {
      Element location = XmlUtil.getChild(definition, "location");
      // The location's ref gives only the body; the area handed to PivotTable also takes in the
      // page field rows above it.
      CellRange body = new RangeParser().parseRange(XmlUtil.getAttribute(location, "ref"));
      List<Element> pages = children(XmlUtil.getChild(definition, "pageFields"), "pageField");
      // the page fields stand above the table, in rowPageCount rows, with a blank row between
      int pageRows = XmlUtil.hasAttribute(location, "rowPageCount") ? XmlUtil.getIntAttribute(location, "rowPageCount") : pages.size();
      // Example: a body starting at row 10 with rowPageCount 2 gives top 10 - 2 - 1 = 7. Without
      // rowPageCount the number of pageField elements is used, max keeps top at 0 or more, and
      // with no page fields top is the body's first row.
      int top = pages.isEmpty() ? body.getRow1() : Math.max(0, body.getRow1() - pageRows - 1);
      String name = XmlUtil.getAttribute(definition, "name");
      // A definition without a name attribute gives a table with a null name.
      PivotTable table = new PivotTable(sheet, name == null ? null : new CharBuffer(name), cache,
            new CellRange(top, body.getCol1(), body.getRow2(), body.getCol2()));
      FieldSet fs = table.getPivotRange();
      // Grand totals are on unless the attribute says false.
      fs.setGrandTotals(flag(definition, "rowGrandTotals"), flag(definition, "colGrandTotals"));
      // A missing pageWrap means 0, and pageOverThenDown is false unless it is present and true.
      fs.setPageLayout(XmlUtil.hasAttribute(definition, "pageWrap") ? XmlUtil.getIntAttribute(definition, "pageWrap") : 0,
            XmlUtil.hasAttribute(definition, "pageOverThenDown") && XmlUtil.getBooleanAttribute(definition, "pageOverThenDown"));
      fs.setSubtotalHiddenItems(XmlUtil.hasAttribute(definition, "subtotalHiddenItems") && XmlUtil.getBooleanAttribute(definition, "subtotalHiddenItems"));
      List<Element> fields = children(XmlUtil.getChild(definition, "pivotFields"), "pivotField");
      // Row and column fields carry their pivot field index in x and page fields carry it in fld,
      // so place is told which attribute to read.
      place(fs, fields, children(XmlUtil.getChild(definition, "rowFields"), "field"), "x", ItemSet.ROW, cache);
      place(fs, fields, children(XmlUtil.getChild(definition, "colFields"), "field"), "x", ItemSet.COLUMN, cache);
      place(fs, fields, pages, "fld", ItemSet.PAGE, cache);
      // The cache's calc context turns cache items into the label text that page items are matched
      // by.
      com.selnotia.util.Workbook book = cache.getCalcContext();
      for (Element page : pages)
      {
         // A page field that place skipped has no axis field here, and a page field without an
         // item attribute gets no page item.
         ItemSet f = fs.getAxisField(XmlUtil.getIntAttribute(page, "fld"));
         if (f != null && XmlUtil.hasAttribute(page, "item"))
            f.setPageItem(itemLabel(fields, f.getField(), XmlUtil.getIntAttribute(page, "item"), cache, book));
      }
      for (Element data : children(XmlUtil.getChild(definition, "dataFields"), "dataField"))
      {
         String function = XmlUtil.getAttribute(data, "subtotal");
         // A missing subtotal attribute means sum; an unknown name gives indexOf -1, which max
         // turns into 0, so it also means sum.
         fs.addDataField(XmlUtil.getIntAttribute(data, "fld"), XmlUtil.getAttribute(data, "name"),
               Math.max(0, FUNCTIONS.indexOf(function == null ? "sum" : function)));
         String showAs = XmlUtil.getAttribute(data, "showDataAs");
         // A missing baseItem reads as the previous-item value. Both special values map to
         // FieldSet's BASE_PREVIOUS and BASE_NEXT, other numbers are kept as item indexes, and a
         // missing baseField becomes -1.
         int base = XmlUtil.hasAttribute(data, "baseItem") ? XmlUtil.getIntAttribute(data, "baseItem") : BASE_PREVIOUS;
         // getDataFieldCount() - 1 is the data field just added, so this call must follow
         // addDataField.
         fs.setDataFieldShowAs(fs.getDataFieldCount() - 1, Math.max(0, SHOW_AS.indexOf(showAs == null ? "normal" : showAs)),
               XmlUtil.hasAttribute(data, "baseField") ? XmlUtil.getIntAttribute(data, "baseField") : -1,
               base == BASE_PREVIOUS ? FieldSet.BASE_PREVIOUS : base == BASE_NEXT ? FieldSet.BASE_NEXT : base);
      }
      // The table goes onto the sheet only once all its fields and data fields are set.
      sheet.addPivotTable(table);
      return table;
   }

   /** places the fields an axis lists, with the order, subtotals and hidden items of their pivot fields */
   private static void place(FieldSet fs, List<Element> fields, List<Element> refs, String attribute, int axis, SheetModel cache)
   {
      com.selnotia.util.Workbook book = cache.getCalcContext();
      for (Element ref : refs)
      {
         int index = XmlUtil.getIntAttribute(ref, attribute);
         // -2 is the data pseudo-field, which the layout places itself
         if (index < 0 || index >= fields.size() || index >= cache.getCellCount())
            continue;
         Element field = fields.get(index);
         ItemSet f = fs.addField(index, axis);
         String sort = XmlUtil.getAttribute(field, "sortType");
         // Any sortType other than ascending or descending, a missing one included, keeps cache
         // order.
         f.setOrder("ascending".equals(sort) ? ItemSet.ORDER_ASCENDING : "descending".equals(sort) ? ItemSet.ORDER_DESCENDING
               : ItemSet.ORDER_CACHE);
         // defaultSubtotal counts as true when it is absent.
         int subtotals = flag(field, "defaultSubtotal") ? ItemSet.SUBTOTAL_AUTOMATIC : ItemSet.SUBTOTAL_NONE;
         for (int fn = 0; fn < SUBTOTALS.length; fn++)
            if (XmlUtil.getBooleanAttribute(field, SUBTOTALS[fn]))
               subtotals |= 1 << (fn + 1);
         f.setSubtotals(subtotals);
         // sorted by a data field: the autoSortScope's reference to the data pseudo-field (-2) names it
         Element scope = XmlUtil.getChild(XmlUtil.getChild(XmlUtil.getChild(field, "autoSortScope"), "pivotArea"), "references");
         for (Element sortRef : children(scope, "reference"))
            if ((int)(long)XmlUtil.getDoubleAttribute(sortRef, "field") == -2 && XmlUtil.getChild(sortRef, "x") != null)
               f.setSortField(XmlUtil.getIntAttribute(XmlUtil.getChild(sortRef, "x"), "v"));
         List<Element> items = children(XmlUtil.getChild(field, "items"), "item");
         for (Element item : items)
            if (XmlUtil.getBooleanAttribute(item, "h") && XmlUtil.hasAttribute(item, "x"))
               f.setItemHidden(label(cache, index, XmlUtil.getIntAttribute(item, "x"), book), true);
      }
   }

   /** the text of the page item: item <code>item</code> of the pivot field, which points at a cache item */
   private static String itemLabel(List<Element> fields, int field, int item, SheetModel cache, com.selnotia.util.Workbook book)
   {
      // A field past the pivotFields list, an item past that field's items, or an item without x
      // all fall back to using item directly as the cache item index.
      List<Element> items = field < fields.size() ? children(XmlUtil.getChild(fields.get(field), "items"), "item") : null;
      int x = items != null && item < items.size() && XmlUtil.hasAttribute(items.get(item), "x")
            ? XmlUtil.getIntAttribute(items.get(item), "x") : item;
      return label(cache, field, x, book);
   }

   private static String label(SheetModel cache, int field, int item, com.selnotia.util.Workbook book)
   {
      PivotField2 f = cache.getCell(field);
      // An index outside the cache field's items gives itemLabel a null item.
      return FieldSet.itemLabel(item >= 0 && item < f.getItemCount() ? f.getItemAt(item) : null, book);
   }

   /** an attribute that is true unless it says otherwise */
   private static boolean flag(Element e, String name)
   {
      return !XmlUtil.hasAttribute(e, name) || XmlUtil.getBooleanAttribute(e, name);
   }

   private static List<Element> children(Element parent, String name)
   {
      java.util.ArrayList<Element> list = new java.util.ArrayList<Element>();
      // A missing parent gives an empty list, so absent sections such as pageFields or dataFields
      // simply add nothing.
      if (parent == null)
         return list;
      NodeList nodes = XmlUtil.getChildren(parent, name);
      for (int i = 0; i < nodes.getLength(); i++)
         list.add((Element)nodes.item(i));
      return list;
   }
}
