/*
 * Keeps a list of PivotField objects that mirrors the table's data fields, and collects the totals
 * of each line while an axis zone is built. sync rebuilds the list from the table before entries
 * are read. resetZone starts new totals and a new calculator, addRecord and updateZone fill them,
 * and commit makes them the set that getTotal reads. Sorting reads the totals being built before
 * the committed ones. locate and calculate resolve the references in a calculated item's formula
 * to cells of the data area. The nested Item stands for all the data fields as one field on an
 * axis.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.NumFormat;
import com.selnotia.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * The data fields of a pivot table, as the value axis shows them, with the totals of the lines of
 * the zone being built: for each line (by its sequence) the total of every data field over the
 * records that fall in it.
 */
public class PivotFieldInfo extends CellFormat
{
   private final PivotTable table;
   private final ArrayList<PivotField> fields = new ArrayList<PivotField>();
   private Item item;
   /** the totals the zone being built collects, and those of the last zone built */
   private HashMap<Integer, Aggregate[]> totals = new HashMap<Integer, Aggregate[]>(), committed = totals;
   /** the lines holding a calculated item, whose values come from its formula */
   private final ArrayList<ItemChain> dynamicLines = new ArrayList<ItemChain>();
   /** the number format each line shows its values in */
   private final IdentityHashMap<ItemChain, NumFormat> lineFormats = new IdentityHashMap<ItemChain, NumFormat>();
   /** a formula of a data field refers back to the cell it computes */
   private boolean circularReference;
   /** computes the values of the data area's cells: of the zone being built, and of the zone built last */
   private StatisticsCalculator calculator, committedCalculator;

   public PivotFieldInfo(PivotTable table)
   {
      super(table, "Drop Data Items Here");
      this.table = table;
   }

   public boolean isCircularReference()
   {
      return circularReference;
   }

   public void setCircularReference(boolean circular)
   {
      circularReference = circular;
   }

   /** the data fields the area holds */
   @Override
   protected int getFieldCount()
   {
      return table.getDataFieldCount();
   }

   /** 0 while the table has no data field, 1 with one, 2 with several */
   public int getKind()
   {
      // With five data fields this still gives 2.
      return Math.min(getFieldCount(), 2);
   }

   /**
    * The name a data field over <code>cache</code> is shown with: <code>label</code> when it has one,
    * else the caption of its summary function filled with the field's name, as "Sum of Amount".
    */
   public CharBuffer resolveLabel(ItemSet cache, short summaryType, CharBuffer label)
   {
      if (label != null)
         return label;
      // The function's caption is a format pattern that is filled with the cache field's label.
      return new CharBuffer(TextUtil.format(table.getCaption(summaryType), cache.getLabel().toString()));
   }

   /** the data fields of a copy of the table */
   @Override
   protected com.selnotia.util.Mutable createInstance(com.selnotia.util.CopyContext cc)
   {
      return table.duplicate(cc).getDataFields();
   }

   /** the cells of the values: right of the row items and below the column headers, to the end of the table */
   @Override
   protected void layout() throws com.selnotia.util.InvalidArgumentException
   {
      super.layout();
      com.selnotia.spreadsheet.RowTarget r = table.getTableRange();
      int row = table.getFirstDataRow(), col = table.getFirstDataColumn();
      // Math.max keeps the area at least one cell wide and tall when the table range ends before
      // the first data cell.
      setRange(row, col, Math.max(row, r.getRow2()), Math.max(col, r.getCol2()));
   }

   /** the values of the data fields are written with the table's layout */
   @Override
   protected void render()
   {
      // Nothing is written while the area has no sheet; a failed layout marks the whole table
      // dirty instead of passing the exception on.
      if (getSheet() != null)
      {
         try
         {
            table.layout(getSheet());
         }
         catch (com.selnotia.util.InvalidArgumentException e)
         {
            table.markAllDirty();
         }
      }
   }

   /** text typed over a data field's values renames that data field */
   @Override
   protected boolean setCellText(int row, int col, com.selnotia.spreadsheet.CellInput cell) throws com.selnotia.util.InvalidArgumentException
   {
      // Formulas are refused outright, before the cell under them is looked up.
      if (cell.isFormula())
         throw new com.selnotia.util.InvalidArgumentException("NoFormulasAllowed");
      Cell field = getCellAt(row, col);
      // false when the table has no data fields, so the typed text is not taken as a rename.
      if (field == null)
         return false;
      CharBuffer name = new CharBuffer();
      cell.getValue().appendTo(name, table.getBook());
      if (name.isEmpty())
         throw new com.selnotia.util.InvalidArgumentException("NoNullName");
      field.setName(name);
      return true;
   }

   /** makes the data fields those of the table (a field over another source or function is made anew), each numbered by its place */
   void sync()
   {
      // Extra fields are cut from the end, so the list never holds more entries than the table has
      // data fields.
      while (fields.size() > table.getDataFieldCount())
         fields.remove(fields.size() - 1);
      for (int i = 0; i < table.getDataFieldCount(); i++)
      {
         PivotField f = i < fields.size() ? fields.get(i) : null;
         // A cached field is kept only when it points at the same cache field object and uses the
         // same function; otherwise a fresh field replaces it, named by the table or unnamed.
         if (f == null || f.getCache().getField() != table.getDataFieldSource(i) || f.getFunction() != table.getDataFieldFunction(i))
         {
            String name = table.getDataFieldName(i);
            f = new PivotField(new ItemSet(table, table.getDataFieldSource(i), 0), (short) table.getDataFieldFunction(i), 0,
                  name != null ? new CharBuffer(name) : null);
            if (i < fields.size())
               fields.set(i, f);
            else
               fields.add(f);
         }
         // Every field is numbered by its current place on each sync, so moves and removals
         // renumber the fields.
         f.setLegacyNewIndex(i);
      }
   }

   public int getCount()
   {
      return table.getDataFieldCount();
   }

   public PivotField get(int index)
   {
      // Each read calls sync first, so the list matches the table; an index at or above getCount
      // throws from the ArrayList.
      sync();
      return fields.get(index);
   }

   /** the place of the data field named <code>name</code>, -1 when none is */
   public int find(CharBuffer name)
   {
      for (int i = 0; i < getCount(); i++)
         if (get(i).getName().toString().equalsIgnoreCase(name.toString()))
            return i;
      return -1;
   }

   public int indexOf(Cell field)
   {
      sync();
      return fields.indexOf(field);
   }

   /** the place of the first data field that summarizes table field <code>source</code>, -1 when none does */
   public int indexOf(ItemSet source)
   {
      for (int i = 0; i < getCount(); i++)
         if (get(i).getSourceField().getField() == source.getField())
            return i;
      return -1;
   }

   /**
    * The cell a reference of a calculated item's formula names from the cell at (row, col) of the
    * data area: the line holding the same items as the current one except in the referenced field,
    * where it holds the item the reference names (by name, by position, or by offset from the
    * current item). axisMode 0 looks in both zones (row is a line of the row zone, col one of the
    * column zone), 1 in the row zone only, 2 in the column zone for row. The row goes in the high and
    * the column in the low 32 bits; -1 when the field is on neither zone or has no such item, -2 when
    * no line shows the item.
    */
   public long locate(int row, int col, RangeRef token, int axisMode)
   {
      // A reference that names no field cannot be placed on any axis.
      if (token.getField() == null)
         return -1;
      ItemSet field = table.getPivotField(token.getField().getLegacyNewIndex());
      // Mode 2 searches the column zone with the row argument; only mode 0 falls back to the
      // column zone, searched with col.
      PivotDropZone primary = axisMode == 2 ? table.getColumnZone() : table.getRowZone();
      PivotDropZone secondary = axisMode == 0 ? table.getColumnZone() : null;
      int level = primary.indexOf(field);
      if (level >= 0)
      {
         int line = locateLine(primary, row, level, field, token);
         return line < 0 ? line : (long) line << 32 | col & 0xFFFFFFFFL;
      }
      if (secondary != null && (level = secondary.indexOf(field)) >= 0)
      {
         int line = locateLine(secondary, col, level, field, token);
         // The line found in the column zone takes the low half and row keeps the high half.
         return line < 0 ? line : (long) row << 32 | line;
      }
      return -1;
   }

   /** the calculator of the zone being built */
   StatisticsCalculator getCalculator()
   {
      // Created on first use, so a caller may ask for it before resetZone has run.
      if (calculator == null)
         calculator = new StatisticsCalculator(table);
      return calculator;
   }

   /**
    * Computes the values of the cell at (row, col) of the data area before a formula reads them: a
    * cell on the line of a calculated item evaluates that item's formula; the other cells hold the
    * totals of their records already. axisMode as for locate.
    */
   public void calculate(int row, int col, int fieldIndex, ItemSet axisField, int axisMode)
   {
      // The row line is tried first; the column line is tried only in mode 0.
      PivotSelection selection = calculatedItem(axisMode == 2 ? table.getColumnZone() : table.getRowZone(), row);
      if (selection == null && axisMode == 0)
         selection = calculatedItem(table.getColumnZone(), col);
      // The formula is evaluated only when the resolved selection carries formats; other cells
      // keep the totals already collected.
      if (selection != null && selection.getFormats() != null)
         getCalculator().evaluateReference(row, col, selection, fieldIndex, axisField, axisMode);
   }

   /** the selection of the calculated item line <code>line</code> of <code>zone</code> shows, holding its formula; null when it shows none */
   private PivotSelection calculatedItem(PivotDropZone zone, int line)
   {
      ItemChain chain = zone.getItem(line);
      // Levels are scanned from the outermost, and the first calculated item found decides.
      for (int level = 0; level < chain.getNodeCount(); level++)
      {
         PivotNode node = chain.getNode(level);
         if (node instanceof SortItem && node.isCalcItem())
         {
            PivotSelection selection = PivotSelection.create(table.getCache(), false, true);
            // The condition matches the node on the zone's field at that level, and the cache's
            // resolver gives back the selection that holds the item's formula.
            ItemCondition condition = new ItemCondition(selection, zone.get(level), true);
            condition.setType(1);
            condition.setValue(node);
            selection.add(condition);
            return table.getCache().getResolver(table).resolve(selection);
         }
      }
      return null;
   }

   /** the line of <code>zone</code> that holds the items of line <code>line</code> but the one at <code>level</code> named by <code>token</code> */
   private int locateLine(PivotDropZone zone, int line, int level, ItemSet field, RangeRef token)
   {
      ItemChain current = zone.getItem(line);
      SortItem target = null;
      // A plain item reference picks the field's item by the referenced item's number. An inverted
      // one picks by position; when hasFlag0010 holds, that position is an offset from the current
      // item, so an item at 2 with offset -1 picks item 1.
      if (token.isItemFilter() && !token.isInverted())
         target = token.getItem() != null ? field.getItemAt(token.getItem().getLegacyNewIndex()) : null;
      else if (token.isInverted())
      {
         int at = token.getItemIndex();
         if (token.hasFlag0010())
         {
            PivotNode node = current.getNode(level);
            at = node instanceof SortItem && field.indexOf(node) >= 0 ? field.indexOf(node) + at : -1;
         }
         // A position outside the field's items gives no target, and so -1.
         target = at >= 0 && at < field.getItemCount() ? field.getItem(at) : null;
      }
      if (target == null)
         return -1;
      for (int i = 0; i < zone.getItemCount(); i++)
      {
         ItemChain other = zone.getItem(i);
         // Only lines with the same function type and the same depth can differ from the current
         // one in just one field.
         if (other.getFunctionType() != current.getFunctionType() || other.getNodeCount() != current.getNodeCount())
            continue;
         int k = 0;
         // Nodes are compared by identity: at the referenced level against the target, elsewhere
         // against the current line's own node.
         while (k < current.getNodeCount() && other.getNode(k) == (k == level ? target : current.getNode(k)))
            k++;
         if (k == current.getNodeCount())
            return i;
      }
      // The item exists but no line of the zone shows it with the same other items.
      return -2;
   }

   /** moves the data field at <code>from</code> to <code>to</code> */
   public void move(int from, int to)
   {
      // Syncing first makes from and to valid in the list; the table's order moves first, the list
      // mirrors it, and the last sync renumbers.
      sync();
      table.moveDataField(from, to);
      fields.add(to, fields.remove(from));
      sync();
   }

   /** the field that stands for all the data fields on an axis */
   public Item getItem()
   {
      if (item == null)
         item = new Item(table);
      return item;
   }

   /** the data field whose values show at (row, col): the data fields take turns along the data columns */
   public Cell getCellAt(int row, int col)
   {
      int n = getCount();
      if (n == 0)
         return null;
      // floorMod keeps the index in range for columns left of the first data column; with 3 fields
      // starting at column 4, column 9 gives 2 and column 3 gives 2.
      int i = Math.floorMod(col - table.getFirstDataColumn(), n);
      return get(i);
   }

   /** the lines of <code>zone</code> collect totals from now on */
   public void resetZone(PivotDropZone zone) throws com.selnotia.util.InvalidArgumentException
   {
      // Only the working map is replaced; the committed map stays readable while the new zone is
      // built.
      totals = new HashMap<Integer, Aggregate[]>();
      lineFormats.clear();
      dynamicLines.clear();
      // The committed calculator is kept as well until commit replaces it.
      calculator = new StatisticsCalculator(table);
      calculator.initialize(zone);
   }

   /** adds record <code>record</code> of the cache to the totals of <code>line</code> (<code>other</code>, a line of the other zone, is not split out) */
   public void addRecord(ItemChain line, ItemChain other, int record)
   {
      Aggregate[] a = totalsOf(line);
      SheetModel cache = table.getCache();
      for (int d = 0; d < a.length; d++)
         a[d].add(cache.getCell(table.getDataFieldSource(d)).getCachedItem(record));
      // The calculator takes only lines with a non-negative index, and only when there is at least
      // one data field.
      if (a.length > 0 && calculator != null && line.getIndex() >= 0)
         calculator.accumulate(line.getIndex(), 0, record);
   }

   private Aggregate[] totalsOf(ItemChain line)
   {
      // The array is sized to the data field count at first use; readers check d against its
      // length, since the count may change later.
      return totals.computeIfAbsent(line.getSequence(), k -> {
         Aggregate[] a = new Aggregate[getCount()];
         for (int d = 0; d < a.length; d++)
            a[d] = new Aggregate();
         return a;
      });
   }

   /** gives every line of <code>zone</code> that holds values its totals, empty for the lines no record falls in */
   public void updateZone(PivotDropZone zone)
   {
      for (int i = 0; i < zone.getItemCount(); i++)
         if (zone.getItem(i).getSequence() >= 0)
            totalsOf(zone.getItem(i));
   }

   /** gives the line of a calculated item of <code>zone</code> its totals for <code>field</code> */
   public void addDynamicItem(PivotDropZone zone, ItemChain line, PivotField field)
   {
      // The line gets totals only when the field is one of the data fields.
      if (line.getSequence() >= 0 && indexOf(field) >= 0)
         totalsOf(line);
   }

   /** keeps <code>line</code> among the lines whose values come from a formula */
   public void register(ItemChain line)
   {
      // A line is registered at most once, however often it is laid out.
      if (!dynamicLines.contains(line))
         dynamicLines.add(line);
   }

   public ArrayList<ItemChain> getDynamicLines()
   {
      return dynamicLines;
   }

   /** whether the data fields show the number formats of their source fields */
   public boolean inheritsFormats()
   {
      for (int i = 0; i < getCount(); i++)
         if (get(i).getCache().isLinked())
            return true;
      return false;
   }

   /** gives line <code>line</code> of <code>zone</code> (on axis 1 rows, 2 columns) the number format of the data field it shows */
   public void applyFormat(int line, PivotDropZone zone, int axis)
   {
      ItemChain c = zone.getItem(line);
      // A line whose data index is past the last data field gets no format, so getFormat returns
      // null for it.
      if (c.getDataIndex() < getCount())
         lineFormats.put(c, get(c.getDataIndex()).getValueRange());
   }

   /** the number format <code>line</code> shows its values in, null for the data field's own */
   public NumFormat getFormat(ItemChain line)
   {
      return lineFormats.get(line);
   }

   /** the totals collected become those the zone's lines show */
   public void commit()
   {
      // The maps are not copied; the next resetZone makes a new working map, which keeps the
      // committed one intact.
      committed = totals;
      committedCalculator = calculator;
   }

   /**
    * The key the line numbered <code>sequence</code> sorts by: the total of the data field over
    * cache field <code>sourceField</code> with <code>function</code>; negated for a descending
    * sort, since lines sort from the smallest key. Lowest when the line has no total.
    */
   public double getSortValue(int sequence, int otherSequence, int sourceField, int function, boolean ascending)
   {
      // The totals being built are read first, so a zone can sort on its own values before commit.
      Aggregate[] a = totals.get(sequence);
      if (a == null)
         a = committed.get(sequence);
      int d = -1;
      // The first data field over sourceField is used, whatever its function.
      for (int i = 0; i < getCount() && d < 0; i++)
         if (table.getDataFieldSource(i) == sourceField)
            d = i;
      if (a == null || d < 0 || d >= a.length || a[d].isEmpty())
         return Double.NEGATIVE_INFINITY;
      double v = a[d].result(function);
      // Totals 10 and 20 give keys -10 and -20 in a descending sort, so 20 comes first.
      return ascending ? v : -v;
   }

   /** the total of data field <code>d</code> over the line numbered <code>sequence</code> of the zone built last, NaN when it has none */
   public double getTotal(int sequence, int d)
   {
      return total(sequence, d, table.getDataFieldFunction(d));
   }

   /**
    * The value <code>line</code> of the zone built last shows for data field <code>d</code>: its
    * records summarized with the line's own function (a function's subtotal) or the data field's;
    * NaN when no record falls in it.
    */
   public double getTotal(ItemChain line, int d)
   {
      // A negative line function means the data field's own function, which the committed
      // calculator supplies.
      if (line.getFunction() < 0)
         return getTotal(line.getSequence(), d);
      // the calculator keeps the statistics of the data fields' own functions only
      Aggregate[] a = committed.get(line.getSequence());
      return a == null || d >= a.length || a[d].isEmpty() ? Double.NaN : a[d].result(line.getFunction());
   }

   /** the statistic <code>function</code> of data field <code>d</code> over the line numbered <code>sequence</code>, from the calculator */
   private double total(int sequence, int d, int function)
   {
      // NaN when no zone has been committed, the line holds no values, or d is past the last data
      // field.
      if (committedCalculator == null || sequence < 0 || d >= getCount())
         return Double.NaN;
      com.selnotia.util.ComplexCell total = new com.selnotia.util.ComplexCell();
      committedCalculator.writeStatistic(total, sequence, 0, table.getDataFieldSource(d), function, false);
      // The calculator writes into a cell value, and anything that is not a number reads as NaN.
      return total.isNumber() ? total.getNumber() : Double.NaN;
   }

   /**
    * The field that stands for all the data fields on a row or column axis: a level of the zone
    * whose nodes are the data fields.
    */
   public static class Item extends Cell
   {
      public Item(PivotTable table)
      {
         super(table, null);
         // It is marked initialized at once, since it has no cache field of its own to load.
         setInitialized(true);
      }

      /** the data field at <code>index</code>: the node the item shows at its level */
      public PivotNode getEntry(int index)
      {
         return getPivotTable().getDataFields().get(index);
      }

      public int getEntryCount()
      {
         return getPivotTable().getDataFieldCount();
      }

      /** its place among the fields of its zone */
      @Override
      public int getLegacyNewIndex()
      {
         // -1 while it belongs to no zone.
         return getOwner() != null ? getOwner().indexOf(this) : -1;
      }

      @Override
      public boolean isDataField()
      {
         return true;
      }

      /** the data fields are never filled in: each line shows one */
      @Override
      public boolean isExpandable()
      {
         return false;
      }

      @Override
      public CharBuffer getName()
      {
         CharBuffer text = getDisplayText();
         // Display text set on the field wins; otherwise it shows the table's data caption.
         return text != null ? text : new CharBuffer(getPivotTable().getDataCaption());
      }

      @Override
      protected void onRefresh()
      {
         getPivotTable().getDataFields().sync();
      }

      /** the number format of the first data field */
      @Override
      protected NumFormat getValueRange()
      {
         return getEntryCount() > 0 ? getPivotTable().getDataFields().get(0).getValueRange() : null;
      }

      /** it shows as a field only while there are several data fields */
      @Override
      protected boolean isVisible()
      {
         return getEntryCount() > 1;
      }

      @Override
      protected boolean isGroupable()
      {
         return false;
      }

      @Override
      protected boolean isSortable()
      {
         return false;
      }

      @Override
      protected boolean isCompactable()
      {
         return false;
      }

      @Override
      protected boolean isDetailVisible()
      {
         return true;
      }

      /** it comes before the axis fields */
      @Override
      protected int compareOrder(PivotNode other)
      {
         // It sorts before every ItemSet and ties with anything else.
         return other instanceof ItemSet ? -1 : 0;
      }

      @Override
      protected void markUsed(PivotTable table)
      {
         // Marking the item marks each data field in turn with the same table.
         for (int i = 0; i < getEntryCount(); i++)
            table.getDataFields().get(i).markUsed(table);
      }

      @Override
      public boolean isCalculated()
      {
         return false;
      }

      /** the field index the file records give the data field: -2 */
      @Override
      public int getLegacyIndex()
      {
         return -2;
      }

      @Override
      public String describe()
      {
         return getName().toString();
      }
   }
}
