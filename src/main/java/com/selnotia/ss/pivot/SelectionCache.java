/*
 * Finds the calculated item of a cache that makes a given field item, and lets a Resolver copy its
 * payload onto a selection. find walks every chain of the cache and each level of the chain,
 * matching the field and the item by identity. Resolver.resolve turns each item condition's target
 * into a cache field and its items into values. It then hands the payload of the first match to
 * the selection.
 */
package com.selnotia.ss.pivot;

/**
 * The calculated items of a pivot cache, looked up by the field and item a selection names: a
 * selection naming a calculated item takes that item's formula as its formats.
 */
public class SelectionCache
{
   private final SheetModel cache;

   public SelectionCache(SheetModel cache)
   {
      this.cache = cache;
   }

   /** the resolver of selections made on <code>table</code> */
   public Resolver getResolver(PivotTable table)
   {
      return new Resolver(table);
   }

   /** the calculated item of the cache that makes <code>item</code> in <code>field</code>, null when none does */
   public PivotCommand find(PivotField2 field, Value item)
   {
      for (int i = 0; i < cache.getChainCount(); i++)
      {
         PivotCommand command = cache.getChain(i);
         for (int l = 0; l < command.size(); l++)
         {
            PivotAction level = command.getAt(l);
            // Only levels of type 1 on this very field object are looked at, and the first command
            // holding the same item object wins.
            if (level.getField() != field || level.getType() != 1)
               continue;
            for (int k = 0; k < level.getItemCount(); k++)
               if (level.getItemAt(k) == item)
                  return command;
         }
      }
      return null;
   }

   /** Resolves the selections made on one table of the cache. */
   public class Resolver
   {
      private final PivotTable table;

      Resolver(PivotTable table)
      {
         this.table = table;
      }

      /**
       * Gives <code>selection</code> the formula of the calculated item its item conditions name,
       * when they name one, and returns it.
       */
      public PivotSelection resolve(PivotSelection selection)
      {
         for (int i = 0; i < selection.getSelectionCount(); i++)
         {
            BaseCondition condition = selection.getSelection(i);
            // Conditions other than item conditions are passed over.
            if (!(condition instanceof ItemCondition))
               continue;
            ItemCondition items = (ItemCondition) condition;
            PivotField2 field = fieldOf(items.getTarget());
            // A target that maps to no field makes the loop skip that condition.
            for (int k = 0; field != null && k < items.getCount(); k++)
            {
               PivotCommand command = find(field, valueOf(items.getItem(k)));
               if (command != null)
               {
                  // Only the first matching item of the first matching condition sets the extra;
                  // later conditions are not looked at.
                  selection.setExtra(command.getPayload());
                  return selection;
               }
            }
         }
         // With no match the selection comes back unchanged.
         return selection;
      }

      private PivotField2 fieldOf(Filterable target)
      {
         if (target instanceof PivotField2)
            return (PivotField2) target;
         // An ItemSet is mapped through its field index into the table's cache; any other target
         // gives null.
         return target instanceof ItemSet ? table.getCache().getCell(((ItemSet) target).getField()) : null;
      }

      private Value valueOf(PivotNode node)
      {
         // A SortItem stands for its source value, and a node that is neither a SortItem nor a
         // Value gives null.
         if (node instanceof SortItem)
            return ((SortItem) node).getSource();
         return node instanceof Value ? (Value) node : null;
      }
   }
}
