/*
 * Holds one number as a cache item and gives it as a double, a boxed Double, the NUMBER type or
 * text. Ordering and matching both go through ItemOrder.compare.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Workbook;

/**
 * A number item of a pivot cache field.
 */
public class DoubleItem extends Value
{
   private double value;

   public DoubleItem(double value)
   {
      this.value = value;
   }

   DoubleItem(DoubleItem item, CopyContext ca)
   {
      super(item, ca);
      value = item.value;
   }

   @Override
   protected Mutable createInstance(CopyContext ca)
   {
      return new DoubleItem(this, ca);
   }

   @Override
   protected double getNumber()
   {
      return value;
   }

   /** whole numbers show without a fraction; others in the book's default number format */
   @Override
   protected CharBuffer evaluate(Workbook ss)
   {
      CharBuffer out = new CharBuffer();
      if (ss == null)
      {
         // A zero remainder means a whole number, and the range check keeps the int cast exact. So
         // 3.0 gives "3", 2.5 gives "2.5", 1e10 gives "1.0E10", and NaN gives "NaN".
         boolean whole = Math.IEEEremainder(value, 1) == 0 && value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE;
         out.assign(whole ? String.valueOf((int)value) : String.valueOf(value));
      }
      else
         writeNumber(ss, out, value);
      return out;
   }

   /** the number as plain text, which a table's field formats with its number format */
   @Override
   public CharBuffer getValue()
   {
      return evaluate(null);
   }

   @Override
   protected Object toObject()
   {
      return Double.valueOf(value);
   }

   @Override
   protected int getType()
   {
      return ItemOrder.NUMBER;
   }

   @Override
   protected int matchIndex(Workbook ss, Value other, boolean ignoreWS, boolean ignoreCase)
   {
      // Numbers match by ItemOrder.compare alone; the book and the white-space and case flags play
      // no part.
      return ItemOrder.compare(this, other);
   }

   @Override
   public int compare(Const obj)
   {
      return ItemOrder.compare(this, (Value)obj);
   }
}
