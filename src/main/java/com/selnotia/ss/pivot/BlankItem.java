/*
 * Represents the empty item of a cache field: it evaluates to an empty CharBuffer, converts to a
 * null object and reports the BLANK type, so that ItemOrder does all of its comparing and
 * matching.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Workbook;

/**
 * The item of a pivot cache field that stands for its empty cells; it shows as an empty text and
 * sorts after every other kind of item.
 */
public class BlankItem extends Value
{
   public BlankItem()
   {
   }

   BlankItem(BlankItem item, CopyContext ca)
   {
      super(item, ca);
   }

   @Override
   protected Mutable createInstance(CopyContext ca)
   {
      return new BlankItem(this, ca);
   }

   @Override
   public boolean isBlank()
   {
      return true;
   }

   @Override
   protected CharBuffer evaluate(Workbook ss)
   {
      return new CharBuffer();
   }

   @Override
   protected Object toObject()
   {
      return null;
   }

   @Override
   protected int getType()
   {
      return ItemOrder.BLANK;
   }

   @Override
   protected int matchIndex(Workbook ss, Value other, boolean ignoreWS, boolean ignoreCase)
   {
      // The whitespace and case flags mean nothing for a blank, so matching falls back to the same
      // ordering that compare uses.
      return ItemOrder.compare(this, other);
   }

   @Override
   public int compare(Const obj)
   {
      return ItemOrder.compare(this, (Value)obj);
   }
}
