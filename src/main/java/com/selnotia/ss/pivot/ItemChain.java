package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArray;

import java.util.ArrayList;

/**
 * One line of a row or column zone of a pivot table: the node (item, data field or blank) it
 * shows at each level of the zone and the kind of line it is: items, a subtotal of one function,
 * the grand total or a blank line. Its sequence numbers the lines that hold values.
 */
public class ItemChain extends IndexedObject
{
   /** the kinds of line: items, the automatic subtotal, (2 to 12) the subtotals of the 11 functions, grand total, blank line */
   public static final short ITEMS = 0, SUBTOTAL = 1, GRAND_TOTAL = 13, BLANK_LINE = 14;

   private final long key;
   private final short kind;
   private final int depth;
   /** an outline header line: the item's label over the lines of its inner items */
   private final boolean header;
   /** a subtotal of the last field's items themselves, one line per item */
   private final boolean parent;
   /** a line made with no cache key, whose blank nodes span the zone */
   private final boolean spanning;
   private final int dataIndex;
   private int keyIndex = -1;
   private final ArrayList<PivotNode> nodes = new ArrayList<PivotNode>();
   private ArrayList<ItemChain> children;
   private int sequence = -1;
   private int mergeLevel;
   private boolean hidden, built, collapsed, forced, keyed;

   /** a line of <code>depth</code> levels of kind <code>kind</code> made outside the chain cache */
   public ItemChain(int depth, short kind, int dataIndex)
   {
      this.key = -1;
      this.kind = kind;
      this.depth = depth;
      this.header = false;
      this.parent = false;
      this.spanning = true;
      this.dataIndex = dataIndex;
   }

   /**
    * A line found under <code>key</code> in the chain cache, with <code>depth</code> levels;
    * <code>dataIndex</code> is the data field it shows when the zone holds the data field.
    */
   public ItemChain(long key, boolean header, boolean parent, short kind, int depth, boolean hasDataField, int dataIndex)
   {
      this.key = key;
      this.kind = kind;
      this.depth = depth;
      this.header = header;
      this.parent = parent;
      this.spanning = false;
      this.dataIndex = hasDataField ? dataIndex : 0;
   }

   /** the code of the kind of line in a chain key: items, subtotal, grand total, blank line, or a subtotal of the items themselves */
   public static int typeCode(short kind, boolean parent)
   {
      if (kind == GRAND_TOTAL)
         return 2;
      if (kind == BLANK_LINE)
         return 3;
      if (parent)
         return 4;
      return kind == ITEMS ? 0 : 1;
   }

   /** the kind of the subtotal line of summary function <code>function</code> (PivotTable.SUM ... VARP) */
   public static short functionType(int function)
   {
      return (short) (SUBTOTAL + 1 + function);
   }

   public long getKey()
   {
      return key;
   }

   /** the kind of the line: 1 for the automatic subtotal, 2 to 12 for a function's subtotal */
   public int getFunctionType()
   {
      return kind;
   }

   /** the summary function of a function's subtotal line, -1 for the others (the data field's own) */
   public int getFunction()
   {
      return kind > SUBTOTAL && kind < GRAND_TOTAL ? kind - SUBTOTAL - 1 : -1;
   }

   public int getDepth()
   {
      return depth;
   }

   public int getDataIndex()
   {
      return dataIndex;
   }

   public void setKeyIndex(int index)
   {
      keyIndex = index;
   }

   public int getKeyIndex()
   {
      return keyIndex;
   }

   public void addNode(PivotNode node)
   {
      nodes.add(node);
   }

   /** the node at <code>level</code>, null past the nodes of the line */
   public PivotNode getNode(int level)
   {
      return level >= 0 && level < nodes.size() ? nodes.get(level) : null;
   }

   public int getNodeCount()
   {
      return nodes.size();
   }

   public int getSequence()
   {
      return sequence;
   }

   public void setSequence(int sequence)
   {
      this.sequence = sequence;
   }

   public int getMergeLevel()
   {
      return mergeLevel;
   }

   public void setMergeLevel(int level)
   {
      mergeLevel = level;
   }

   public boolean isHidden()
   {
      return hidden;
   }

   public void setHidden(boolean hidden)
   {
      this.hidden = hidden;
   }

   /** the line was added for items that hold no data */
   public void setKeyed(boolean keyed)
   {
      this.keyed = keyed;
   }

   public boolean isKeyed()
   {
      return keyed;
   }

   /** a subtotal line kept even where its level shows no subtotal */
   public void setForced(boolean forced)
   {
      this.forced = forced;
   }

   public boolean isForced()
   {
      return forced;
   }

   public boolean isCollapsed()
   {
      return collapsed;
   }

   public void setCollapsed(boolean collapsed)
   {
      this.collapsed = collapsed;
   }

   /** whether the lines that go with this one (totals, blank lines, headers) were added */
   public boolean isBuilt()
   {
      return built;
   }

   public void markBuilt()
   {
      built = true;
   }

   public void addChild(ItemChain child)
   {
      if (children == null)
         children = new ArrayList<ItemChain>();
      if (child != this && !children.contains(child))
         children.add(child);
   }

   public boolean hasChildren()
   {
      return children != null && !children.isEmpty();
   }

   /** the number of lines that go with this one: its totals, blank lines and headers */
   public int getChildCount()
   {
      return children == null ? 0 : children.size();
   }

   public ItemChain getChild(int index)
   {
      return children.get(index);
   }

   public boolean isHeader()
   {
      return header;
   }

   public boolean isParent()
   {
      return parent;
   }

   public boolean isItemRow()
   {
      return kind == ITEMS;
   }

   public boolean isSubtotal()
   {
      return kind >= SUBTOTAL && kind < GRAND_TOTAL;
   }

   public boolean isGrandTotal()
   {
      return kind == GRAND_TOTAL;
   }

   /** a subtotal or the grand total */
   public boolean isTotal()
   {
      return isSubtotal() || isGrandTotal();
   }

   /** the number of levels the line spans: 1 for an item (or the subtotal) of the outermost field */
   public int getLevel()
   {
      return depth;
   }

   /** whether one of its nodes is a data field: the line shows that data field's values */
   public boolean isDataItem()
   {
      for (PivotNode node : nodes)
         if (node != null && node.isDataField())
            return true;
      return false;
   }

   /** the data field the line shows */
   public int getDataFieldIndex()
   {
      return dataIndex;
   }

   public boolean isExpanded()
   {
      return !collapsed;
   }

   /** the number of nodes of the line */
   public int size()
   {
      return nodes.size();
   }

   /** the row of the table's values the line's values are kept under: its sequence */
   public int getIndex()
   {
      return sequence;
   }

   public boolean isBlankLine()
   {
      return kind == BLANK_LINE;
   }

   public boolean isSpanning()
   {
      return spanning;
   }

   /** whether an item of the line is excluded from the table */
   public boolean isExcluded()
   {
      for (PivotNode n : nodes)
         if (n instanceof SortItem && !n.isBlank() && ((SortItem) n).isExcluded())
            return true;
      return false;
   }

   /** whether the line holds a calculated item, whose values come from a formula over the other items */
   public boolean isDynamic()
   {
      for (PivotNode n : nodes)
         if (n != null && !n.isBlank() && n.isCalcItem())
            return true;
      return false;
   }

   /**
    * Whether the line shows the items of <code>pattern</code> at the levels it sets (null levels
    * match any node) and, with <code>data</code>, the data field <code>field</code> at its data level.
    */
   public boolean matches(PivotField field, SortItem.ItemList pattern, boolean data)
   {
      int n = Math.min(depth, pattern.size());
      for (int i = 0; i < n; i++)
      {
         PivotNode p = pattern.get(i);
         if (p != null && getNode(i) != p)
            return false;
      }
      for (int i = n; i < pattern.size(); i++)
         if (pattern.get(i) != null)
            return false;
      return !data || keyIndex < 0 || getNode(keyIndex) == field;
   }

   /** whether the nodes of the line are those of <code>buffer</code> */
   boolean sameNodes(Comparer buffer)
   {
      if (buffer.size() != nodes.size())
         return false;
      for (int i = 0; i < nodes.size(); i++)
         if (buffer.get(i) != nodes.get(i))
            return false;
      return true;
   }

   /**
    * Writes the labels of the line as line <code>line</code> of the cells <code>r</code> of
    * <code>table</code>: down the rows, or along the columns when <code>reverse</code>. Levels the
    * line shares with the line before it (its merge level) stay empty.
    */
   public void write(int line, PivotTable table, RowTarget r, boolean reverse)
   {
      WorksheetImpl sheet = table.getSheet();
      if (sheet == null)
         return;
      FormatProvider formats = table.getFormatProvider();
      int levels = reverse ? r.getRowCount() : r.getColumnCount();
      for (int d = 0; d < levels; d++)
      {
         int row = reverse ? r.getRow1() + d : r.getRow1() + line;
         int col = reverse ? r.getCol1() + line : r.getCol1() + d;
         CharBuffer text = d < depth ? label(table, d) : null;
         PivotNode node = getNode(d);
         com.selnotia.ss.CellFormat style = node instanceof SortItem && !node.isBlank()
               ? formats.getStyle(row, col, ((SortItem) node).getOwner()) : formats.getDefaultStyle(row, col);
         sheet.setCellTextFormat(row, col, text, style, false);
      }
   }

   /** the text the line shows at <code>level</code>, null for none */
   CharBuffer label(PivotTable table, int level)
   {
      if (isBlankLine())
         return null;
      if (isGrandTotal())
         return level == 0 ? new CharBuffer(table.getOptions().getGrandTotalCaption()) : null;
      if (level < mergeLevel && !isSubtotal())
         return null;
      PivotNode node = getNode(level);
      if (node == null || node.isBlank())
         return null;
      CharBuffer text = node.getDisplayText();
      if (!isSubtotal() || level != depth - 1)
         return level < mergeLevel ? null : text;
      CharBuffer total = new CharBuffer();
      if (text != null)
         total.append(text.toString());
      ItemSet field = node instanceof SortItem ? ((SortItem) node).getOwner() : null;
      if (field != null && field.getSubtotalCaption() != null)
         return new CharBuffer(field.getSubtotalCaption());
      total.append(getFunction() < 0 ? " Total" : " " + TableLayout.functionName(getFunction()));
      return total;
   }

   /** the line no longer belongs to <code>zone</code>: it lets go of its nodes and lines */
   public void detach(PivotDropZone zone)
   {
      nodes.clear();
      if (children != null)
         children.clear();
      sequence = -1;
   }

   @Override
   public Mutable createInstance(CopyContext cc)
   {
      return spanning ? new ItemChain(depth, kind, dataIndex) : new ItemChain(key, header, parent, kind, depth, true, dataIndex);
   }

   @Override
   public void copyFrom(Const source, CopyContext cc)
   {
      ItemChain s = (ItemChain) source;
      nodes.clear();
      nodes.addAll(s.nodes);
      keyIndex = s.keyIndex;
      sequence = s.sequence;
      mergeLevel = s.mergeLevel;
      hidden = s.hidden;
      built = s.built;
      collapsed = s.collapsed;
      forced = s.forced;
      keyed = s.keyed;
      super.copyFrom(source, cc);
   }

   /** the order the lines of a zone show in: level by level by the place of their nodes, a total after the lines it sums */
   @Override
   public int compare(Const other, CollateInfo collateInfo)
   {
      ItemChain o = (ItemChain) other;
      if (isGrandTotal() != o.isGrandTotal())
         return isGrandTotal() ? 1 : -1;
      int n = Math.max(nodes.size(), o.nodes.size());
      for (int i = 0; i < n; i++)
      {
         boolean inA = i < depth, inB = i < o.depth;
         PivotNode a = inA ? getNode(i) : null, b = inB ? o.getNode(i) : null;
         boolean blankA = a == null || a.isBlank(), blankB = b == null || b.isBlank();
         if (blankA && blankB)
            continue;
         if (blankA || blankB)
            return (blankA ? 1 : -1) * (isHeader() || o.isHeader() ? -1 : 1);
         int pa = place(a), pb = place(b);
         if (pa != pb)
            return pa < pb ? -1 : 1;
      }
      int ka = rank(), kb = o.rank();
      if (ka != kb)
         return ka < kb ? -1 : 1;
      return Integer.compare(sequence, o.sequence);
   }

   /** items before their subtotals, subtotals before the blank line closing the group */
   private int rank()
   {
      if (isHeader())
         return -1;
      if (isBlankLine())
         return GRAND_TOTAL + 1;
      return kind;
   }

   /** the place of a node among those of its level: its item's place in the field, or its data field's */
   private static int place(PivotNode node)
   {
      if (node instanceof SortItem)
         return ((SortItem) node).getFieldIndex();
      return node.getLegacyNewIndex();
   }

   /** the lines of a zone, in the order they show */
   public static class ChainList extends ObjectArray
   {
      public ChainList()
      {
         super(ItemChain.class);
      }

      @Override
      public ItemChain get(int index)
      {
         return (ItemChain) super.get(index);
      }

      /** keeps the first <code>n</code> lines */
      public void truncate(int n)
      {
         if (n < size())
            setSize(Math.max(n, 0), true);
      }

      /** drops the empty places from <code>from</code> on, keeping the order of the lines */
      public void compact(int from)
      {
         int next = from;
         for (int i = from; i < size(); i++)
         {
            Object o = get(i);
            if (o != null)
               set(next++, o);
         }
         setSize(next, true);
      }

      /** drops the empty places and puts the lines in the order they show */
      public void normalize()
      {
         compact(0);
         sort();
      }

      /** puts the lines in the order they show */
      public void sort()
      {
         ItemChain[] lines = new ItemChain[size()];
         for (int i = 0; i < lines.length; i++)
            lines[i] = get(i);
         CollateInfo ci = new CollateInfo(false);
         java.util.Arrays.sort(lines, (a, b) -> a.compare(b, ci));
         for (int i = 0; i < lines.length; i++)
            set(i, lines[i]);
      }
   }

   /** the nodes of a line being built, one per level of the zone */
   public static class Comparer extends ObjectArray
   {
      public Comparer()
      {
         super(PivotNode.class);
      }

      @Override
      public PivotNode get(int index)
      {
         return (PivotNode) super.get(index);
      }

      public void copyFrom(Comparer other)
      {
         setSize(other.size(), true);
         for (int i = 0; i < other.size(); i++)
            set(i, other.get(i));
      }

      /** forgets the nodes, keeping the levels */
      public void reset()
      {
         for (int i = 0; i < size(); i++)
            set(i, null);
      }
   }
}
