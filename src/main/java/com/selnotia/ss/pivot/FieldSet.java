package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * Fields of a pivot cache each with one of its items, as a request for a value of a pivot table
 * names them (field "Region" item "East", field "Year" item 2024).
 */
public class FieldSet
{
   private final ArrayList<PivotField2> fields = new ArrayList<PivotField2>();
   private final ArrayList<Value> items = new ArrayList<Value>();

   public void add(PivotField2 field, Value item)
   {
      fields.add(field);
      items.add(item);
   }

   public int size()
   {
      return fields.size();
   }

   public PivotField2 getField(int i)
   {
      return fields.get(i);
   }

   public Value getItem(int i)
   {
      return items.get(i);
   }

   /** the item the set names for <code>field</code>, or null */
   public Value getItemOf(PivotSource field)
   {
      int i = fields.indexOf(field);
      return i >= 0 ? items.get(i) : null;
   }
}
