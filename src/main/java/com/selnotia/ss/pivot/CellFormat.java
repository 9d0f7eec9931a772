/*
 * Models one field area of a pivot table: its ordered fields, the block of cells it covers, the
 * cells of its caption and one button cell per field. Layout runs in a set order: layout() forgets
 * the old button cells, and the area then marks one cell per field in field order, so that button
 * range i belongs to field i; getFieldAt and clearFieldCell depend on that pairing. insertField,
 * removeField and setFieldCount mark the whole table dirty so that it is laid out again, while
 * detachField does not. Writing the cells and taking typed text are left to each kind of area.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellInput;
import com.selnotia.spreadsheet.RangeCollection;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedBase;

import java.util.ArrayList;

/**
 * An area of a pivot table that holds fields: the row or the column fields, or the page fields,
 * with the text it shows while it is empty.
 */
public abstract class CellFormat extends SharedBase
{
   /** the types of area: row, column and page fields; 0 for an area with no axis field */
   public static final int ROW_AREA = 1, COLUMN_AREA = 2, PAGE_AREA = 3;

   /**
    * A part of an area laid out as a grid of items: its cells, at most <code>wrap</code> items to
    * a line, each item <code>rowSpan</code> rows by <code>colSpan</code> columns; a transposed
    * region runs its items along the columns.
    */
   public static class Region
   {
      private final RowTarget range;
      private final boolean clipped;
      private final int wrap, rowSpan, colSpan;
      private final boolean transposed;

      /**
       * Keeps the range object it is given, not a copy; createRegion passes in a new range so that
       * later changes to the area's own range do not move a region already made.
       */
      public Region(RowTarget range, boolean clipped, int wrap, int rowSpan, int colSpan, boolean transposed)
      {
         this.range = range;
         this.clipped = clipped;
         this.wrap = wrap;
         this.rowSpan = rowSpan;
         this.colSpan = colSpan;
         this.transposed = transposed;
      }

      public RowTarget getRange()
      {
         return range;
      }

      public boolean isTransposed()
      {
         return transposed;
      }
   }

   private final PivotTable table;
   private final String dropText;
   /**
    * Outermost field first; the index of a field here is also the index of its button range in
    * fieldRanges.
    */
   private final ArrayList<Cell> fields = new ArrayList<Cell>();
   private CharBuffer label;
   /** the cells of the area, and those of its caption */
   private final RowTarget range = new RowTarget(), captionRange = new RowTarget();
   /** the cell of each field's button, in the order of the fields */
   private final RangeCollection fieldRanges = new RangeCollection();
   /**
    * One buffer shared by every call to getTextBuffer, which clears it, so a text must be used up
    * before the buffer is asked for again.
    */
   private final CharBuffer textBuffer = new CharBuffer();

   protected CellFormat(PivotTable table, String dropText)
   {
      this.table = table;
      this.dropText = dropText;
   }

   public PivotTable getTable()
   {
      return table;
   }

   /** the number of fields the area holds; an area that holds none shows its drop text */
   public int getDepth()
   {
      return getFieldCount();
   }

   /** the text the area shows while it holds no field */
   public CharBuffer getLabel()
   {
      // Made from dropText on first use, and the same buffer is returned after that, so changes
      // made to it stay. A copy does not take this buffer over and starts again from its own drop
      // text.
      if (label == null)
         label = new CharBuffer(dropText);
      return label;
   }

   /** a new area of the same kind, the copy of this one in <code>cc</code> */
   protected abstract Mutable createInstance(CopyContext cc);

   @Override
   protected Mutable createCopy(CopyContext cc)
   {
      return createInstance(cc);
   }

   @Override
   public void copy(Const other, CopyContext cc)
   {
      copyFrom(other, cc);
   }

   /** takes over the fields (their copies in <code>cc</code>) and the cells of <code>source</code> */
   protected void copyFrom(Const source, CopyContext cc)
   {
      // A source that is not a CellFormat throws ClassCastException; each field is replaced by
      // what resolveCopy gives for cc.
      CellFormat s = (CellFormat) source;
      // Cleared first, so copying onto an area that already holds fields replaces them instead of
      // adding to them.
      fields.clear();
      for (Cell f : s.fields)
         fields.add((Cell) f.resolveCopy(cc));
      range.set(s.range);
      captionRange.set(s.captionRange);
      fieldRanges.copyFrom(s.fieldRanges);
      super.copyFields(source, cc);
   }

   /** the sheet the table stands on, null before it is laid out */
   protected WorksheetImpl getSheet()
   {
      return table.getSheet();
   }

   /** the book the table belongs to */
   protected com.selnotia.ss.Workbook getWorkbook()
   {
      return table.getWorkbook();
   }

   /** an empty buffer for a text being put together */
   protected CharBuffer getTextBuffer()
   {
      textBuffer.clear();
      return textBuffer;
   }

   /** the cells of the area */
   protected RowTarget getRange()
   {
      return range;
   }

   /** whether the area is a block of cells, more than one row high and one column wide */
   public boolean isGrouped()
   {
      // Both sizes must exceed one: rows 3 to 5 of a single column give 3 by 1, which is not
      // grouped, while 2 by 2 is.
      return range.getRowCount() > 1 && range.getColCount() > 1;
   }

   /** whether (row, col) is one of the area's cells */
   protected boolean containsCell(int row, int col)
   {
      return range.contains(row, col);
   }

   protected void setRange(int row1, int col1, int row2, int col2)
   {
      range.setBounds(row1, col1, row2, col2);
   }

   /** the cells the caption of the area covers */
   protected RowTarget getCaptionRange()
   {
      return captionRange;
   }

   protected void setCaptionRange(int row1, int col1, int row2, int col2)
   {
      captionRange.setBounds(row1, col1, row2, col2);
   }

   /** sets the cells of the area from the table's layout; the base forgets the buttons marked before */
   protected void layout() throws InvalidArgumentException
   {
      // Subclasses set the range and mark the button cells after this reset; marking without it
      // would add to the old buttons and shift the pairing of ranges and fields.
      resetFields();
   }

   /** forgets the cells of the field buttons */
   protected void resetFields()
   {
      fieldRanges.clearRanges();
   }

   /** marks (row, col) as the cell of the next field's button */
   protected void markFieldCell(int row, int col)
   {
      // Each cell is added on its own with MergeMode.NONE, and the next free index is the one
      // getFieldAt and clearFieldCell take for the next field.
      fieldRanges.addCellWithMode(row, col, RangeCollection.MergeMode.NONE);
   }

   /** the cells of the field buttons, in the order of the fields */
   protected RangeCollection getFieldRanges()
   {
      return fieldRanges;
   }

   /** clears the cell of the button of <code>field</code> */
   void clearFieldCell(Cell field)
   {
      int i = fields.indexOf(field);
      WorksheetImpl sheet = getSheet();
      // Nothing happens when the table has no sheet yet, when the field is not in this area, or
      // when no button was marked for it, as before the first layout.
      if (sheet != null && i >= 0 && i < fieldRanges.size())
      {
         RowTarget r = fieldRanges.getRangeAtIndex(i);
         sheet.clearRangeCells(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
      }
   }

   /** the field whose button is at (row, col), null when none is */
   protected Cell getFieldAt(int row, int col)
   {
      // Stops at the shorter of the two lists, so a marked cell with no field, or a field with no
      // cell, never matches; the first range that holds the cell wins.
      for (int i = 0; i < fieldRanges.size() && i < fields.size(); i++)
         if (fieldRanges.getRangeAtIndex(i).contains(row, col))
            return fields.get(i);
      return null;
   }

   /** the axis of the area: 1 rows, 2 columns, 3 pages, 0 none */
   protected short getAxis()
   {
      // The narrowing cast is exact, because getAreaType gives only 0 to 3.
      return (short) getAreaType();
   }

   /** writes the area into the cells of its sheet */
   protected abstract void render();

   /** whether the cells from (row1, col1) to (row2, col2) may be changed here: the base lets the area's own cells be */
   protected boolean canChange(int row1, int col1, int row2, int col2) throws InvalidArgumentException
   {
      return range.intersects(row1, col1, row2, col2);
   }

   /** takes the text typed into (row, col) of the area; whether the area took it */
   protected abstract boolean setCellText(int row, int col, CellInput cell) throws InvalidArgumentException;

   /** whether <code>item</code> of <code>field</code> shows in the area */
   protected boolean isItemVisible(ItemSet field, SortItem item)
   {
      // The base looks only at the item's own flags; the field is there for areas that need it.
      return !item.isHidden() && !item.isExcluded();
   }

   /** a region over a copy of <code>range</code> */
   protected Region createRegion(RowTarget range, boolean clipped, int wrap, int rowSpan, int colSpan, boolean transposed)
   {
      // Copies the bounds into a new RowTarget, so a later setBounds on the range passed in, such
      // as the area's own range at the next layout, leaves the region as it is.
      return new Region(new RowTarget(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()), clipped, wrap,
            rowSpan, colSpan, transposed);
   }

   /** a region over the cells from (row1, col1) to (row2, col2) */
   protected Region createRegion(int row1, int col1, int row2, int col2, boolean clipped, int wrap, int rowSpan, int colSpan,
         boolean transposed)
   {
      return new Region(new RowTarget(row1, col1, row2, col2), clipped, wrap, rowSpan, colSpan, transposed);
   }

   /** the type of the area, from the axis its fields stand on */
   public int getAreaType()
   {
      // The first field that is an ItemSet on the row, column or page axis decides the type.
      // Fields of other kinds, and ItemSets on any other axis, are passed over; an area with none
      // of these gives 0.
      for (Cell f : fields)
      {
         if (f instanceof ItemSet)
         {
            switch (((ItemSet) f).getAxis())
            {
               case ItemSet.ROW:
                  return ROW_AREA;
               case ItemSet.COLUMN:
                  return COLUMN_AREA;
               case ItemSet.PAGE:
                  return PAGE_AREA;
            }
         }
      }
      return 0;
   }

   /** the place of <code>field</code> among the area's fields, -1 when it is not there */
   public int getPosition(Cell field)
   {
      return fields.indexOf(field);
   }

   protected int getFieldCount()
   {
      return fields.size();
   }

   /** keeps the first <code>count</code> fields, taking the others off the area */
   protected void setFieldCount(int count)
   {
      // Fields are taken off from the end and lose their owner; a negative count empties the area.
      // With 4 fields and count 2, the fields at 3 and then at 2 go. The table is marked dirty
      // even when no field was removed.
      while (fields.size() > Math.max(count, 0))
         fields.remove(fields.size() - 1).setOwner(null);
      table.markAllDirty();
   }

   /** the field at <code>index</code>, null past the fields */
   protected Cell getField(int index)
   {
      return index >= 0 && index < fields.size() ? fields.get(index) : null;
   }

   /** the number of fields the area holds */
   public int size()
   {
      return getFieldCount();
   }

   /** the field at <code>index</code>, outermost first */
   public Cell get(int index)
   {
      return getField(index);
   }

   protected void addField(Cell field) throws InvalidArgumentException
   {
      fields.add(field);
   }

   /** the place of <code>field</code> among the area's fields, -1 when it is not there */
   protected int indexOf(Cell field)
   {
      return fields.indexOf(field);
   }

   /** whether the data field stands among the area's fields */
   public boolean hasDataFields()
   {
      return getDataFieldPosition() != -1;
   }

   /** the place of the data field among the area's fields, -1 when it is not there */
   protected int getDataFieldPosition()
   {
      // The first field that reports itself as the data field counts; any later one is not looked
      // at.
      for (int i = 0; i < fields.size(); i++)
         if (fields.get(i).isDataField())
            return i;
      return -1;
   }

   /**
    * Puts <code>field</code> at <code>index</code> among the fields (at the end past them),
    * taking it off <code>from</code>, the area it stood in, or off its place here.
    */
   protected void insertField(CellFormat from, Cell field, int index, boolean refresh) throws InvalidArgumentException
   {
      // The field is also taken off this area's list, so moving it within the area does not leave
      // it there twice. The index is clamped after that removal: with [a, b, c], a at 1 gives [b,
      // a, c], and a at 5 gives [b, c, a].
      if (from != null)
         from.fields.remove(field);
      fields.remove(field);
      fields.add(Math.max(0, Math.min(index, fields.size())), field);
      table.markAllDirty();
   }

   /** moves <code>field</code> to <code>index</code> in this area from the area it stands in (or <code>from</code>) */
   protected void placeField(CellFormat from, Cell field, int index) throws InvalidArgumentException
   {
      // The area the field stands in comes before from; from is used only when the field has no
      // owner.
      insertField(field.getOwner() != null ? field.getOwner() : from, field, index, true);
   }

   /** takes <code>field</code> off the area */
   protected void removeField(Cell field, boolean refresh) throws InvalidArgumentException
   {
      fields.remove(field);
      table.markAllDirty();
   }

   /** drops a field that cannot be used, with no layout */
   protected void detachField(ItemSet field)
   {
      // Unlike removeField, this does not mark the table dirty, so no new layout follows; the
      // field's owner is cleared.
      fields.remove(field);
      field.setOwner(null);
   }
}
