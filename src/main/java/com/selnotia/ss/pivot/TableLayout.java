/*
 * Computes and writes a pivot table in two phases. The constructor reads the row, column and page
 * fields and runs summarize. summarize filters the cache records through every field's accepted
 * labels, ranks the items of each row and column level in sort order, and adds each shown record's
 * data values into one Aggregate for every prefix of its row path crossed with every prefix of its
 * column path. write then expands the sorted row and column tuples into lines with subtotals and
 * grand totals. It fills in captions, headers, item labels and values shown as each data field
 * asks, then formats the totals and percentages.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Lays a pivot table out into the cells of its sheet below its page fields: the captions, the
 * row and column items with their subtotals, the summarized values of the data fields shown as
 * each asks, and the grand totals.
 */
final class TableLayout
{
   /**
    * Indexed by subtotal function number, with two entries reading Count; functionName falls back
    * to Sum for any number outside the table.
    */
   private static final String[] FUNCTION_NAMES = { "Sum", "Count", "Average", "Max", "Min", "Product", "Count",
         "StdDev", "StdDevp", "Var", "Varp" };

   /** one line of an axis: the items of its levels (by rank), and the function of a subtotal (-1 the data field's own) */
   private static final class Line
   {
      /**
       * Ranks run from the outermost level down; a path shorter than the axis is a subtotal of
       * that prefix, and an empty path is the grand total.
       */
      final int[] path;
      final int function;
      /**
       * Marks subtotal and grand total lines; an axis with no fields has a single line that is
       * also marked as a total.
       */
      final boolean total;

      Line(int[] path, int function, boolean total)
      {
         this.path = path;
         this.function = function;
         this.total = total;
      }
   }

   private final PivotTable table;
   private final SheetModel cache;
   private final com.selnotia.util.Workbook book;
   private final List<ItemSet> rows, cols, pages;
   /**
    * The number of data fields, which is also the length of every Aggregate array.
    */
   private final int data;
   /** per row level, then per column level: the items shown in their order, and the rank of each */
   private final List<List<Value>> items = new ArrayList<List<Value>>();
   private final List<IdentityHashMap<Value, Integer>> ranks = new ArrayList<IdentityHashMap<Value, Integer>>();
   /**
    * Keys come from key(): the ranks of a row prefix, a bar, then the ranks of a column prefix;
    * for example, "0,2,|1," means row items ranked 0 and 2 under column item 1. Each value holds
    * one Aggregate per data field.
    */
   private final HashMap<String, Aggregate[]> cells = new HashMap<String, Aggregate[]>();
   /**
    * The distinct full row and column paths of shown records, sorted so that the paths of one
    * group are adjacent.
    */
   private final List<int[]> rowTuples = new ArrayList<int[]>(), colTuples = new ArrayList<int[]>();

   TableLayout(PivotTable table)
   {
      this.table = table;
      this.cache = table.getCache();
      this.book = cache.getCalcContext();
      this.rows = table.getFields(ItemSet.ROW);
      this.cols = table.getFields(ItemSet.COLUMN);
      this.pages = table.getFields(ItemSet.PAGE);
      this.data = table.getDataFieldCount();
      // summarize runs once here; write only reads its results.
      summarize();
   }

   static String functionName(int function)
   {
      return function >= 0 && function < FUNCTION_NAMES.length ? FUNCTION_NAMES[function] : FUNCTION_NAMES[0];
   }

   /** the text of an item as the table shows it and as filters name it */
   String label(Value v)
   {
      return FieldSet.itemLabel(v, book);
   }

   private Value item(ItemSet f, int record)
   {
      return cache.getCell(f.getField()).getVisibleItem(record);
   }

   private boolean accepted(int record)
   {
      // A record is shown only if every row, column and page field accepts the label of its item,
      // so filters work on shown labels rather than on item objects.
      for (ItemSet f : rows)
         if (!f.accepts(label(item(f, record))))
            return false;
      for (ItemSet f : cols)
         if (!f.accepts(label(item(f, record))))
            return false;
      for (ItemSet f : pages)
         if (!f.accepts(label(item(f, record))))
            return false;
      return true;
   }

   /** orders the items of every axis level, then adds each shown record to every total it falls in */
   private void summarize()
   {
      // getRevision serves as the record count, and every loop over records runs up to it.
      int records = cache.getRevision();
      List<ItemSet> levels = new ArrayList<ItemSet>(rows);
      levels.addAll(cols);
      // Each record is filtered once, and the result is reused for every level and for the totals.
      boolean[] shown = new boolean[records];
      for (int r = 0; r < records; r++)
         shown[r] = accepted(r);
      for (ItemSet f : levels)
      {
         List<Value> list = new ArrayList<Value>();
         IdentityHashMap<Value, Integer> seen = new IdentityHashMap<Value, Integer>();
         // Items are compared by identity, and only items of shown records are listed, each once,
         // in record order.
         for (int r = 0; r < records; r++)
         {
            Value v = item(f, r);
            if (shown[r] && !seen.containsKey(v))
            {
               seen.put(v, seen.size());
               list.add(v);
            }
         }
         // order puts the items in the field's sort order, and rank maps each item to its
         // position; for example, West and East sorted to East, West give East rank 0.
         order(f, list);
         IdentityHashMap<Value, Integer> rank = new IdentityHashMap<Value, Integer>();
         for (int i = 0; i < list.size(); i++)
            rank.put(list.get(i), i);
         items.add(list);
         ranks.add(rank);
      }
      // Full paths are deduplicated by their printed form, such as [0, 2], keeping the first array
      // seen.
      HashMap<String, int[]> rowSeen = new HashMap<String, int[]>(), colSeen = new HashMap<String, int[]>();
      for (int r = 0; r < records; r++)
      {
         if (!shown[r])
            continue;
         int[] rp = new int[rows.size()], cp = new int[cols.size()];
         for (int i = 0; i < rp.length; i++)
            rp[i] = ranks.get(i).get(item(rows.get(i), r));
         for (int i = 0; i < cp.length; i++)
            cp[i] = ranks.get(rp.length + i).get(item(cols.get(i), r));
         rowSeen.putIfAbsent(Arrays.toString(rp), rp);
         colSeen.putIfAbsent(Arrays.toString(cp), cp);
         // Each record counts in (rows + 1) × (columns + 1) totals, where lr and lc are the prefix
         // lengths and 0 means the whole axis. With one row field and one column field, a record
         // adds to its own cell, its row total, its column total and the grand total.
         for (int lr = 0; lr <= rp.length; lr++)
         {
            for (int lc = 0; lc <= cp.length; lc++)
            {
               Aggregate[] a = cells.computeIfAbsent(key(rp, lr, cp, lc), k -> newAggregates());
               for (int d = 0; d < data; d++)
                  a[d].add(cache.getCell(table.getDataFieldSource(d)).getCachedItem(r));
            }
         }
      }
      rowTuples.addAll(rowSeen.values());
      colTuples.addAll(colSeen.values());
      // Tuples sort rank by rank, level by level, so the records of one outer item come together
      // and lines() can close each run with its subtotals.
      rowTuples.sort(TableLayout::compareTuples);
      colTuples.sort(TableLayout::compareTuples);
   }

   private Aggregate[] newAggregates()
   {
      Aggregate[] a = new Aggregate[data];
      for (int d = 0; d < data; d++)
         a[d] = new Aggregate();
      return a;
   }

   private static int compareTuples(int[] a, int[] b)
   {
      for (int i = 0; i < a.length; i++)
         if (a[i] != b[i])
            return Integer.compare(a[i], b[i]);
      return 0;
   }

   /**
    * Only the first lr and lc ranks are used, so the same arrays give the key of every prefix. The
    * bar keeps the axes apart: "1,|2," and "1,2,|" are different cells.
    */
   private static String key(int[] rp, int lr, int[] cp, int lc)
   {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < lr; i++)
         b.append(rp[i]).append(',');
      b.append('|');
      for (int i = 0; i < lc; i++)
         b.append(cp[i]).append(',');
      return b.toString();
   }

   /** sorts the items of a field in the order its SortItems stand in */
   private void order(ItemSet f, List<Value> list)
   {
      IdentityHashMap<Value, Integer> at = f.order(cache.getCell(f.getField()));
      // Items missing from the field's order map go last; List.sort is stable, so they keep their
      // record order.
      list.sort((a, b) -> Integer.compare(at.getOrDefault(a, Integer.MAX_VALUE), at.getOrDefault(b, Integer.MAX_VALUE)));
   }

   /** the lines of an axis: its items, each group closed by its subtotals, and the grand total */
   private List<Line> lines(List<ItemSet> fields, List<int[]> tuples, boolean grand)
   {
      List<Line> lines = new ArrayList<Line>();
      int n = fields.size();
      // An axis with no fields gets one empty total line, so the values still have a row or column
      // to go in.
      if (n == 0)
      {
         lines.add(new Line(new int[0], -1, true));
         return lines;
      }
      for (int t = 0; t < tuples.size(); t++)
      {
         int[] cur = tuples.get(t);
         lines.add(new Line(cur, -1, false));
         int[] next = t + 1 < tuples.size() ? tuples.get(t + 1) : null;
         // After each tuple, levels are closed innermost first. Where the next tuple keeps the
         // first level + 1 ranks, that group goes on and gets no subtotal yet. The innermost level
         // never gets a subtotal of its own. For example, with tuples [0,0], [0,1] and [1,0], the
         // subtotals for prefix [0] follow [0,1].
         for (int level = n - 2; level >= 0; level--)
         {
            if (next != null && samePrefix(cur, next, level + 1))
               continue;
            int flags = fields.get(level).getSubtotals();
            int[] prefix = Arrays.copyOf(cur, level + 1);
            if ((flags & ItemSet.SUBTOTAL_AUTOMATIC) != 0)
               lines.add(new Line(prefix, -1, true));
            // Bit fn + 1 of the flags selects custom function fn, and each chosen function gets
            // its own line after the automatic subtotal.
            for (int fn = 0; fn < FUNCTION_NAMES.length; fn++)
               if ((flags & (1 << (fn + 1))) != 0)
                  lines.add(new Line(prefix, fn, true));
         }
      }
      if (grand)
         lines.add(new Line(new int[0], -1, true));
      return lines;
   }

   private static boolean samePrefix(int[] a, int[] b, int length)
   {
      for (int i = 0; i < length; i++)
         if (a[i] != b[i])
            return false;
      return true;
   }

   /** the summarized value of data field d where the row and column paths meet; null for none */
   private Double value(int[] rp, int[] cp, int d, int function)
   {
      // A missing key means no shown record falls on both paths, so the cell stays empty.
      Aggregate[] a = cells.get(key(rp, rp.length, cp, cp.length));
      if (a == null)
         return null;
      return a[d].result(function);
   }

   /** the value of a cell shown as the data field asks */
   private Double shown(int[] rp, int[] cp, int d, int function)
   {
      Double v = value(rp, cp, d, function);
      // Empty and NaN values are returned unchanged, before any show-as calculation.
      if (v == null || v.isNaN())
         return v;
      int[] none = new int[0];
      switch (table.getDataFieldShowAs(d))
      {
         case FieldSet.SHOW_PERCENT_OF_ROW:
            // Percent of row divides by the row's total, which is the row path crossed with the
            // empty column path; for example, 30 in a row totalling 120 gives 0.25.
            return ratio(v, value(rp, none, d, function));
         case FieldSet.SHOW_PERCENT_OF_COLUMN:
            return ratio(v, value(none, cp, d, function));
         case FieldSet.SHOW_PERCENT_OF_TOTAL:
            return ratio(v, value(none, none, d, function));
         case FieldSet.SHOW_INDEX:
         {
            // Index is value × grand total / (row total × column total); for example, 10 × 200 /
            // (40 × 50) = 1. A missing or zero total gives NaN.
            Double g = value(none, none, d, function), r = value(rp, none, d, function), c = value(none, cp, d, function);
            if (g == null || r == null || c == null || r * c == 0)
               return Double.NaN;
            return v * g / (r * c);
         }
         case FieldSet.SHOW_DIFFERENCE:
         case FieldSet.SHOW_PERCENT:
         case FieldSet.SHOW_PERCENT_DIFFERENCE:
         case FieldSet.SHOW_RUNNING_TOTAL:
            return againstBase(rp, cp, d, function, v);
         default:
            return v;
      }
   }

   private static Double ratio(double v, Double base)
   {
      // A missing or zero base gives NaN, which write shows as #DIV/0!.
      return base == null || base == 0 ? Double.NaN : v / base;
   }

   /** the value against the base item of the base field, which must stand on the row or column axis */
   private Double againstBase(int[] rp, int[] cp, int d, int function, double v)
   {
      // The base field is looked for on the row axis first, then on the column axis; level stays
      // -1 when it is on neither.
      int baseField = table.getDataFieldBaseField(d);
      int level = -1;
      boolean onRows = true;
      for (int i = 0; i < rows.size() && level < 0; i++)
         if (rows.get(i).getField() == baseField)
            level = i;
      for (int i = 0; i < cols.size() && level < 0; i++)
         if (cols.get(i).getField() == baseField)
         {
            level = i;
            onRows = false;
         }
      int[] path = onRows ? rp : cp;
      // No value is shown when the base field is not on an axis, or when this line is a subtotal
      // too short to have an item at that level.
      if (level < 0 || level >= path.length)
         return null;
      int showAs = table.getDataFieldShowAs(d);
      int cur = path[level];
      if (showAs == FieldSet.SHOW_RUNNING_TOTAL)
      {
         double sum = 0;
         // Running total adds the cells for ranks 0 through the current one at the base level,
         // with the other path unchanged; empty and NaN cells are skipped. For example, items
         // holding 5, 7 and 3 show 5, 12 and 15.
         for (int k = 0; k <= cur; k++)
         {
            Double x = value(onRows ? with(rp, level, k) : rp, onRows ? cp : with(cp, level, k), d, function);
            if (x != null && !x.isNaN())
               sum += x;
         }
         return sum;
      }
      // baseRank takes the combined level index, so column levels are offset by the number of row
      // levels.
      int base = baseRank(onRows ? level : rows.size() + level, table.getDataFieldBaseItem(d), cur);
      if (base < 0)
         return null;
      if (base == cur)
         return showAs == FieldSet.SHOW_PERCENT ? Double.valueOf(1) : null;
      Double b = value(onRows ? with(rp, level, base) : rp, onRows ? cp : with(cp, level, base), d, function);
      // A missing base cell counts as 0: the difference is then the value itself, and the percent
      // modes give NaN. For example, with a value of 12 and a base of 8, difference gives 4,
      // percent 1.5 and percent difference 0.5.
      double bv = b == null || b.isNaN() ? 0 : b;
      if (showAs == FieldSet.SHOW_DIFFERENCE)
         return v - bv;
      if (bv == 0)
         return Double.NaN;
      return showAs == FieldSet.SHOW_PERCENT ? v / bv : (v - bv) / bv;
   }

   private static int[] with(int[] path, int level, int rank)
   {
      // The path is cloned, so the caller's path is left unchanged.
      int[] p = path.clone();
      p[level] = rank;
      return p;
   }

   /** the rank of the base item: the item before or after <code>cur</code>, or a cache item by its index */
   private int baseRank(int level, int baseItem, int cur)
   {
      int count = items.get(level).size();
      if (baseItem == FieldSet.BASE_PREVIOUS)
         return cur - 1;
      if (baseItem == FieldSet.BASE_NEXT)
         return cur + 1 < count ? cur + 1 : -1;
      ItemSet f = level < rows.size() ? rows.get(level) : cols.get(level - rows.size());
      // Any other base item is an index into the cache field's items, which is then mapped to its
      // rank; an item filtered out of every shown record has no rank and gives -1.
      Value v = cache.getCell(f.getField()).getItemAt(baseItem);
      Integer r = ranks.get(level).get(v);
      return r == null ? -1 : r;
   }

   /** writes the table with its top-left cell at (top, left) and returns the cells it covers */
   CellRange write(WorksheetImpl sheet, int top, int left) throws InvalidArgumentException
   {
      int lastCol = left + 1;
      // the page fields above, with a blank row below them, are written by the table's page area
      int row = pages.isEmpty() ? top : top + table.getPageFieldsPerColumn() + 1;
      // Grand totals are only added to an axis that has fields, since lines already gives an empty
      // axis its single total line.
      List<Line> rowLines = lines(rows, rowTuples, table.hasRowGrandTotals() && !rows.isEmpty());
      List<Line> colLines = lines(cols, colTuples, table.hasColumnGrandTotals() && !cols.isEmpty());
      int labelCols = Math.max(1, rows.size());
      int valueCol = left + labelCols;
      int perLine = Math.max(1, data);
      // One header row per column field, plus one row of data field captions when there are
      // several data fields, and at least one row in all.
      int headerRows = Math.max(1, cols.size() + (data > 1 ? 1 : 0));

      // the caption row: the data field (or "Data"), then the column fields over the values
      if (data == 1)
         sheet.setText(row, left, table.getDataFieldCaption(0));
      for (int i = 0; i < cols.size(); i++)
         sheet.setText(row, valueCol + i, fieldName(cols.get(i).getField()));
      if (data > 1)
         sheet.setText(row, valueCol + cols.size(), "Data");
      row++;

      // the column headers: one row per column level, and one with the data fields when there are several
      for (int c = 0; c < colLines.size(); c++)
      {
         Line line = colLines.get(c);
         Line prev = c > 0 ? colLines.get(c - 1) : null;
         // Each column line takes one sheet column per data field; with three data fields, the
         // second line starts at valueCol + 3.
         int col = valueCol + c * perLine;
         if (cols.isEmpty())
         {
            if (data <= 1)
               sheet.setText(row + headerRows - 1, col, "Total");
         }
         else if (line.total)
         {
            String text = totalLabel(cols, line);
            for (int d = 0; d < perLine; d++)
               sheet.setText(row + Math.max(0, line.path.length - 1), col + d, data > 1 ? text + " " + table.getDataFieldCaption(d) : text);
         }
         else
         {
            for (int level = 0; level < line.path.length; level++)
               if (prev == null || prev.total || !samePrefix(prev.path, line.path, level + 1))
                  writeItem(sheet, row + level, col, items.get(rows.size() + level).get(line.path[level]));
         }
         // The row of data captions is filled under item columns, and under the single total of an
         // empty column axis; total columns already carry the caption in their own text.
         if (data > 1 && (!line.total || cols.isEmpty()))
            for (int d = 0; d < data; d++)
               sheet.setText(row + headerRows - 1, col + d, table.getDataFieldCaption(d));
         lastCol = Math.max(lastCol, col + perLine - 1);
      }
      for (int i = 0; i < rows.size(); i++)
         sheet.setText(row + headerRows - 1, left + i, fieldName(rows.get(i).getField()));
      // the captions and headers stand out in bold
      bold(sheet, row - 1, left, row + headerRows - 1, lastCol);
      row += headerRows;
      int body = row;

      // the rows: their items (each shown where its group starts) or totals, then the values
      for (int r = 0; r < rowLines.size(); r++)
      {
         Line line = rowLines.get(r);
         Line prev = r > 0 ? rowLines.get(r - 1) : null;
         if (rows.isEmpty())
            ;
         else if (line.total)
            sheet.setText(row, left + Math.max(0, line.path.length - 1), totalLabel(rows, line));
         else
            for (int level = 0; level < line.path.length; level++)
               if (prev == null || prev.total || !samePrefix(prev.path, line.path, level + 1))
                  writeItem(sheet, row, left + level, items.get(level).get(line.path[level]));
         for (int c = 0; c < colLines.size(); c++)
         {
            Line col = colLines.get(c);
            for (int d = 0; d < data; d++)
            {
               // A subtotal function set on the row line wins, then one set on the column line,
               // else the data field's own function.
               int function = line.function >= 0 ? line.function : col.function >= 0 ? col.function : table.getDataFieldFunction(d);
               Double v = shown(line.path, col.path, d, function);
               int at = valueCol + c * perLine + d;
               // Cells with no value are left untouched, and NaN is written as the #DIV/0! error
               // entry.
               if (v == null)
                  continue;
               if (v.isNaN())
                  sheet.setEntry(row, at, "#DIV/0!");
               else
                  sheet.setNumber(row, at, v);
            }
         }
         // subtotal and grand total rows in bold, the grand total under a line
         if (line.total && !rows.isEmpty())
         {
            bold(sheet, row, left, row, lastCol);
            // Only the grand total row, with its empty path, gets a top border across the width of
            // the table.
            if (line.path.length == 0)
            {
               CellFormatImpl f = sheet.getCellFormat(row, left, row, lastCol);
               f.setTopBorder((short)1);
               f.apply();
            }
         }
         row++;
      }
      for (int c = 0; c < colLines.size(); c++)
      {
         for (int d = 0; d < data; d++)
         {
            int col = valueCol + c * perLine + d;
            if (colLines.get(c).total && !cols.isEmpty())
               bold(sheet, body, col, row - 1, col);
            // Percent show-as columns get a 0.00% format over every body row, totals included; row
            // > body guards against an empty body.
            if (isPercent(table.getDataFieldShowAs(d)) && row > body)
            {
               CellFormatImpl f = sheet.getCellFormat(body, col, row - 1, col);
               f.getNumberFormat().setFormatString("0.00%");
               f.apply();
            }
         }
      }
      // The returned range runs from top, including the page field rows, down to the last body
      // row.
      return new CellRange(top, left, row - 1, lastCol);
   }

   private static boolean isPercent(int showAs)
   {
      return showAs == FieldSet.SHOW_PERCENT || showAs == FieldSet.SHOW_PERCENT_DIFFERENCE || showAs == FieldSet.SHOW_PERCENT_OF_ROW
            || showAs == FieldSet.SHOW_PERCENT_OF_COLUMN || showAs == FieldSet.SHOW_PERCENT_OF_TOTAL;
   }

   private static void bold(WorksheetImpl sheet, int row1, int col1, int row2, int col2) throws InvalidArgumentException
   {
      CellFormatImpl f = sheet.getCellFormat(row1, col1, row2, col2);
      f.setFontBold(true);
      f.apply();
   }

   private String fieldName(int field)
   {
      PivotField2 f = cache.getCell(field);
      // A missing field or name gives an empty caption.
      return f == null || f.getName() == null ? "" : f.getName().toString();
   }

   /** "Grand Total", "East Total", or the item with its subtotal function, as "East Count" */
   private String totalLabel(List<ItemSet> fields, Line line)
   {
      if (line.path.length == 0)
         return "Grand Total";
      int level = line.path.length - 1;
      // Column levels are stored after the row levels in items, hence the offset.
      int offset = fields == rows ? 0 : rows.size();
      String item = label(items.get(offset + level).get(line.path[level]));
      return item + " " + (line.function < 0 ? "Total" : functionName(line.function));
   }

   private void writeItem(WorksheetImpl sheet, int row, int col, Value v) throws InvalidArgumentException
   {
      // Numeric items other than dates are written as numbers; dates and text items are written as
      // their shown label.
      if (v != null && v.isNumber() && !(v instanceof DateTimeValue))
         sheet.setNumber(row, col, v.getNumber());
      else
         sheet.setText(row, col, label(v));
   }
}
