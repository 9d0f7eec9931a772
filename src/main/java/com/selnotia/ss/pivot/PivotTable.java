/*
 * Keeps one pivot table over a pivot cache: its placed axis fields, its data fields, its page
 * layout and texts, and the cell area it covers, and writes it into a sheet. Fields placed with
 * addField are handed to the row and column drop zones or the page area, and layout drives those
 * through buildZones, which feeds every cache record passing the filters into the lines and the
 * value axis. Every change that alters the shape sets the dirty flag, and only the end of layout
 * clears it. lookup and lookupByFields answer GETPIVOTDATA straight from the cache records, not
 * from the written cells, matching item texts without regard to case.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.CopyContext;

import java.util.ArrayList;

/**
 * A pivot table on a sheet as formulas read it: the cache it shows, the cells it covers and its
 * data fields, each summarizing one field of the cache. GETPIVOTDATA asks it for the value of a
 * data field over the records whose fields hold the items named.
 */
public class PivotTable implements PivotRange, PivotModel
{
   /** the ways a data field summarizes its records */
   public static final int SUM = 0, COUNT = 1, AVERAGE = 2, MAX = 3, MIN = 4, PRODUCT = 5, COUNT_NUMS = 6,
         STDDEV = 7, STDDEVP = 8, VAR = 9, VARP = 10;
   /** the ways a data field shows its values: as they are, or against a base item, a running total or a total */
   public static final int SHOW_NORMAL = 0, SHOW_DIFFERENCE = 1, SHOW_PERCENT = 2, SHOW_PERCENT_DIFFERENCE = 3,
         SHOW_RUNNING_TOTAL = 4, SHOW_PERCENT_OF_ROW = 5, SHOW_PERCENT_OF_COLUMN = 6, SHOW_PERCENT_OF_TOTAL = 7,
         SHOW_INDEX = 8;
   /** the base item of SHOW_DIFFERENCE and the percentages: the item before or after the one shown */
   public static final int BASE_PREVIOUS = -1, BASE_NEXT = -2;

   /**
    * The cache is shared, not copied: every record and field index the table uses is read from it
    * live, so indices held in data and axis fields are cache field indices.
    */
   private final SheetModel cache;
   /**
    * A private copy of the range the table covers; layout rewrites it each time, while the
    * destination fields below stay fixed.
    */
   private final CellRange area;
   /**
    * The order of this list is the order of the data fields everywhere else, including the index
    * the value axis reports in renameField.
    */
   private final ArrayList<DataField> dataFields = new ArrayList<DataField>();
   /**
    * Every placed field in the order it was placed, across all axes; getFields filters it by axis,
    * so that order becomes outermost first on each axis.
    */
   private final ArrayList<ItemSet> axisFields = new ArrayList<ItemSet>();
   private boolean rowGrandTotals = true, columnGrandTotals = true;
   /** the totals take in the items hidden from the table too */
   private boolean subtotalHiddenItems;
   /** the cell the table is placed at: its page fields, or its first row when it has none */
   private final int destRow, destCol;
   /** the sheet of the table is being deleted: formulas find no cell of it any more */
   private boolean deleted;
   /** the texts shown for an item with no text, and for a blank item */
   private CharBuffer missingLabel, blankLabel = new CharBuffer("(blank)");
   /** the table's cells no longer show it as it stands: it must be laid out again */
   private boolean dirty = true;
   /**
    * Created on first use by getCollator and then kept, so getBook and getCollator always hand
    * back the same instance.
    */
   private com.selnotia.util.LockingContext collator;
   private final PivotFieldInfo valueAxis = new PivotFieldInfo(this);
   private final PivotOptions options = new PivotOptions();
   /** the formula buffers not in use: evaluating a calculated field may need one per nesting level */
   private final ArrayList<FormulaParser> ruleBuffers = new ArrayList<FormulaParser>();
   /** a formula of the table's data refers back to the cell it computes */
   private boolean circularReference;
   /** page fields to a column (or, running across first, to a row) before the next; 0 puts all in one */
   private int pageWrap;
   /** page fields run across a row first rather than down a column */
   private boolean pageAcross;
   /** missing items show while nothing is chosen in a page field; a page field choosing several shows the multiple-items text */
   private boolean hideDetail;
   private CharBuffer multipleItemsLabel = new CharBuffer("(Multiple Items)");
   private StyleResolver styles;
   /** the sheet the table was laid out on last, null before */
   private WorksheetImpl sheet;
   /** the row and column zones, holding the fields of the row and column axes */
   private PivotDropZone rowZone, columnZone;
   /** the area of the page fields, which lays them out and writes them above the table */
   private PageFieldArea pageArea;
   /** the fields of the cache that stand on no axis, by cache index, as zones get them */
   private final java.util.HashMap<Integer, ItemSet> freeFields = new java.util.HashMap<Integer, ItemSet>();
   /** a field had too many items to be laid out and was dropped */
   private boolean overflow;
   /** whether the column fields show a header row, and whether outer labels merge over their lines */
   private boolean columnHeader = true, mergeLabels;
   private String dataCaption = "Data";
   /**
    * Built on first call to getFormatProvider and kept for the life of the table.
    */
   private FormatProvider formats;

   /**
    * One data field: the cache field it summarizes, an optional display name (null means the
    * caption is built from the function and field name), the function constant and the show-as
    * settings.
    */
   private static final class DataField
   {
      final int field;
      String name;
      int function;
      int showAs;
      /**
       * -1 means no base field; the base item starts at the previous item, which only matters once
       * showAs names a way that needs a base.
       */
      int baseField = -1;
      int baseItem = BASE_PREVIOUS;

      DataField(int field, String name, int function)
      {
         this.field = field;
         this.name = name;
         this.function = function;
      }
   }

   public PivotTable(SheetModel cache, CellRange area)
   {
      this.cache = cache;
      // The range is copied so later changes to the caller's range do not move the table; the
      // destination is taken once from its first cell and never changes, even when layout grows or
      // shrinks the area.
      this.area = new CellRange(area);
      this.destRow = area.getFirstRow();
      this.destCol = area.getFirstCol();
   }

   public SheetModel getCache()
   {
      return cache;
   }

   public CellRange getArea()
   {
      return area;
   }

   /** the table's copy for a copy made in <code>info</code>: its duplicate */
   public PivotTable copy(CopyContext info)
   {
      return duplicate(info);
   }

   public boolean contains(int row, int col)
   {
      // Bounds are inclusive on both ends, and a table flagged deleted answers false for every
      // cell, so formulas no longer find it.
      return !deleted && row >= area.getFirstRow() && row <= area.getLastRow() && col >= area.getFirstCol() && col <= area.getLastCol();
   }

   /** the text shown for an item with no text; null shows the blank label */
   public CharBuffer getMissingLabel()
   {
      return missingLabel;
   }

   public void setMissingLabel(String label)
   {
      // A null label stays null rather than becoming an empty buffer, which getMissingLabel
      // documents as falling back to the blank label.
      missingLabel = label == null ? null : new CharBuffer(label);
   }

   /** the text a page field shows when several of its items are chosen */
   public CharBuffer getMultipleItemsLabel()
   {
      return multipleItemsLabel;
   }

   public void setMultipleItemsLabel(String label)
   {
      multipleItemsLabel = new CharBuffer(label);
   }

   /** whether missing items are shown while a page field shows all, and the multiple-items text is not */
   public boolean isHideDetail()
   {
      return hideDetail;
   }

   public void setHideDetail(boolean hideDetail)
   {
      this.hideDetail = hideDetail;
   }

   /**
    * Whether the item named <code>oldName</code> may be named <code>newName</code>: no field of
    * the cache has that name. A new name marks the table for a new layout.
    */
   public boolean addFieldByName(String oldName, String newName)
   {
      // The name check runs first, so the answer is false whenever some cache field already
      // carries newName; only a name that actually differs from oldName marks the layout dirty.
      if (cache.findCell(new CharBuffer(newName)) != null)
         return false;
      if (!newName.equals(oldName))
         markAllDirty();
      return true;
   }

   public CharBuffer getBlankLabel()
   {
      return blankLabel;
   }

   public void setBlankLabel(String label)
   {
      blankLabel = label == null ? null : new CharBuffer(label);
   }

   /** the collation texts of the table's items compare in */
   public com.selnotia.util.LockingContext getCollator()
   {
      if (collator == null)
         collator = new com.selnotia.util.LockingContext();
      return collator;
   }

   /** the table changed: its cells must be laid out again */
   public void markAllDirty()
   {
      dirty = true;
   }

   public boolean isDirty()
   {
      return dirty;
   }

   /** flags the table as going with its sheet (or back); a deleted table contains no cell */
   public void markDeleted(boolean deleted)
   {
      this.deleted = deleted;
   }

   public boolean isDeleted()
   {
      return deleted;
   }

   /** adds a data field that summarizes field <code>field</code> of the cache, shown as <code>name</code> */
   public void addDataField(int field, String name, int function)
   {
      dataFields.add(new DataField(field, name, function));
   }

   public int getDataFieldCount()
   {
      return dataFields.size();
   }

   /** sets how the i-th data field shows its values, against item <code>baseItem</code> of cache field <code>baseField</code> where the way needs one */
   public void setDataFieldShowAs(int i, int showAs, int baseField, int baseItem)
   {
      DataField d = dataFields.get(i);
      d.showAs = showAs;
      d.baseField = baseField;
      d.baseItem = baseItem;
   }

   public void setDataFieldFunction(int i, int function)
   {
      dataFields.get(i).function = function;
   }

   public int getDataFieldShowAs(int i)
   {
      return dataFields.get(i).showAs;
   }

   public int getDataFieldBaseField(int i)
   {
      return dataFields.get(i).baseField;
   }

   public int getDataFieldBaseItem(int i)
   {
      return dataFields.get(i).baseItem;
   }

   /**
    * Places cache field <code>field</code> last on the row, column or page axis (ItemSet.ROW,
    * COLUMN, PAGE), taking it off the axis it stood on.
    */
   public ItemSet addField(int field, int axis)
   {
      // Removing first keeps each cache field on at most one axis: placing a row field on the
      // column axis moves it rather than duplicating it.
      removeField(field);
      ItemSet f = new ItemSet(this, field, axis);
      axisFields.add(f);
      // Only the row, column and page axes hand the field to a zone or the page area; any other
      // axis value leaves it in the list with no owner.
      if (axis == ItemSet.ROW || axis == ItemSet.COLUMN)
         (axis == ItemSet.ROW ? getRowZone() : getColumnZone()).addFieldQuietly(f);
      else if (axis == ItemSet.PAGE)
         getPageArea().addItemQuietly(f);
      return f;
   }

   /** takes cache field <code>field</code> off its axis */
   public void removeField(int field)
   {
      // Walking backwards lets entries be removed without skipping the ones after them, and
      // removes every entry for the field, not just the first.
      for (int i = axisFields.size(); --i >= 0;)
         if (axisFields.get(i).getField() == field)
         {
            // The field is detached from the zone or page area that owns it before it leaves the
            // list, so the zone stops laying it out.
            if (axisFields.get(i).getOwner() != null)
               axisFields.get(i).getOwner().detachField(axisFields.get(i));
            axisFields.remove(i);
         }
   }

   /** the fields on <code>axis</code>, outermost first */
   public ArrayList<ItemSet> getFields(int axis)
   {
      ArrayList<ItemSet> list = new ArrayList<ItemSet>();
      for (ItemSet f : axisFields)
         if (f.getAxis() == axis)
            list.add(f);
      return list;
   }

   /** the table's field over cache field <code>field</code> */
   public Cell getCell(int field)
   {
      return getPivotField(field);
   }

   /** the table's field over the cache field <code>source</code>, null when it is no field of the table's cache */
   public Cell findCell(PivotField2 source)
   {
      int i = source.getLegacyNewIndex();
      // The index is trusted only when the cache holds this very object at that index, so a field
      // of another cache, or one whose index is stale, yields null.
      return i >= 0 && i < cache.getCellCount() && cache.getCell(i) == source ? getPivotField(i) : null;
   }

   /** the axis field placed for cache field <code>field</code>, null when it stands on no axis */
   public ItemSet getAxisField(int field)
   {
      for (ItemSet f : axisFields)
         if (f.getField() == field)
            return f;
      return null;
   }

   /** the data fields as the value axis shows them */
   public PivotFieldInfo getValueAxis()
   {
      return valueAxis;
   }

   public PivotOptions getOptions()
   {
      return options;
   }

   /** the data fields of the table */
   public PivotFieldInfo getDataFields()
   {
      return valueAxis;
   }

   /** the field that stands for all the data fields on the row or column axis */
   public PivotFieldInfo.Item getDataItem()
   {
      return valueAxis.getItem();
   }

   /** moves the data field at <code>from</code> to <code>to</code> */
   void moveDataField(int from, int to)
   {
      // The removal happens before the insert, so <code>to</code> counts in the shortened list:
      // with [A, B, C], moving 0 to 2 gives [B, C] and then [B, C, A].
      dataFields.add(to, dataFields.remove(from));
      markAllDirty();
   }

   /** a field was renamed: a data field shows under the new name */
   void renameField(Cell field, CharBuffer name)
   {
      // The value axis position is used as the index into dataFields, so both must list the data
      // fields in the same order; a field that is no data field only marks the table dirty.
      int i = valueAxis.indexOf(field);
      if (i >= 0)
         dataFields.get(i).name = name == null ? null : name.toString();
      markAllDirty();
   }

   /** the zone of the row fields */
   public PivotDropZone getRowZone()
   {
      if (rowZone == null)
         rowZone = new PivotDropZone(this, true);
      return rowZone;
   }

   /** the zone of the column fields */
   public PivotDropZone getColumnZone()
   {
      if (columnZone == null)
         columnZone = new PivotDropZone(this, false);
      return columnZone;
   }

   /** the area of the page fields */
   public PageFieldArea getPageArea()
   {
      if (pageArea == null)
         pageArea = new PageFieldArea(this);
      return pageArea;
   }

   public PivotDropZone getRowArea()
   {
      return getRowZone();
   }

   public PivotDropZone getColumnArea()
   {
      return getColumnZone();
   }

   /** the zone the data fields stand in: that of the data field, the column zone while it stands in none */
   public PivotDropZone getDataZone()
   {
      CellFormat owner = getDataItem().getOwner();
      // When the data item belongs to no zone (one data field or none) the column zone is
      // reported, matching buildZones, which places several data fields in the columns.
      return owner instanceof PivotDropZone ? (PivotDropZone) owner : getColumnZone();
   }

   /** the sheet the table was laid out on last, null before */
   public WorksheetImpl getSheet()
   {
      return sheet;
   }

   /** the sheet the table's formulas are evaluated on: the one it stands on */
   public WorksheetImpl getEvaluationContext()
   {
      return getSheet();
   }

   /** the cells the table covers below its page fields: its captions, headers, items and values */
   public RowTarget getTableRange()
   {
      return getSourceRange();
   }

   /** clears the cells of <code>r</code> on the table's sheet */
   public void clearRange(RowTarget r)
   {
      // Before the first layout there is no sheet and nothing is cleared.
      if (sheet != null)
         sheet.clearRangeCells(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
   }

   public FormatProvider getFormatProvider()
   {
      if (formats == null)
         formats = new FormatProvider(this);
      return formats;
   }

   /** the cache the table summarizes: its fields (by index) and records */
   public SheetModel getSource()
   {
      return cache;
   }

   public int getSourceFieldCount()
   {
      return cache.getCellCount();
   }

   /** the number of calculated fields of the cache */
   public int getCalculatedCount()
   {
      int n = 0;
      for (int i = 0; i < cache.getCellCount(); i++)
         if (cache.getCell(i) instanceof FormulaField)
            n++;
      return n;
   }

   /** the field of the table over cache field <code>field</code>: its axis field, or one standing on no axis yet */
   public ItemSet getPivotField(int field)
   {
      ItemSet f = getAxisField(field);
      // A placed axis field always wins; otherwise one ItemSet with axis 0 per cache field is
      // created once and reused on later calls.
      return f != null ? f : freeFields.computeIfAbsent(field, k -> new ItemSet(this, k, 0));
   }

   /** the index of the cache field named <code>name</code>, -1 when none is */
   public int findField(CharBuffer name)
   {
      PivotField2 f = cache.findCell(name);
      return f != null ? f.getLegacyNewIndex() : -1;
   }

   /** whether a record holding the items of <code>record</code> (by cache field) passes the filters of the axis fields */
   public boolean accepts(PivotItemArray record)
   {
      for (ItemSet f : axisFields)
         if (f.getField() < record.size() && !f.accepts(itemLabel(record.get(f.getField()), cache.getCalcContext())))
            return false;
      return true;
   }

   public boolean isOverflow()
   {
      return overflow;
   }

   public void setOverflow(boolean overflow)
   {
      this.overflow = overflow;
   }

   public boolean showsColumnHeader()
   {
      return columnHeader;
   }

   public void setShowColumnHeader(boolean show)
   {
      columnHeader = show;
   }

   public boolean isMergeLabels()
   {
      return mergeLabels;
   }

   public void setMergeLabels(boolean merge)
   {
      mergeLabels = merge;
   }

   /** the caption of the data field while several stand on an axis */
   public String getDataCaption()
   {
      return dataCaption;
   }

   public void setDataCaption(String caption)
   {
      dataCaption = caption;
   }

   /** the collation texts of the table compare in */
   public com.selnotia.util.LockingContext getBook()
   {
      return getCollator();
   }

   /** whether the table's cells must be laid out again */
   public void setChanged(boolean changed)
   {
      dirty = changed;
   }

   /** lays the table out again on its sheet, or marks it to be when it has none yet */
   public void recalculate() throws com.selnotia.util.InvalidArgumentException
   {
      if (sheet != null)
         layout(sheet);
      else
         markAllDirty();
   }

   /**
    * A copy of the table over the same cells, with its fields and options, over the copy of its
    * cache made in <code>cc</code> (the same cache when the copy holds none).
    */
   public PivotTable duplicate(com.selnotia.util.CopyContext cc)
   {
      SheetModel copy = cacheFor(cc);
      // The subclass is kept, so duplicating a FieldSet yields a FieldSet.
      PivotTable t = this instanceof FieldSet ? new FieldSet(copy, area) : new PivotTable(copy, area);
      for (DataField d : dataFields)
      {
         t.addDataField(d.field, d.name, d.function);
         // The new data field is always the last, so its index is the count minus one; showAs and
         // the base are copied with it.
         t.setDataFieldShowAs(t.getDataFieldCount() - 1, d.showAs, d.baseField, d.baseItem);
      }
      for (ItemSet f : axisFields)
         t.addField(f.getField(), f.getAxis()).copySettings(f);
      t.setGrandTotals(rowGrandTotals, columnGrandTotals);
      t.subtotalHiddenItems = subtotalHiddenItems;
      // Page layout goes through copyPageSettings, which also marks the copy dirty, so it is laid
      // out afresh before being shown.
      t.deleted = deleted;
      t.missingLabel = missingLabel;
      t.blankLabel = blankLabel;
      t.copyPageSettings(this);
      t.columnHeader = columnHeader;
      t.mergeLabels = mergeLabels;
      t.dataCaption = dataCaption;
      // The copy points at the same sheet; duplicateOn replaces it with the copied sheet.
      t.sheet = sheet;
      return t;
   }

   /**
    * The cache of the duplicate made in <code>cc</code>: the copy of the cache held there; for a
    * copy into another book, a copy of the cache added to that book and held in <code>cc</code> for
    * the other tables over the cache, whose source range on the sheet copied lies on that sheet's copy.
    */
   private SheetModel cacheFor(com.selnotia.util.CopyContext cc)
   {
      SheetModel copy = (SheetModel) cache.getCopy(cc);
      // The book-level copy below happens only when the copy context is the sheet kind, the copy
      // crosses books, and the cache was not already copied there; in every other case the cache's
      // own answer is used.
      if (copy != cache || !(cc instanceof com.selnotia.ss.CopyContext) || !((com.selnotia.ss.CopyContext) cc).isCrossWorkbook())
         return copy;
      com.selnotia.ss.CopyContext sc = (com.selnotia.ss.CopyContext) cc;
      PivotManager caches = sc.getTargetBook().getPivotCache();
      // A new cache is added to the target book and filled from this one; the copy context is
      // passed so the other tables over this cache can find the same copy.
      copy = caches.addModel();
      copy.copy(cache, cc);
      // the copy numbered the fields and items of both caches for itself: they take their places back
      for (SheetModel m : new SheetModel[] {cache, copy})
         for (int i = 0; i < m.getFieldCount(); i++)
         {
            m.getField(i).setLegacyNewIndex(i);
            for (int k = 0; k < m.getField(i).getCount(); k++)
               m.getField(i).getItemAt(k).setLegacyNewIndex(k);
         }
      // The source book's cache list is renumbered after the indices are reset.
      cache.getBook().getPivotCache().renumber();
      // Only a cache whose source is a range in a book yields a range; any other source skips the
      // retargeting.
      com.selnotia.ss.CellValue range = cache.getSource() instanceof com.selnotia.ss.BookSource ? ((com.selnotia.ss.BookSource) cache.getSource()).resolveCell(cache.getBook()) : null;
      // When the source range lies on the sheet being copied, the copy's source moves to the same
      // cells on the target sheet, so the copied table summarizes the copied data rather than the
      // original sheet.
      if (range != null && range.getSheet() == sc.getSourceSheet())
      {
         CellRange at = new CellRange();
         range.fillRange(at);
         copy.setSource(new com.selnotia.ss.BookSource(new PivotDefinition.SheetArea(sc.getTargetSheet(), at), PivotDefinition.reference(sc.getTargetSheet(), at)));
      }
      // The shared state of the cache is then applied to the copy with the same context.
      cache.applyShared(copy, cc);
      return copy;
   }

   /** the table's duplicate on <code>copy</code>, a copy of its sheet, where it lays itself out */
   public FieldSet duplicateOn(WorksheetImpl copy, com.selnotia.util.CopyContext cc)
   {
      PivotTable t = duplicate(cc);
      // The duplicate is moved to the copied sheet only if the original has been laid out; an
      // unlaid table stays without a sheet.
      t.sheet = sheet == null ? null : copy;
      return (FieldSet) t;
   }

   /** the items of one record of the cache, by cache field */
   public static class PivotItemArray extends com.selnotia.util.ObjectArray
   {
      /**
       * Holds one Value per cache field index; buildZones sizes it to the field count and refills
       * it for each record.
       */
      public PivotItemArray()
      {
         super(Value.class);
      }

      @Override
      public Value get(int index)
      {
         return (Value) super.get(index);
      }
   }

   /** the book the cache belongs to */
   public com.selnotia.ss.Workbook getWorkbook()
   {
      return cache.getBook();
   }

   /** a buffer for the references of a cache formula while it is evaluated; hand it back with releaseRuleBuffer */
   public FormulaParser obtainRuleBuffer(boolean shared)
   {
      // Buffers are reused last-in first-out; a new one is made only when the pool is empty, so
      // nested calculated fields each get their own.
      FormulaParser buffer = ruleBuffers.isEmpty() ? new FormulaParser(cache, shared) : ruleBuffers.remove(ruleBuffers.size() - 1);
      // The shared flag is set again because a pooled buffer keeps whatever flag it was last used
      // with.
      buffer.setShared(shared);
      return buffer;
   }

   public void releaseRuleBuffer(FormulaParser buffer)
   {
      // A released buffer is cleared before it goes back, so the next caller starts with no
      // references left over; each obtain should be paired with one release.
      buffer.clear();
      ruleBuffers.add(buffer);
   }

   public boolean isCircularReference()
   {
      return circularReference;
   }

   public void setCircularReference(boolean circular)
   {
      circularReference = circular;
   }

   /** the cache the table summarizes, with its calculated fields and items */
   public SheetModel getPivotSheet()
   {
      return cache;
   }

   /** the number format the cache field of <code>f</code> carries from its source, null when none */
   public com.selnotia.util.NumFormat resolveValueRange(ItemSet f)
   {
      // Reads the format from the cache field at the field's index; a missing cache field gives
      // null.
      PivotField2 c = cache.getCell(f.getField());
      return c != null ? c.getFormat() : null;
   }

   /** the number of fields placed on the row, column and page axes */
   public int getFieldCount()
   {
      return axisFields.size();
   }

   /** the i-th placed axis field, in the order they were placed */
   public ItemSet getFieldAt(int i)
   {
      return axisFields.get(i);
   }

   /** the number of fields on the axis (ChartShape reads the row and column counts) */
   public int getFieldCount(Axis axis)
   {
      // Any axis other than row or column is counted as the page axis.
      return getFields(axis == Axis.ROW ? ItemSet.ROW : axis == Axis.COLUMN ? ItemSet.COLUMN : ItemSet.PAGE).size();
   }

   /** whether a grand total row closes the rows, and a grand total column the columns */
   public void setGrandTotals(boolean rows, boolean columns)
   {
      rowGrandTotals = rows;
      columnGrandTotals = columns;
   }

   public boolean hasRowGrandTotals()
   {
      return rowGrandTotals;
   }

   public boolean isRowGrandTotal()
   {
      return rowGrandTotals;
   }

   public boolean isColumnGrandTotal()
   {
      return columnGrandTotals;
   }

   public boolean hasColumnGrandTotals()
   {
      return columnGrandTotals;
   }

   /** the page layout: <code>wrap</code> fields to a column (to a row when <code>across</code>), 0 for all in one */
   public void setPageLayout(int wrap, boolean across)
   {
      pageWrap = wrap;
      pageAcross = across;
      markAllDirty();
   }

   /** takes over the page layout and page texts of <code>t</code> */
   private void copyPageSettings(PivotTable t)
   {
      setPageLayout(t.pageWrap, t.pageAcross);
      hideDetail = t.hideDetail;
      multipleItemsLabel = t.multipleItemsLabel;
   }

   /** the page fields to a column (to a row when they run across first) before the next; 0 for all in one */
   public int getPageWrap()
   {
      return pageWrap;
   }

   /** the page fields in one line: the wrap count, or all of them */
   public int getPageColumns()
   {
      int n = getFields(ItemSet.PAGE).size();
      // A wrap of 0 or less, or one beyond the field count, puts all page fields in one line: with
      // 5 page fields, a wrap of 2 gives 2, while 0 or 7 gives 5.
      return pageWrap <= 0 || pageWrap > n ? n : pageWrap;
   }

   /** whether page fields run across a row first; when not, they run down a column first */
   public boolean isPageOverThenDown()
   {
      return pageAcross;
   }

   /** the rows the page fields take */
   public int getPageFieldsPerColumn()
   {
      int n = getFields(ItemSet.PAGE).size(), line = getPageColumns();
      // Running down, the line length is the row count; running across, it is the number of lines,
      // rounded up: 5 fields with lines of 2 take 2 rows down, or (5 + 2 - 1) / 2 = 3 rows across.
      return !pageAcross || line == 0 ? line : (n + line - 1) / line;
   }

   /** the page fields side by side in a row */
   public int getPageFieldsPerRow()
   {
      int n = getFields(ItemSet.PAGE).size(), line = getPageColumns();
      // The mirror of the rows count: running across, a line is a row of fields; running down, the
      // column count is the number of lines, 3 for 5 fields wrapped at 2.
      return pageAcross || line == 0 ? line : (n + line - 1) / line;
   }

   /** gives the page fields a block of <code>rows</code> by <code>columns</code>: it sets the wrap count; 0 puts all in one line */
   public void setBodySize(int rows, int columns)
   {
      // Only one of the two sizes is kept, the one along the direction the fields run; the other
      // follows from the field count.
      pageWrap = pageAcross ? columns : rows;
      markAllDirty();
   }

   /** the cells of the table below its page fields: its captions, headers, items and values */
   public com.selnotia.spreadsheet.RowTarget getSourceRange()
   {
      int top = getFirstBodyRow();
      // Math.max keeps the range from inverting when the area is shorter or narrower than the body
      // start: a body starting at row 7 over an area ending at row 5 gives rows 7 to 7.
      return new com.selnotia.spreadsheet.RowTarget(top, destCol, Math.max(top, area.getLastRow()), Math.max(destCol, area.getLastCol()));
   }

   /** the styles the table's cells are written in */
   public StyleResolver getStyleResolver()
   {
      if (styles == null)
         styles = new StyleResolver(this);
      return styles;
   }

   /** whether the totals take in the items hidden from the table too */
   public boolean includesHiddenItems()
   {
      return subtotalHiddenItems;
   }

   public void setSubtotalHiddenItems(boolean on)
   {
      subtotalHiddenItems = on;
   }

   public int getDestinationRow()
   {
      return destRow;
   }

   /** the first row of the table below its page fields: the row of its captions */
   public int getFirstBodyRow()
   {
      int pages = getFields(ItemSet.PAGE).size();
      // Page fields take their rows plus one spacer row: at destination row 4 with 5 page fields
      // wrapped down at 2, the body starts at 4 + 2 + 1 = 7.
      return pages == 0 ? destRow : destRow + getPageFieldsPerColumn() + 1;
   }

   /** the cells a table with no field keeps for its drop areas: the column area in its first row, the row area in its first column */
   private static final int EMPTY_ROWS = 18, EMPTY_COLUMNS = 3;

   /** the first row of values, below the captions and the column headers; below the first row in a table with no field */
   public int getFirstDataRow()
   {
      // A table with neither axis nor data fields reserves only its caption row before the data
      // row.
      if (axisFields.isEmpty() && dataFields.isEmpty())
         return getFirstBodyRow() + 1;
      // One header row per column field plus one for the data field row when several data fields
      // stand in the columns, and never fewer than one: 2 column fields and 3 data fields give 3,
      // no column field and one data field give 1.
      int headerRows = Math.max(1, getFields(ItemSet.COLUMN).size() + (dataFields.size() > 1 ? 1 : 0));
      return getFirstBodyRow() + 1 + headerRows;
   }

   /** the first column of values, right of the row items */
   public int getFirstDataColumn()
   {
      // At least one column is kept for row labels: destination column 2 with 3 row fields gives
      // 5; with none it gives 3.
      return destCol + Math.max(1, getFields(ItemSet.ROW).size());
   }

   public int getDestinationColumn()
   {
      return destCol;
   }

   /**
    * Writes the table into the cells of <code>sheet</code> from its destination on, after
    * clearing the cells it covered, and makes the cells written its area.
    */
   public void layout(com.selnotia.ss.WorksheetImpl sheet) throws com.selnotia.util.InvalidArgumentException
   {
      this.sheet = sheet;
      // The old area is cleared first so cells from a larger previous layout do not linger after
      // the table shrinks.
      sheet.clearRangeCells(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
      if (axisFields.isEmpty() && dataFields.isEmpty())
      {
         // A table with no fields takes a fixed block of EMPTY_ROWS by EMPTY_COLUMNS from its
         // destination for its drop areas.
         area.set(destRow, destCol, destRow + EMPTY_ROWS - 1, destCol + EMPTY_COLUMNS - 1);
         layoutAreas();
      }
      else
      {
         // TableLayout writes the body and reports the cells it used; the zones are then built and
         // the page fields written above it.
         area.set(new TableLayout(this).write(sheet, destRow, destCol));
         buildZones();
         PageFieldArea pages = getPageArea();
         pages.layout();
         pages.render();
         RowTarget r = pages.getRange();
         // The area grows upward to the top row of the page fields and rightward to their last
         // column, but only when page fields exist and their range has a row set.
         if (pages.getFieldCount() > 0 && r.getRow1() >= 0)
            area.set(Math.min(area.getFirstRow(), r.getRow1()), area.getFirstCol(), area.getLastRow(),
                  Math.max(area.getLastCol(), r.getCol2()));
      }
      // Cleared only after every step succeeded; if a step throws, the table stays dirty and is
      // laid out again later.
      dirty = false;
   }

   /**
    * Builds the lines of the row and column zones over the records the table shows, the data
    * fields totalling each row line, and sets the zones' cells from the layout.
    */
   void buildZones() throws com.selnotia.util.InvalidArgumentException
   {
      PivotDropZone rows = getRowZone(), cols = getColumnZone();
      // several data fields stand as the last level of the columns
      PivotFieldInfo.Item data = getDataItem();
      // Several data fields are placed as the last column field, and a single data field is taken
      // out of whatever zone holds it, so the zones see the right levels before they build.
      if (getDataFieldCount() > 1 && data.getOwner() == null)
         cols.addFieldQuietly(data);
      else if (getDataFieldCount() <= 1 && data.getOwner() != null)
         data.getOwner().removeField(data, false);
      // Both zones are prepared and built before any record is fed in, and the value axis is reset
      // to the row zone's lines.
      rows.prepare();
      cols.prepare();
      rows.build();
      cols.build();
      valueAxis.resetZone(rows);
      PivotItemArray record = new PivotItemArray();
      // One record array is sized once and overwritten per record; a missing cache field leaves
      // null at its index.
      record.setSize(cache.getCellCount(), true);
      // Records are counted by the cache's getRevision value and read by visible item.
      for (int r = 0; r < cache.getRevision(); r++)
      {
         for (int f = 0; f < cache.getCellCount(); f++)
            record.set(f, cache.getCell(f) != null ? cache.getCell(f).getVisibleItem(r) : null);
         // A record must pass the table's field filters and both zones' filters, or it adds to no
         // line.
         if (!accepts(record) || !rows.accepts(record) || !cols.accepts(record))
            continue;
         // Each row line the record falls in, and each child line of it that is not a blank line,
         // receives the record in the value axis.
         ItemChain.ChainList lines = rows.createChains(record, getDataFieldCount(), true);
         for (int i = lines.size(); --i >= 0;)
         {
            valueAxis.addRecord(lines.get(i), null, r);
            for (int c = 0; c < lines.get(i).getChildCount(); c++)
               if (!lines.get(i).getChild(c).isBlankLine())
                  valueAxis.addRecord(lines.get(i).getChild(c), null, r);
         }
         // Column lines are created for the record too, so the column zone knows every item
         // combination; the value axis is fed from the row lines only.
         cols.createChains(record, getDataFieldCount(), true);
      }
      for (PivotDropZone z : new PivotDropZone[] { rows, cols })
      {
         // the lines in the order they show, then the custom subtotals and the items shown with no data
         z.finishItems();
         z.addCustomSubtotals();
         z.expandItems(true);
         z.finishItems();
      }
      // The value axis is committed after both zones are finished and before any zone lays out its
      // cells.
      valueAxis.commit();
      rows.layout();
      cols.layout();
      valueAxis.layout();
   }

   /** sets the cells of the areas of a table with no field from its destination, each showing its drop text */
   private void layoutAreas() throws com.selnotia.util.InvalidArgumentException
   {
      getRowZone().layout();
      getColumnZone().layout();
      getPageArea().layout();
      valueAxis.layout();
   }

   /** the name a data field is shown as: its own, or the function and the field's name, as "Sum of Amount" */
   public String getDataFieldCaption(int i)
   {
      DataField d = dataFields.get(i);
      // A throwaway ItemSet on axis 0 is built only to name the field; the function is narrowed to
      // short for resolveLabel.
      return valueAxis.resolveLabel(new ItemSet(this, d.field, 0), (short) d.function, d.name == null ? null : new CharBuffer(d.name))
            .toString();
   }

   /** the caption of summary function <code>function</code>, with %1 for the field's name */
   public String getCaption(short function)
   {
      // TableLayout supplies the function's name; the caller substitutes the field name for %1.
      return TableLayout.functionName(function) + " of %1";
   }

   /** the cache field the i-th data field summarizes */
   public int getDataFieldSource(int i)
   {
      return dataFields.get(i).field;
   }

   /** the name the i-th data field is shown as; null when it shows the field's own name */
   public String getDataFieldName(int i)
   {
      return dataFields.get(i).name;
   }

   /** how the i-th data field summarizes: SUM, COUNT, AVERAGE, MAX or MIN */
   public int getDataFieldFunction(int i)
   {
      return dataFields.get(i).function;
   }

   /** keeps the cache and the number formats of its fields when unused ones are dropped */
   public void markStylesUsed()
   {
      // The cache is marked used in its book, and each field format found is flagged as used.
      cache.getBook().getPivotCache().markUsed(cache);
      for (int i = 0; i < cache.getCellCount(); i++)
      {
         PivotField2 f = cache.getCell(i);
         if (f != null && f.getFormat() != null)
            f.getFormat().setUsedIndexFlag();
      }
   }

   /**
    * The value GETPIVOTDATA(text, table) gives: the grand total of the data field named
    * <code>text</code>, or, when no data field has that name, the total of the first data field
    * over the records holding the item <code>text</code> in any field. Null when there is none.
    */
   public ComplexCell lookup(CharBuffer text, ComplexCell scratch)
   {
      // A data field name wins over an item text: text naming both returns the data field's grand
      // total.
      DataField d = findDataField(text);
      if (d != null)
         return summarize(d, null, null, 0);
      if (dataFields.isEmpty())
         return null;
      // The first cache field, in index order, that holds an item with this text decides; the
      // first data field is summarized over its matching records.
      for (int i = 0; i < cache.getCellCount(); i++)
      {
         PivotField2 f = cache.getCell(i);
         if (f != null && f.findItem(text) != null)
            return summarize(dataFields.get(0), new PivotField2[] { f }, new String[] { text.toString() }, 1);
      }
      return null;
   }

   /**
    * The value GETPIVOTDATA(dataName, table, names[0], values[0], ...) gives: the data field
    * named <code>dataName</code> over the records whose field names[i] holds the item values[i],
    * for the first <code>count</code> pairs. Null when a field or the data field is unknown.
    */
   public ComplexCell lookupByFields(int count, CharBuffer dataName, CharBuffer[] names, ComplexCell[] values)
   {
      DataField d = findDataField(dataName);
      if (d == null)
         return null;
      PivotField2[] fields = new PivotField2[count];
      String[] items = new String[count];
      for (int i = 0; i < count; i++)
      {
         // Every named field must exist in the cache; one unknown name makes the whole answer
         // null.
         fields[i] = cache.findCell(names[i]);
         if (fields[i] == null)
            return null;
         // Values become text before matching: a number 3 becomes "3", matched against item texts
         // without regard to case.
         items[i] = textOf(values[i]);
      }
      return summarize(d, fields, items, count);
   }

   private DataField findDataField(CharBuffer name)
   {
      if (name == null)
         return null;
      // Surrounding spaces are trimmed and case is ignored throughout.
      String s = name.toString().trim();
      // The first pass looks at each data field's own name and then its cache field's name; an
      // earlier data field wins over a later one with the same name.
      for (DataField d : dataFields)
      {
         if (d.name != null && d.name.equalsIgnoreCase(s))
            return d;
         PivotField2 f = cache.getCell(d.field);
         if (f != null && f.getName() != null && f.getName().toString().equalsIgnoreCase(s))
            return d;
      }
      // then by the caption the table shows, as "Sum of Amount"
      for (int i = 0; i < dataFields.size(); i++)
         if (getDataFieldCaption(i).equalsIgnoreCase(s))
            return dataFields.get(i);
      return null;
   }

   private static String textOf(ComplexCell v)
   {
      if (v.isText())
         return v.text.toString();
      if (v.isNumber())
      {
         double d = v.value;
         // Whole numbers below 1e15 in size are exact in a double and fit a long, so 3.0 prints as
         // "3"; others print through Double.toString, as 2.5 gives "2.5" and 1e15 gives "1.0E15".
         return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long)d) : Double.toString(d);
      }
      return "";
   }

   /** the text of item <code>item</code> of cache field <code>field</code> as the table shows it and its filters name it */
   public String getItemLabel(int field, int item)
   {
      PivotField2 f = cache.getCell(field);
      return itemLabel(f != null && item >= 0 && item < f.getItemCount() ? f.getItemAt(item) : null, cache.getCalcContext());
   }

   /** the text of an item as a table shows it and as its filters name it: "(blank)" for a blank */
   static String itemLabel(Value v, com.selnotia.util.Workbook book)
   {
      // Blank and missing items share the "(blank)" label, and booleans print in capitals;
      // everything else goes through textOf.
      if (v == null || v.isBlank())
         return "(blank)";
      if (v.isBoolean())
         return v.booleanValue() ? "TRUE" : "FALSE";
      return textOf(v, book);
   }

   static String textOf(Value item, com.selnotia.util.Workbook book)
   {
      if (item == null || item.isBlank())
         return "";
      // Text the item evaluates to comes first; only an item giving no text is printed as a
      // number, whole values without a decimal point.
      CharBuffer b = item.evaluate(book);
      if (b != null)
         return b.toString();
      double d = item.getNumber();
      return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long)d) : Double.toString(d);
   }

   /** summarizes the data field over the records that hold every item named; null when none does */
   private ComplexCell summarize(DataField d, PivotField2[] fields, String[] items, int count)
   {
      PivotField2 data = cache.getCell(d.field);
      if (data == null)
         return null;
      com.selnotia.util.Workbook book = cache.getCalcContext();
      int records = cache.getRevision();
      Aggregate total = new Aggregate();
      int matched = 0;
      for (int r = 0; r < records; r++)
      {
         boolean ok = true;
         // A record counts only when every named field holds the named item, compared by text and
         // without regard to case; with a count of 0 every record counts.
         for (int i = 0; i < count && ok; i++)
            ok = textOf(fields[i].getCachedItem(r), book).equalsIgnoreCase(items[i]);
         if (!ok)
            continue;
         matched++;
         total.add(data.getCachedItem(r));
      }
      // No matching record gives null, not zero, so the caller can tell an absent combination from
      // a total of 0.
      if (matched == 0)
         return null;
      ComplexCell result = new ComplexCell();
      double v = total.result(d.function);
      // A NaN from the aggregate becomes an error value in the result rather than a number.
      if (Double.isNaN(v))
         result.setError(2);
      else
         result.setNumber(v);
      return result;
   }
}
