/*
 * Indexes built lines by their long key so that a zone builder can reuse an existing line instead
 * of making a duplicate. add files lines under their key, find picks among the lines sharing a
 * key, and clear empties the index.
 */
package com.selnotia.ss.pivot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lines of a pivot table zone built so far, found by their key and nodes, so that every
 * combination of items gets a single line however many records lead to it.
 */
public class ItemCache
{
   private final HashMap<Long, ArrayList<ItemChain>> lines = new HashMap<Long, ArrayList<ItemChain>>();

   public void add(ItemChain line)
   {
      // Several lines may share a key, so each key holds a list.
      lines.computeIfAbsent(line.getKey(), k -> new ArrayList<ItemChain>(1)).add(line);
   }

   /**
    * The line under <code>key</code> of <code>depth</code> levels and kind <code>kind</code>,
    * a subtotal of the items themselves or not, whose nodes are those of <code>buffer</code>;
    * null when there is none.
    */
   public ItemChain find(long key, int depth, short kind, boolean parent, ItemChain.Comparer buffer)
   {
      ArrayList<ItemChain> found = lines.get(key);
      if (found == null)
         return null;
      for (ItemChain line : found)
         if (line.getDepth() == depth && line.getFunctionType() == kind && line.isParent() == parent && line.sameNodes(buffer))
            return line;
      return null;
   }

   public void clear()
   {
      lines.clear();
   }
}
