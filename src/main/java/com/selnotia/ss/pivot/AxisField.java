package com.selnotia.ss.pivot;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A cache field placed on the row, column or page axis of a pivot table: the order of its items,
 * the items it hides, its subtotals and, on the page axis, the item that filters the table.
 */
public class AxisField
{
   /** the axes, with the values the file records give them */
   public static final int ROW = 0x1, COLUMN = 0x2, PAGE = 0x4;
   /** items in the order of the cache, or sorted by their values */
   public static final int ORDER_CACHE = 0, ORDER_ASCENDING = 1, ORDER_DESCENDING = 2;
   /** subtotal flags: automatic (each data field with its own function), or one function each (1 << (function + 1)) */
   public static final int SUBTOTAL_NONE = 0, SUBTOTAL_AUTOMATIC = 0x1;

   private final int field;
   private final int axis;
   private int order = ORDER_ASCENDING;
   private int subtotals = SUBTOTAL_AUTOMATIC;
   private final Set<String> hidden = new HashSet<String>();
   private String pageItem;

   public AxisField(int field, int axis)
   {
      this.field = field;
      this.axis = axis;
   }

   /** the index of the cache field */
   public int getField()
   {
      return field;
   }

   public int getAxis()
   {
      return axis;
   }

   public int getOrder()
   {
      return order;
   }

   public void setOrder(int order)
   {
      this.order = order;
   }

   public int getSubtotals()
   {
      return subtotals;
   }

   /** sets the subtotal flags; SUBTOTAL_NONE shows no subtotal for the field */
   public void setSubtotals(int subtotals)
   {
      this.subtotals = subtotals;
   }

   /** adds (or drops) a subtotal with one of the functions of FieldSet */
   public void setSubtotal(int function, boolean on)
   {
      int bit = 1 << (function + 1);
      subtotals = on ? (subtotals & ~SUBTOTAL_AUTOMATIC) | bit : subtotals & ~bit;
   }

   /** hides or shows the item whose text is <code>label</code>; records holding a hidden item are left out */
   public void setItemHidden(String label, boolean hide)
   {
      String key = label.toLowerCase(Locale.ROOT);
      if (hide)
         hidden.add(key);
      else
         hidden.remove(key);
   }

   public boolean isItemHidden(String label)
   {
      return hidden.contains(label.toLowerCase(Locale.ROOT));
   }

   public int getHiddenCount()
   {
      return hidden.size();
   }

   /** the page item: only records holding it are shown; null shows all */
   public String getPageItem()
   {
      return pageItem;
   }

   public void setPageItem(String label)
   {
      pageItem = label;
   }

   /** whether a record holding the item <code>label</code> is shown */
   boolean accepts(String label)
   {
      if (isItemHidden(label))
         return false;
      return pageItem == null || axis != PAGE || pageItem.equalsIgnoreCase(label);
   }
}
