/*
 * Wraps one text value of a pivot cache field as an item that evaluates to its own text and keeps
 * its calculated flag when copied. It is compared with other items through the shared ItemOrder,
 * and two texts match by plain string comparison. StringIndex is a map that folds each key before
 * storing or looking it up, so texts that differ only in case share one entry.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextCollator;
import com.selnotia.util.Workbook;

import java.util.HashMap;
import java.util.Locale;

/**
 * A text item of a pivot cache field; a calculated item is one that a formula of the field made.
 */
public class StringItem extends Value
{
   /**
    * Text items of a field by their text, ignoring case as the book compares texts: "North" and
    * "NORTH" are one key.
    */
   public static class StringIndex extends HashMap<Object, Object>
   {
      private final TextCollator collator;

      public StringIndex(TextCollator collator, int capacity)
      {
         // Starts with at least 16 buckets even when a smaller capacity is asked for.
         super(Math.max(16, capacity));
         this.collator = collator;
      }

      /**
       * Every overridden lookup goes through this fold: the collator's folding when a collator is
       * given, otherwise upper case in the root locale, so the result does not depend on the
       * default locale. A null key stays null.
       */
      private Object keyOf(Object key)
      {
         if (key == null)
            return null;
         return collator != null ? collator.fold(key.toString()) : key.toString().toUpperCase(Locale.ROOT);
      }

      @Override
      public Object get(Object key)
      {
         return super.get(keyOf(key));
      }

      @Override
      public Object put(Object key, Object value)
      {
         return super.put(keyOf(key), value);
      }

      @Override
      public boolean containsKey(Object key)
      {
         return super.containsKey(keyOf(key));
      }

      @Override
      public Object remove(Object key)
      {
         return super.remove(keyOf(key));
      }
   }

   private final CharBuffer text = new CharBuffer();
   private boolean calculated;

   public StringItem(CharBuffer text)
   {
      // A null argument leaves the item's buffer as it was constructed, so getText never returns
      // null.
      if (text != null)
         this.text.set(text);
   }

   StringItem(StringItem item, CopyContext ca)
   {
      super(item, ca);
      text.set(item.text);
      calculated = item.calculated;
   }

   @Override
   protected Mutable createInstance(CopyContext ca)
   {
      return new StringItem(this, ca);
   }

   public boolean isCalculated()
   {
      return calculated;
   }

   public void setCalculated(boolean calculated)
   {
      this.calculated = calculated;
   }

   public CharBuffer getText()
   {
      return text;
   }

   @Override
   public CharBuffer getValue()
   {
      return text;
   }

   @Override
   protected CharBuffer evaluate(Workbook ss)
   {
      return text;
   }

   @Override
   protected Object toObject()
   {
      return text.toString();
   }

   @Override
   protected int getType()
   {
      return ItemOrder.STRING;
   }

   /**
    * 0 when the texts match: ignoring case when asked, and ignoring spaces at either end when
    * <code>ignoreWS</code> is set; otherwise the order of the two items.
    */
   @Override
   protected int matchIndex(Workbook ss, Value other, boolean ignoreWS, boolean ignoreCase)
   {
      // An item of another type is ranked by ItemOrder.compare rather than by its text.
      if (!(other instanceof StringItem))
         return ItemOrder.compare(this, other);
      String a = text.toString(), b = ((StringItem)other).text.toString();
      if (ignoreWS)
      {
         a = a.trim();
         b = b.trim();
      }
      // signum keeps the result to -1, 0 or 1. For example, " North " and "north" give 0 with both
      // flags set, but -1 with neither, because a space sorts before a letter.
      return Integer.signum(ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b));
   }

   @Override
   public int compare(Const obj)
   {
      return ItemOrder.compare(this, (Value)obj);
   }
}
