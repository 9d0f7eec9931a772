package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.spreadsheet.RowTarget;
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
   private final ArrayList<Cell> fields = new ArrayList<Cell>();
   private CharBuffer label;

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
      if (label == null)
         label = new CharBuffer(dropText);
      return label;
   }

   /** a region over a copy of <code>range</code> */
   protected Region createRegion(RowTarget range, boolean clipped, int wrap, int rowSpan, int colSpan, boolean transposed)
   {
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

   protected Cell getField(int index)
   {
      return fields.get(index);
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

   protected void addField(Cell field)
   {
      fields.add(field);
   }
}
