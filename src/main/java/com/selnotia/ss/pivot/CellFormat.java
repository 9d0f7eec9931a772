package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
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

   protected void addField(Cell field)
   {
      fields.add(field);
   }
}
