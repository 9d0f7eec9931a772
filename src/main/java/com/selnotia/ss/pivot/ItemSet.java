/*
 * Keeps the table-side state of one cache field on an axis: SortItems wrapping the cache field's
 * items, hidden labels, the page item, a subtotal bit set, layout options and an optional data
 * field to sort by. order is the central step. It makes the SortItems anew only when the cache
 * field's items changed, stamps each cache item with its cache position, sorts by label when auto
 * sort is on, and renumbers each SortItem to its shown place. Record filtering goes through
 * accepts and prepareItems, and sorting by totals goes through SortValues and applySort, which key
 * on the cache position that order stamps.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.LockingContext;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * A cache field placed on the row, column or page axis of a pivot table: the order of its items,
 * the items it hides, its subtotals and, on the page axis, the item that filters the table.
 * Its items are SortItems over the cache field's items, kept in the order the table shows them.
 */
public class ItemSet extends Cell
{
   /** the axes, with the values the file records give them */
   public static final int ROW = 0x1, COLUMN = 0x2, PAGE = 0x4;
   /** items in the order of the cache, or sorted by their values */
   public static final int ORDER_CACHE = 0, ORDER_ASCENDING = 1, ORDER_DESCENDING = 2;
   /** subtotal flags: automatic (each data field with its own function), or one function each (1 << (function + 1)) */
   public static final int SUBTOTAL_NONE = 0, SUBTOTAL_AUTOMATIC = 0x1;

   /**
    * Index of the cache field in the table's cache; every lookup of the cache field goes through
    * it, and it never changes after construction.
    */
   private final int field;
   /**
    * One of ROW, COLUMN or PAGE, fixed at construction; accepts, compareOrder, isCompactable and
    * isSortable all branch on it.
    */
   private final int axis;
   /**
    * Items in the order shown; order, moveItem and applySort rearrange it, and each of them calls
    * renumber afterwards so every item's index matches its place.
    */
   private final SortItem.SortItemList items = new SortItem.SortItemList();
   /** the data field whose values order the items; -1 orders them by their own values */
   private int sortField = -1;
   /**
    * Totals cached for applySort: getSortValues builds them on first use, and resetSort clears
    * them, as does order before a label sort.
    */
   private SortValues sortValues;
   /**
    * True only while order runs its label sort.
    */
   private boolean sorting;
   private int order = ORDER_ASCENDING;
   private int subtotals = SUBTOTAL_AUTOMATIC;
   /**
    * Holds labels lowercased with Locale.ROOT, so hiding and lookups both ignore case.
    */
   private final Set<String> hidden = new HashSet<String>();
   /**
    * Compared with item labels ignoring case, and it filters records only on the PAGE axis.
    */
   private String pageItem;
   /** the most items a field laid out on an axis can hold */
   public static final int MAX_ITEMS = 32500;
   /** whether the items holding no data show too, the field shows in outline form, its subtotals show on its items' own lines, a blank line follows each item */
   private boolean showAllItems, outline, tabular, blankLine;
   /** only the first topCount items (by their sort values) show */
   private int topCount = Integer.MAX_VALUE;
   private String subtotalCaption;
   /** the items records the table shows hold, found by prepareItems */
   private final Set<Value> withData = java.util.Collections.newSetFromMap(new IdentityHashMap<Value, Boolean>());

   public ItemSet(PivotTable table, int field, int axis)
   {
      super(table, null);
      this.field = field;
      this.axis = axis;
      // The items are not loaded here; the list starts empty until loadItems or order fills it.
      setInitialized(true);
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

   /** adds (or drops) a subtotal with one of the functions of PivotTable */
   public void setSubtotal(int function, boolean on)
   {
      // Function f maps to bit 1 << (f + 1), which leaves bit 0 for automatic, and turning a
      // function on drops the automatic flag. For example, from SUBTOTAL_AUTOMATIC (0x1),
      // setSubtotal(2, true) gives 0x8, and turning it off again gives 0, which is SUBTOTAL_NONE
      // rather than automatic.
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

   /** takes over the order, subtotals, sort field, hidden items, page item and layout options of <code>from</code> */
   void copySettings(ItemSet from)
   {
      order = from.order;
      subtotals = from.subtotals;
      sortField = from.sortField;
      // Hidden labels are added to any this field already hides instead of replacing them, while
      // every other setting is overwritten.
      hidden.addAll(from.hidden);
      pageItem = from.pageItem;
      showAllItems = from.showAllItems;
      outline = from.outline;
      tabular = from.tabular;
      blankLine = from.blankLine;
      topCount = from.topCount;
      subtotalCaption = from.subtotalCaption;
      setDisplayText(from.getDisplayText());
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

   /** makes <code>item</code> the page item, or shows all for null */
   public void setPageItem(SortItem item)
   {
      // The label is built from the item's cache value with the cache's calc context, the same way
      // getCurrentItem builds labels when matching it back.
      pageItem = item == null ? null : PivotTable.itemLabel(item.getSource(), getPivotTable().getCache().getCalcContext());
   }

   /** the page field shows all items again */
   public void resetPageItem()
   {
      pageItem = null;
   }

   /** makes the item at <code>index</code> the page item */
   public void selectItem(int index)
   {
      setPageItem(getItem(index));
   }

   /** whether the page field shows several of its items: some, but not all, are hidden */
   public boolean isMultiSelect()
   {
      // With no page item but some hidden labels, several items stay chosen; a set page item means
      // a single one.
      return pageItem == null && !hidden.isEmpty();
   }

   /** whether a record holding the item <code>label</code> is shown */
   boolean accepts(String label)
   {
      // Hidden labels filter on every axis, while the page item is checked only on the PAGE axis,
      // and a null page item lets every label through.
      if (isItemHidden(label))
         return false;
      return pageItem == null || axis != PAGE || pageItem.equalsIgnoreCase(label);
   }

   /** the name of the cache field */
   public CharBuffer getLabel()
   {
      PivotField2 f = getPivotTable().getCache().getCell(field);
      // A missing cache field or name yields an empty buffer, so callers never get null.
      return f == null || f.getName() == null ? new CharBuffer() : f.getName();
   }

   /** whether the cache field is calculated from a formula over the other fields */
   public boolean isCalculated()
   {
      return getPivotTable().getCache().getCell(field) instanceof FormulaField;
   }

   /** the cache field the table field shows */
   public PivotField2 getCacheField()
   {
      return getFieldList();
   }

   /** the data field that summarizes this field, null when none does */
   public PivotField getDataField()
   {
      PivotFieldInfo values = getPivotTable().getValueAxis();
      // indexOf returns -1 when no data field in the value axis uses this field.
      int i = values.indexOf(this);
      return i < 0 ? null : values.get(i);
   }

   /** whether its values come from a formula that reads the values of other fields, the items shown among them */
   public boolean usesItemValues()
   {
      return isCalculated();
   }

   /** whether data fields over it count its records rather than sum them: it holds no numbers */
   public boolean isPrimary()
   {
      PivotField2 f = getPivotTable().getCache().getCell(field);
      // A missing cache field also counts as primary.
      return f == null || !f.isNumeric();
   }

   /** whether the cache field carries the number format of its source */
   public boolean isLinked()
   {
      return getPivotTable().resolveValueRange(this) != null;
   }

   /** its items are read again from the cache field */
   @Override
   protected void onRefresh()
   {
      order(getPivotTable().getCache().getCell(field));
   }

   @Override
   protected com.selnotia.util.NumFormat getValueRange()
   {
      return getPivotTable().resolveValueRange(this);
   }

   /** shown while it stands on its axis */
   @Override
   protected boolean isVisible()
   {
      // The check is by identity, so another ItemSet for the same cache field index does not make
      // this one visible.
      return getPivotTable().getAxisField(field) == this;
   }

   /** a calculated field cannot be grouped */
   @Override
   protected boolean isGroupable()
   {
      return !isCalculated();
   }

   /** a page field shows one item, so it has no order to show */
   @Override
   protected boolean isSortable()
   {
      return axis != PAGE;
   }

   @Override
   protected boolean isCompactable()
   {
      return axis == ROW;
   }

   @Override
   protected boolean isDetailVisible()
   {
      // A single item with isBit2 set is enough to report the details as not visible.
      for (int i = 0; i < items.count(); i++)
         if (getItem(i).isBit2())
            return false;
      return true;
   }

   /** axis fields come after data fields and, among themselves, in the order they were placed */
   @Override
   protected int compareOrder(PivotNode other)
   {
      // Anything that is not an axis field sorts before this one, so the result is positive.
      if (!(other instanceof ItemSet))
         return 1;
      ItemSet o = (ItemSet) other;
      // The axis values ROW 1, COLUMN 2 and PAGE 4 put row fields before column fields and those
      // before page fields; within one axis, the place in the table's field list decides.
      if (axis != o.axis)
         return axis - o.axis;
      return getPivotTable().getFields(axis).indexOf(this) - getPivotTable().getFields(axis).indexOf(o);
   }

   @Override
   protected void markUsed(PivotTable table)
   {
      com.selnotia.util.NumFormat format = getValueRange();
      if (format != null)
         format.setUsedIndexFlag();
   }

   /** the index of its cache field */
   @Override
   public int getLegacyNewIndex()
   {
      return field;
   }

   @Override
   public int getLegacyIndex()
   {
      return field;
   }

   @Override
   public String describe()
   {
      return getLabel().toString();
   }

   /** the cache field the field shows */
   public PivotField2 getSourceArea()
   {
      return getFieldList();
   }

   /** the table the field stands in */
   public PivotTable getTable()
   {
      return getPivotTable();
   }

   /** the collation that texts of the items compare in */
   public LockingContext getCollator()
   {
      return getPivotTable().getCollator();
   }

   public int getItemCount()
   {
      return items.count();
   }

   public SortItem getItem(int index)
   {
      return (SortItem) items.get(index);
   }

   /** the item over the cache field's item at <code>index</code> (its place in the cache field), null when there is none */
   public SortItem getItemAt(int index)
   {
      // Matches the cache item's index, which order stamps with its place in the cache field, not
      // the SortItem's place in the order shown.
      for (int i = 0; i < items.count(); i++)
         if (getItem(i).getSource().getLegacyNewIndex() == index)
            return getItem(i);
      return null;
   }

   /** the cache field the field stands for */
   public PivotField2 getFieldList()
   {
      return getPivotTable().getCache().getCell(field);
   }

   /** whether the cache field groups its items */
   public boolean isGrouped()
   {
      PivotField2 f = getFieldList();
      return f != null && f.hasGroup();
   }

   /** reads the items from the cache field, in the order the field shows them */
   public void loadItems()
   {
      order(getFieldList());
   }

   /** sets the items up from the cache field */
   public void initItems()
   {
      loadItems();
   }

   /** whether the items no longer stand for those of the cache field */
   public boolean needsReload()
   {
      PivotField2 f = getFieldList();
      // Only the counts are compared; order makes the full identity check when it runs.
      return f != null && f.getRawCount() != items.count();
   }

   /** reads the items from the cache field anew */
   public void reloadItems()
   {
      // Clearing first makes order's identity check fail unless the cache field is empty, so every
      // SortItem is made anew.
      items.clear();
      loadItems();
   }

   /** finds the items that records the table shows hold */
   public void prepareItems()
   {
      withData.clear();
      PivotField2 f = getFieldList();
      SheetModel cache = getPivotTable().getCache();
      PivotTable.PivotItemArray record = new PivotTable.PivotItemArray();
      // One slot per cache field, refilled for every record.
      record.setSize(cache.getCellCount(), true);
      // Each r below getRevision is read as a record: every cache field's visible item for it goes
      // into the record, and the table decides whether the whole record is shown.
      for (int r = 0; r < cache.getRevision(); r++)
      {
         for (int i = 0; i < cache.getCellCount(); i++)
            record.set(i, cache.getCell(i) != null ? cache.getCell(i).getVisibleItem(r) : null);
         if (getPivotTable().accepts(record))
            withData.add(f.getVisibleItem(r));
      }
   }

   /** whether a record the table shows holds <code>item</code>, as prepareItems found */
   boolean holdsData(SortItem item)
   {
      return withData.contains(item.getSource());
   }

   /** the index of the first item after <code>from</code> that shows (not hidden, not excluded), -1 when none does */
   public int nextVisible(int from)
   {
      // Math.max makes -1, or any lower number, start the search at the first item.
      for (int i = Math.max(from + 1, 0); i < items.count(); i++)
         if (!getItem(i).isHidden() && !getItem(i).isExcluded())
            return i;
      return -1;
   }

   /** the item at <code>index</code> in the order shown, null past the items */
   public SortItem getSortedItem(int index)
   {
      // An out-of-range index gives null instead of failing.
      return index >= 0 && index < items.count() ? getItem(index) : null;
   }

   /** the node that fills the levels of this field on the total lines of outer fields */
   public SortItem getDefaultItem()
   {
      return (SortItem) getBlankNode();
   }

   /** the item over the cache's blank value, or the blank node when the field has none */
   public SortItem getBlankItem()
   {
      // The first item over a blank cache value is returned.
      for (int i = 0; i < items.count(); i++)
         if (getItem(i).getSource().isBlank())
            return getItem(i);
      return getDefaultItem();
   }

   /** the place of the item shown as <code>name</code>, -1 when none is */
   public int indexOfName(CharBuffer name)
   {
      for (int i = 0; i < items.count(); i++)
      {
         CharBuffer t = getItem(i).getDisplayText();
         // Names compare ignoring case, and items without display text are skipped.
         if (t != null && t.toString().equalsIgnoreCase(name.toString()))
            return i;
      }
      return -1;
   }

   public boolean isShowAllItems()
   {
      return showAllItems;
   }

   public void setShowAllItems(boolean show)
   {
      showAllItems = show;
   }

   /** the zone fills in the items with no data when the field shows all its items */
   @Override
   public boolean isExpandable()
   {
      return showAllItems;
   }

   /** usable while its cache field stands and holds no more items than a field can lay out */
   @Override
   public boolean isUsable()
   {
      PivotField2 f = getFieldList();
      // A field with more than MAX_ITEMS raw items is not usable, even when the base check passes.
      return super.isUsable() && f != null && f.getRawCount() <= MAX_ITEMS;
   }

   public boolean hasOutline()
   {
      return outline;
   }

   public void setOutline(boolean outline)
   {
      this.outline = outline;
   }

   /** whether the field's subtotals show at the top, on its items' own lines, rather than on lines of their own below them */
   public boolean isTabular()
   {
      return tabular;
   }

   public void setTabular(boolean tabular)
   {
      this.tabular = tabular;
   }

   public boolean insertsBlankRow()
   {
      return blankLine;
   }

   public void setInsertBlankRow(boolean blankLine)
   {
      this.blankLine = blankLine;
   }

   public int getTopCount()
   {
      return topCount;
   }

   public void setTopCount(int count)
   {
      topCount = count;
   }

   public String getSubtotalCaption()
   {
      return subtotalCaption;
   }

   public void setSubtotalCaption(String caption)
   {
      subtotalCaption = caption;
   }

   public Subtotals.Mode getSubtotalMode()
   {
      // Zero means no subtotal; otherwise the automatic bit wins over any function bits also set.
      if (subtotals == SUBTOTAL_NONE)
         return Subtotals.Mode.NONE;
      return (subtotals & SUBTOTAL_AUTOMATIC) != 0 ? Subtotals.Mode.AUTOMATIC : Subtotals.Mode.CUSTOM;
   }

   /** the number of subtotal lines each item gets: one automatic one, or one per function */
   public int getSubtotalCount()
   {
      Subtotals.Mode mode = getSubtotalMode();
      // For custom subtotals each function bit counts once: for example, 0xA (functions 0 and 2)
      // gives 2.
      return mode == Subtotals.Mode.AUTOMATIC ? 1 : Integer.bitCount(subtotals & ~SUBTOTAL_AUTOMATIC);
   }

   /** whether a subtotal with summary function <code>function</code> is shown */
   public boolean hasFunction(int function)
   {
      // Reads the same bit that setSubtotal writes (for example, function 1 tests 0x4) and ignores
      // the automatic bit.
      return (subtotals & (1 << (function + 1))) != 0;
   }

   public boolean hasCustomSubtotals()
   {
      return getSubtotalMode() == Subtotals.Mode.CUSTOM;
   }

   /** whether the field shows subtotals where it is the innermost field: only its chosen functions' */
   public boolean isLastSubtotal()
   {
      return hasCustomSubtotals();
   }

   /** the item the page field shows, null when it shows all */
   public SortItem getCurrentItem()
   {
      // Only a page field with a chosen item has a current item.
      if (axis != PAGE || pageItem == null)
         return null;
      // The items are brought up to date with the cache field first, so the match runs over its
      // present items.
      order(getPivotTable().getCache().getCell(field));
      // Labels are built as in setPageItem and compared ignoring case, so the first matching item
      // wins.
      for (int i = 0; i < items.count(); i++)
         if (pageItem.equalsIgnoreCase(PivotTable.itemLabel(getItem(i).getSource(), getPivotTable().getCache().getCalcContext())))
            return getItem(i);
      return null;
   }

   public int indexOf(PivotNode item)
   {
      return items.indexOfIdentity(item);
   }

   /** moves the item at <code>from</code> to <code>to</code>; the field keeps that order from then on */
   public void moveItem(int to, int from)
   {
      // to counts places after the item has been removed: moving from 2 to 0 in A, B, C gives C,
      // A, B.
      Object item = items.get(from);
      items.removeRange(from, 1);
      items.insertAt(item, to);
      // Switching to the cache's order keeps the next order call from sorting the moved item back.
      order = ORDER_CACHE;
      renumber();
   }

   /** whether the items are being sorted; they cannot be moved meanwhile */
   public boolean isSorting()
   {
      return sorting;
   }

   public boolean isAutoSort()
   {
      return order != ORDER_CACHE;
   }

   public boolean isDescending()
   {
      return order == ORDER_DESCENDING;
   }

   public boolean isDataSourceOrder()
   {
      return order == ORDER_CACHE;
   }

   /** whether items are filtered: some hidden, or one page item chosen */
   public boolean hasItemFilter()
   {
      return !hidden.isEmpty() || (axis == PAGE && pageItem != null);
   }

   /** sorts the items by the values of the i-th data field of the table (-1: by their own values) */
   public void setSortField(int dataField)
   {
      sortField = dataField;
   }

   /** the data field the items sort by, null when they sort by their own values */
   public PivotField getSortField()
   {
      // An index beyond the table's data fields counts as no sort field.
      return sortField >= 0 && sortField < getPivotTable().getDataFieldCount() ? getPivotTable().getDataFields().get(sortField) : null;
   }

   /** the place among the table's data fields of the one the items sort by, -1 when they sort by their own values */
   public int getSortFieldIndex()
   {
      return isSorted() ? sortField : -1;
   }

   /** whether the items sort by the values of a data field */
   public boolean isSorted()
   {
      return isAutoSort() && getSortField() != null;
   }

   public boolean isAscending()
   {
      return !isDescending();
   }

   /** marks the items as being sorted (or no longer) */
   public void setSortActive(boolean active)
   {
      sorting = active;
   }

   /** forgets the totals of the last sort, to be summed again */
   public void resetSort()
   {
      sortValues = null;
   }

   /** sorts the items by the totals of the sort field, largest first when descending */
   public void applySort()
   {
      // The totals are reused across calls until resetSort or order clears them.
      SortValues values = getSortValues();
      SortItem[] sorted = new SortItem[items.count()];
      for (int i = 0; i < sorted.length; i++)
         sorted[i] = getItem(i);
      java.util.Arrays.sort(sorted, (a, b) -> {
         // Each item is keyed by its cache item's index, which order stamps with its place in the
         // cache field; an item with no records gets negative infinity, so it comes first
         // ascending and last descending.
         int c = Double.compare(values.valueAt(a.getSource().getLegacyNewIndex()), values.valueAt(b.getSource().getLegacyNewIndex()));
         // Descending negates the comparison, and since Arrays.sort on objects is stable, items
         // with equal totals keep their current order.
         return isDescending() ? -c : c;
      });
      for (int i = 0; i < sorted.length; i++)
         items.set(i, sorted[i]);
      renumber();
   }

   /** sorts the items by their labels by default (or keeps the cache's order) */
   public void setDefaultSort(boolean on)
   {
      // Turning it on keeps a descending order and turns only the cache order into ascending.
      if (!on)
         order = ORDER_CACHE;
      else if (order == ORDER_CACHE)
         order = ORDER_ASCENDING;
   }

   /** the totals of the sort field over each item of the field, by the item's index in the cache */
   public SortValues getSortValues()
   {
      if (sortValues == null)
         sortValues = new SortValues();
      return sortValues;
   }

   /** an item was enabled or disabled: the table must be laid out again */
   void onItemBit1Changed(boolean disabled)
   {
      // Any change to an item's enabled state lays out the whole table again, whichever way it
      // went.
      getPivotTable().markAllDirty();
   }

   /** an item's details were hidden or shown: the table must be laid out again */
   void onItemBit2Changed(boolean collapsed)
   {
      getPivotTable().markAllDirty();
   }

   /** the label of a number item: formatted with the field's number format when it has one */
   public CharBuffer formatLabel(CharBuffer value, boolean date)
   {
      if (value == null)
         return null;
      PivotField2 f = getPivotTable().getCache().getCell(field);
      com.selnotia.util.NumFormat format = f != null ? f.getFormat() : null;
      // Without a number format the value is copied unchanged.
      if (format == null)
         return new CharBuffer(value);
      try
      {
         ComplexCell cell = new ComplexCell();
         // Text that does not parse as a number, or a format call that returns false, also falls
         // back to a copy of value.
         cell.setNumber(Double.parseDouble(value.toString()));
         CharBuffer out = new CharBuffer();
         if (format.format(getPivotTable().getCache().getCalcContext(), cell, out))
            return out;
      }
      catch (NumberFormatException e)
      {
      }
      return new CharBuffer(value);
   }

   /**
    * Makes the items those of the cache field (its groups when it is grouped), in the cache's
    * order, each numbered by its place in the cache field, then sorts them when the field is sorted; gives each cache item's place in that order.
    */
   IdentityHashMap<Value, Integer> order(PivotField2 f)
   {
      int n = f.getRawCount();
      IdentityHashMap<Value, Integer> at = new IdentityHashMap<Value, Integer>();
      // Maps each current SortItem's cache item to its place, by identity, to tell whether the
      // cache field still holds the same items.
      for (int i = 0; i < items.count(); i++)
         at.put(getItem(i).getSource(), i);
      boolean same = n == items.count();
      for (int i = 0; i < n && same; i++)
         same = at.containsKey(f.getGroupItem(i));
      // Only when the count differs or some cache item has no SortItem are all SortItems made
      // anew, in cache order; otherwise the existing ones are kept as they are.
      if (!same)
      {
         items.clear();
         for (int i = 0; i < n; i++)
            items.add(new SortItem(this, f.getGroupItem(i)));
      }
      // Each cache item is stamped with its place in the cache field, and getItemAt and applySort
      // rely on that index.
      for (int i = 0; i < n; i++)
         f.getGroupItem(i).setLegacyNewIndex(i);
      // Grouped fields keep the cache order, and only ungrouped ones sort by label here, after the
      // cached totals are dropped.
      if (isAutoSort() && !f.hasGroup())
      {
         sortValues = null;
         sorting = true;
         try
         {
            // sorting is true only around the sort call, and the finally block clears it even if
            // the sort throws.
            items.sort(new CollateInfo(false));
         }
         finally
         {
            sorting = false;
         }
         // Descending reverses the ascending result in place by swapping items from both ends.
         if (isDescending())
            for (int i = 0, j = items.count() - 1; i < j; i++, j--)
            {
               Object a = items.get(i);
               items.set(i, items.get(j));
               items.set(j, a);
            }
      }
      // The map is rebuilt after sorting, so what the caller gets back gives each cache item's
      // place in the order shown.
      at.clear();
      for (int i = 0; i < items.count(); i++)
         at.put(getItem(i).getSource(), i);
      // Renumbering stamps the SortItems, not the cache items, so each kind keeps its own index:
      // the cache place on the source and the shown place on the SortItem.
      renumber();
      return at;
   }

   /** numbers each item by its place in the order shown */
   private void renumber()
   {
      for (int i = 0; i < items.count(); i++)
         getItem(i).setLegacyNewIndex(i);
   }

   /** the totals of the sort field over the records holding each item of the field */
   public final class SortValues
   {
      /**
       * One total per cache item, indexed by its place in the cache field.
       */
      private final double[] totals;

      SortValues()
      {
         PivotField2 f = getPivotTable().getCache().getCell(field);
         PivotField data = getSortField();
         // With no sort field the array stays all zeros, as Java initializes it.
         totals = new double[f.getRawCount()];
         if (data == null)
            return;
         int dataIndex = sortField;
         // The data field's cache source is found through the table by the same index as the sort
         // field.
         PivotField2 values = getPivotTable().getCache().getCell(getPivotTable().getDataFieldSource(dataIndex));
         IdentityHashMap<Value, Integer> index = new IdentityHashMap<Value, Integer>();
         for (int i = 0; i < totals.length; i++)
            index.put(f.getGroupItem(i), i);
         Aggregate[] sums = new Aggregate[totals.length];
         for (int r = 0; r < getPivotTable().getCache().getRevision(); r++)
         {
            // Records whose item is not among the cache field's items are skipped.
            Integer i = index.get(f.getVisibleItem(r));
            if (i == null)
               continue;
            // Aggregates are made only for items that occur, so items never met stay null.
            if (sums[i] == null)
               sums[i] = new Aggregate();
            sums[i].add(values.getCachedItem(r));
         }
         // An item with no records gets negative infinity instead of a function result.
         for (int i = 0; i < totals.length; i++)
            totals[i] = sums[i] == null ? Double.NEGATIVE_INFINITY : sums[i].result(getPivotTable().getDataFieldFunction(dataIndex));
      }

      /** the total of item <code>index</code>; lowest for an index the field has not */
      public double valueAt(int index)
      {
         // An out-of-range index, including -1, gives negative infinity, so it sorts as if it had
         // no records.
         return index >= 0 && index < totals.length ? totals[index] : Double.NEGATIVE_INFINITY;
      }
   }
}
