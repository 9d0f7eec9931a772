/*
 * Represents a group of cache items under one name. Members are added by identity without
 * duplicates into an array that doubles as it fills. The item evaluates, converts and reports its
 * value as that name, and comparison and matching defer to ItemOrder.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Workbook;

/**
 * A named group of items of a pivot cache field; it shows and sorts as its name.
 */
public class GroupItem extends Value
{
   private final CharBuffer name = new CharBuffer();
   private Value[] members = new Value[4];
   private int count;

   public GroupItem(CharBuffer name)
   {
      // A null name leaves the name buffer untouched.
      if (name != null)
         this.name.set(name);
   }

   GroupItem(GroupItem item, CopyContext ca)
   {
      super(item, ca);
      name.set(item.name);
      // The member array is cloned, so adds on either copy never reach the other; the members
      // themselves stay shared.
      members = item.members.clone();
      count = item.count;
   }

   @Override
   protected Mutable createInstance(CopyContext ca)
   {
      return new GroupItem(this, ca);
   }

   /** adds <code>v</code> to the group unless it already belongs to it */
   public void add(Value v)
   {
      if (contains(v))
         return;
      if (count == members.length)
         members = java.util.Arrays.copyOf(members, count * 2);
      members[count++] = v;
   }

   public boolean contains(Value v)
   {
      for (int i = 0; i < count; i++)
         if (members[i] == v)
            return true;
      return false;
   }

   public int size()
   {
      return count;
   }

   public Value getItem(int i)
   {
      return members[i];
   }

   @Override
   public CharBuffer getValue()
   {
      // The live name buffer is returned, not a copy.
      return name;
   }

   @Override
   protected CharBuffer evaluate(Workbook ss)
   {
      return name;
   }

   @Override
   protected Object toObject()
   {
      return name.toString();
   }

   @Override
   protected int getType()
   {
      return ItemOrder.GROUP;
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
