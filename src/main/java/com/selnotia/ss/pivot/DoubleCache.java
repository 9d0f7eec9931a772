/*
 * Stores number records in a growing double array and marks empty records in a BitSet at the same
 * index, so numbers and blanks share one run of record positions. getItem makes items lazily and
 * shares them: one DoubleItem for each distinct number and one BlankItem for every blank record.
 * flushTo replays the records in order into a field. The item caches are transient and are dropped
 * on copy.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

/**
 * The records of a number field as plain doubles, with the empty records marked apart; the
 * items of distinct numbers are made once, when first asked for.
 */
public class DoubleCache extends FieldHolder
{
   /** the number of records up to which a partial flush hands the records over */
   static final int SMALL = 250;

   /**
    * The slot of a blank record keeps whatever it held before; getItem, flushTo and compare check
    * blanks first and never read it.
    */
   private double[] values = new double[16];
   private final BitSet blanks = new BitSet();
   private int count;
   private transient HashMap<Double, Value> items;
   private transient Value blankItem;

   public DoubleCache()
   {
   }

   public void add(double value)
   {
      ensure(count + 1);
      values[count++] = value;
   }

   @Override
   public void addBlank()
   {
      ensure(count + 1);
      blanks.set(count++);
   }

   private void ensure(int n)
   {
      if (n > values.length)
         values = Arrays.copyOf(values, Math.max(n, values.length * 2));
   }

   @Override
   protected void reserve(int n)
   {
      ensure(n);
   }

   @Override
   protected void trim()
   {
      // At least one slot is kept, because doubling an empty array gives nothing, and each later
      // add would then copy the whole array.
      values = Arrays.copyOf(values, Math.max(count, 1));
   }

   @Override
   public int size()
   {
      return count;
   }

   public boolean isBlank(int index)
   {
      return blanks.get(index);
   }

   public double getNumber(int index)
   {
      return values[index];
   }

   @Override
   public Value getItem(int index)
   {
      if (index < 0 || index >= count)
         return null;
      if (blanks.get(index))
      {
         if (blankItem == null)
            blankItem = new BlankItem();
         return blankItem;
      }
      if (items == null)
         items = new HashMap<Double, Value>();
      // Double keys compare with Double.equals, so 0.0 and -0.0 get different items, and all NaN
      // records share one item.
      Double key = values[index];
      Value v = items.get(key);
      if (v == null)
         items.put(key, v = new DoubleItem(values[index]));
      return v;
   }

   @Override
   public boolean flushTo(PivotField2 field, boolean full)
   {
      // A partial flush hands records over only when there are at most SMALL of them. With 251
      // records it returns false and adds nothing.
      if (!full && count > SMALL)
         return false;
      for (int i = 0; i < count; i++)
      {
         if (blanks.get(i))
            field.addBlankItem(true);
         else
            field.addNumberItem(values[i], true);
      }
      return true;
   }

   @Override
   public Mutable newInstance(CopyContext ctx)
   {
      return new DoubleCache();
   }

   @Override
   public void copy(Const that, CopyContext ctx)
   {
      DoubleCache c = (DoubleCache)that;
      // Copies only the records in use, and drops the item caches so that the copy makes its own
      // items.
      values = Arrays.copyOf(c.values, Math.max(c.count, 1));
      blanks.clear();
      blanks.or(c.blanks);
      count = c.count;
      items = null;
      blankItem = null;
   }

   /** 0 when both hold the same records, 1 otherwise */
   @Override
   public int compare(Const other)
   {
      if (!(other instanceof DoubleCache))
         return 1;
      DoubleCache c = (DoubleCache)other;
      // The blank marks must match exactly. Numbers are compared with Double.compare, so NaN
      // equals NaN, while 0.0 and -0.0 differ.
      if (c.count != count || !c.blanks.equals(blanks))
         return 1;
      for (int i = 0; i < count; i++)
         if (!blanks.get(i) && Double.compare(values[i], c.values[i]) != 0)
            return 1;
      return 0;
   }
}
