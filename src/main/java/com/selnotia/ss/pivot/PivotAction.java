/*
 * Holds one level of a calculated item: the owning command, the field, its sort direction and a
 * list of item values. The cache position (base), expected item count and type are set afterwards
 * by whoever fills the level. Items are appended with addValue, or replaced by a single one with
 * setItem, and isValid checks the list against count. copyFor rebuilds the level for a copied
 * command, mapping the field and each value through the copy context.
 */
package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * One level of a calculated item: a field of the cache and the items of it that the item's
 * formula applies to, in the order given.
 */
public class PivotAction
{
   private final PivotCommand chain;
   private final PivotField2 field;
   private final boolean ascending;
   private final ArrayList<Value> values = new ArrayList<Value>();
   /**
    * -1 until setBase gives the field's position.
    */
   private int base = -1;
   /**
    * Zero leaves the item list unlimited in isValid.
    */
   private int count;
   private int type;

   public PivotAction(PivotCommand chain, PivotField2 field, boolean ascending)
   {
      this.chain = chain;
      this.field = field;
      this.ascending = ascending;
   }

   public PivotCommand getChain()
   {
      return chain;
   }

   public PivotSource getField()
   {
      return field;
   }

   public boolean isAscending()
   {
      return ascending;
   }

   /** the position of the field in the cache */
   public int getBase()
   {
      return base;
   }

   public void setBase(int base)
   {
      this.base = base;
   }

   /** the number of items the level is to hold */
   public int getCount()
   {
      return count;
   }

   public void setCount(int count)
   {
      this.count = count;
   }

   /** 1 for an item made by the formula, 0 for items the formula reads */
   public int getType()
   {
      return type;
   }

   public void setType(int type)
   {
      this.type = type;
   }

   public void addValue(Value v)
   {
      values.add(v);
   }

   /** makes <code>v</code> the one item of the level */
   public void setItem(Value v)
   {
      values.clear();
      values.add(v);
      // count is reset to 1 so the level stays valid with its single item.
      count = 1;
   }

   public int getItemCount()
   {
      return values.size();
   }

   public Value getItemAt(int i)
   {
      return values.get(i);
   }

   /** true when the level has a field and no more items than it was meant to hold */
   public boolean isValid()
   {
      // With count 3, zero to three items pass and four fail; a count of 0 accepts any number.
      return field != null && (count == 0 || values.size() <= count);
   }

   /** the same level in <code>copy</code>, for the copies of the field and items in <code>ca</code> */
   PivotAction copyFor(PivotCommand copy, com.selnotia.util.CopyContext ca)
   {
      // The copy keeps this level's settings but points at the new command and at the copied field
      // and values.
      PivotAction a = new PivotAction(copy, ItemGroup.copyOf(field, ca), ascending);
      a.base = base;
      a.count = count;
      a.type = type;
      for (Value v : values)
         a.values.add((Value)com.selnotia.util.CopyHelper.resolve(v, ca));
      return a;
   }
}
