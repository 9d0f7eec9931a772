/*
 * Holds one logical value of a cache field. As a number it is 1 or 0, as text it is TRUE or FALSE,
 * and as an object it is a Boolean. Ordering and matching go through ItemOrder under the BOOLEAN
 * type.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Workbook;

/**
 * A logical item of a pivot cache field, shown as TRUE or FALSE; FALSE sorts before TRUE.
 */
public class BoolItem extends Value
{
   private boolean value;

   public BoolItem(boolean value)
   {
      this.value = value;
   }

   BoolItem(BoolItem item, CopyContext ca)
   {
      super(item, ca);
      // The copy constructor carries the value over on top of what the base constructor copies, so
      // a copied item keeps its TRUE or FALSE.
      value = item.value;
   }

   @Override
   protected Mutable createInstance(CopyContext ca)
   {
      return new BoolItem(this, ca);
   }

   public boolean isTrue()
   {
      return value;
   }

   @Override
   protected double getNumber()
   {
      return value ? 1 : 0;
   }

   @Override
   protected CharBuffer evaluate(Workbook ss)
   {
      return new CharBuffer(value ? "TRUE" : "FALSE");
   }

   @Override
   protected Object toObject()
   {
      return Boolean.valueOf(value);
   }

   @Override
   protected int getType()
   {
      return ItemOrder.BOOLEAN;
   }

   @Override
   protected int matchIndex(Workbook ss, Value other, boolean ignoreWS, boolean ignoreCase)
   {
      // The case and whitespace flags are ignored, and matching uses the same ordering as compare.
      return ItemOrder.compare(this, other);
   }

   @Override
   public int compare(Const obj)
   {
      return ItemOrder.compare(this, (Value)obj);
   }
}
