package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyStrategy;
import com.selnotia.util.SharedBase;

/**
 * A field placed on a pivot table: the area of the table it stands in, and the filter that a
 * selection of its items sets on it.
 */
public abstract class Cell extends SharedBase implements Filterable
{
   private CellFormat owner;
   /** the index of the selection condition that filters the items, -1 when none does */
   private int filterIndex = -1;
   private short filterFlags;
   /** the items are filtered by the selection */
   private boolean itemFilter;

   /** the area the field stands in, null while it is not placed */
   public CellFormat getArea()
   {
      return owner;
   }

   public CellFormat getOwner()
   {
      return owner;
   }

   public void setOwner(CellFormat owner)
   {
      this.owner = owner;
   }

   public void setFilterIndex(int index)
   {
      this.filterIndex = index;
   }

   public void setFilterFlags(short flags)
   {
      this.filterFlags = flags;
   }

   /** makes the selection filter the field's items */
   public void enableItemFilter()
   {
      itemFilter = true;
   }

   /** drops the filter of the field's items, with its condition and flags */
   public void clearItemFilter()
   {
      itemFilter = false;
      filterIndex = -1;
      filterFlags = 0;
   }

   /** whether a selection filters the field's items */
   @Override
   public boolean matchesFilter()
   {
      return itemFilter;
   }

   @Override
   protected void copyFields(Const other, CopyContext copyinfo, CopyStrategy strategy)
   {
      Cell c = (Cell) other;
      filterIndex = c.filterIndex;
      filterFlags = c.filterFlags;
      itemFilter = c.itemFilter;
      super.copyFields(other, copyinfo, strategy);
   }
}
