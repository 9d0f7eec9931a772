package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextUtil;

/**
 * The data fields of a pivot table, as the value axis shows them.
 */
public class PivotFieldInfo
{
   private final PivotTable table;
   /** a formula of a data field refers back to the cell it computes */
   private boolean circularReference;

   public PivotFieldInfo(PivotTable table)
   {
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
