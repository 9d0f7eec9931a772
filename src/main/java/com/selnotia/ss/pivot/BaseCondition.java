/*
 * Base of pivot selection conditions: it holds the type flag, leaves target lookup, activity and
 * item tests to subclasses, and builds the remaining queries from them. An inactive condition lets
 * every item through, and two conditions count as the same only when their types agree and the
 * subclass's matches says so.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.MutableConst;

/**
 * A condition of a pivot selection: the field it targets and which of the table's items it
 * covers. A condition that is not active restricts nothing.
 */
public abstract class BaseCondition extends MutableConst
{
   /** 1 when the condition names the item a formula makes (a calculated item), 0 when it names items a formula reads */
   private int type;

   public int getType()
   {
      return type;
   }

   public void setType(int type)
   {
      this.type = type;
   }

   @Override
   public void copy(Const that, CopyContext ctx)
   {
      // Copies only the type field.
      type = ((BaseCondition) that).type;
   }

   /** whether the condition restricts the selection now */
   abstract boolean isActive();

   /** sets the condition's filter on its field in <code>table</code>; whether anything was set */
   abstract boolean apply(PivotTable table);

   /** whether the item at the row and column index of the table's axes is covered (-1: any) */
   abstract boolean containsItem(PivotTable table, int rowIndex, int colIndex);

   /** the field (or field list) the condition targets */
   abstract Filterable getTarget();

   /** whether the condition picks items of its field */
   protected abstract boolean isItemBased();

   /** whether <code>that</code> states the same condition */
   abstract boolean matches(BaseCondition that);

   /** whether the condition references an item of the drop zone's axis up to <code>maxItemIndex</code> */
   abstract boolean referencesCell(PivotDropZone area, ItemChain.Comparer axis, int maxItemIndex);

   /** binds the condition to its target again after the table was read or rebuilt */
   abstract void restoreTarget();

   /** whether the condition is one on the items of a field */
   boolean isItemCondition()
   {
      return isItemBased();
   }

   /** the field the condition's selection lies in */
   Filterable getArea()
   {
      return getTarget();
   }

   /** whether the item at the row and column index passes the condition */
   boolean appliesTo(PivotTable table, int rowIndex, int colIndex)
   {
      // An inactive condition accepts every item without asking containsItem.
      return !isActive() || containsItem(table, rowIndex, colIndex);
   }

   /** whether the line at <code>index</code> of the drop zone, whose nodes <code>nodes</code> holds, meets the condition */
   boolean matches(PivotDropZone axis, ItemChain.Comparer nodes, int index)
   {
      // Delegates to referencesCell, with index as the highest item index to look at.
      return referencesCell(axis, nodes, index);
   }

   /** whether the condition's field is selected */
   boolean isSelected()
   {
      Filterable target = getTarget();
      // A condition without a target is never selected.
      return target != null && target.matchesFilter();
   }

   /** whether the condition lets every item pass */
   boolean selectsAll()
   {
      return !isActive();
   }

   /** binds the condition to its target again */
   void restore()
   {
      restoreTarget();
   }

   /** whether <code>that</code> states the same condition */
   boolean sameAs(BaseCondition that)
   {
      // Types are compared first, so matches is only called for conditions of the same type.
      return type == that.type && matches(that);
   }
}
