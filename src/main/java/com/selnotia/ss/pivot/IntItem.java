/*
 * Stores an error item either as a cell error code (normalize set) or as a position in the
 * seven-entry error list, and converts between the two. getPosition maps either form to 0..6, or
 * to -1 when unknown; getCode, getResultCode and the displayed name are all read from that
 * position, and -1 falls back to #N/A. intValue gives the position as the item's key, so both
 * forms of one error yield the same key and the same object.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Workbook;

/**
 * An error item of a pivot cache field. The value is the error's code as cells store it (0
 * #NULL!, 7 #DIV/0!, 15 #VALUE!, 23 #REF!, 29 #NAME?, 36 #NUM!, 42 #N/A), or, when the item is
 * not normalized, the position of the error in that list.
 */
public class IntItem extends Value
{
   static final int[] CODES = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };
   static final String[] NAMES = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

   private int value;
   private boolean normalize;

   public IntItem(int value, boolean normalize)
   {
      this.value = value;
      this.normalize = normalize;
   }

   IntItem(IntItem item, CopyContext ca)
   {
      super(item, ca);
      value = item.value;
      normalize = item.normalize;
   }

   @Override
   protected Mutable createInstance(CopyContext ca)
   {
      return new IntItem(this, ca);
   }

   /**
    * The key of an error code: its position in the list of errors (7, #DIV/0!, gives 1); a code
    * that names no error is its own key.
    */
   public static int normalizeIndex(short code)
   {
      for (int i = 0; i < CODES.length; i++)
         if (CODES[i] == (code & 0xFF))
            return i;
      // An unknown code, say 99, comes back unchanged.
      return code;
   }

   /** the key the field finds this item by: the position of the error in the list */
   public int intValue()
   {
      // A normalized value of 0x17 gives 3; a non-normalized value already is the position and is
      // returned as is, even when it is out of range.
      return normalize ? normalizeIndex((short)value) : value;
   }

   /** the position of the error in the list of errors (7, #DIV/0!, gives 1) */
   public int getError()
   {
      return intValue();
   }

   public int getErrorCode()
   {
      return getCode();
   }

   /** the error's code as formula results hold it: its position in the list counted from 1 (#NULL! 1, #DIV/0! 2, ... #N/A 7) */
   public int getResultCode()
   {
      int pos = getPosition();
      // Position 0 gives 1 and position 6 gives 7; an unknown value counts as #N/A and gives 7.
      return (pos < 0 ? CODES.length - 1 : pos) + 1;
   }

   /** the error's code as cells store it; an unknown value gives the code of #N/A */
   public int getCode()
   {
      int pos = getPosition();
      return CODES[pos < 0 ? CODES.length - 1 : pos];
   }

   private int getPosition()
   {
      if (!normalize)
         return value >= 0 && value < CODES.length ? value : -1;
      for (int i = 0; i < CODES.length; i++)
         if (CODES[i] == (value & 0xFF))
            return i;
      return -1;
   }

   @Override
   public boolean isError()
   {
      return true;
   }

   @Override
   protected double getNumber()
   {
      // The number of an error item is its cell code, for example 0x24 for #NUM!.
      return getCode();
   }

   @Override
   protected CharBuffer evaluate(Workbook ss)
   {
      int pos = getPosition();
      return new CharBuffer(NAMES[pos < 0 ? NAMES.length - 1 : pos]);
   }

   @Override
   protected Object toObject()
   {
      return Integer.valueOf(intValue());
   }

   @Override
   protected int getType()
   {
      return ItemOrder.ERROR;
   }

   @Override
   protected int matchIndex(Workbook ss, Value other, boolean ignoreWS, boolean ignoreCase)
   {
      return ItemOrder.compare(this, other);
   }

   @Override
   public int compare(Const obj)
   {
      return ItemOrder.compare(this, (Value)obj);
   }
}
