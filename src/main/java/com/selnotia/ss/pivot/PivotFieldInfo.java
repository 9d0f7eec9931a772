package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextUtil;

/**
 * The data fields of a pivot table, as the value axis shows them.
 */
public class PivotFieldInfo extends CellFormat
{
   private final PivotTable table;
   /** a formula of a data field refers back to the cell it computes */
   private boolean circularReference;

   public PivotFieldInfo(PivotTable table)
   {
      super(table, "Drop Data Items Here");
      this.table = table;
   }

   public boolean isCircularReference()
   {
      return circularReference;
   }

   public void setCircularReference(boolean circular)
   {
      circularReference = circular;
   }

   /** the data fields the area holds */
   @Override
   protected int getFieldCount()
   {
      return table.getDataFieldCount();
   }

   /** 0 while the table has no data field, 1 with one, 2 with several */
   public int getKind()
   {
      return Math.min(getFieldCount(), 2);
   }

   /**
    * The name a data field over <code>cache</code> is shown with: <code>label</code> when it has one,
    * else the caption of its summary function filled with the field's name, as "Sum of Amount".
    */
   public CharBuffer resolveLabel(ItemSet cache, short summaryType, CharBuffer label)
   {
      if (label != null)
         return label;
      return new CharBuffer(TextUtil.format(table.getCaption(summaryType), cache.getLabel().toString()));
   }
}
