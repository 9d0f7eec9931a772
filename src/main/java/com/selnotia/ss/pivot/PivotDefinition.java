/*
 * Holds the definition of a pivot table: where its cache reads records from and which cell it is
 * placed at. The source is a range of cells or a query, and setting one clears the other. The
 * destination is a sheet plus a top-left row and column. apply finds the table to change or builds
 * a new one, binds the source to a cache, and reloads that cache. A new cache is dropped from the
 * book if the reload fails. The static helpers write the sheet-qualified A1 text that a BookSource
 * is given.
 */
package com.selnotia.ss.pivot;

import com.selnotia.data.SXQuery;
import com.selnotia.ss.BookSource;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.DataSource;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;

/**
 * What a new pivot table is made from and where it goes: the source of its cache, a range of the
 * book or a query, and the cell of its destination. PivotCache.apply makes the table from it.
 */
public class PivotDefinition
{
   /** the source of the records of the table's cache */
   public final class Source
   {
      private CellValue range;
      private SXQuery query;

      /** the cells (row1, col1) to (row2, col2) of <code>sheet</code>; the first row names the fields */
      public void setRange(WorksheetImpl sheet, int row1, int col1, int row2, int col2)
      {
         // The corners are sorted so the arguments may come in either order; (5, 3, 1, 0) gives
         // rows 1 to 5 and columns 0 to 3.
         setRange(new SheetArea(sheet, new CellRange(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2))));
      }

      /** the range a reference resolves to */
      public void setRange(CellValue range)
      {
         // Only one of range and query is ever non-null, so create and PivotDefinition.apply see a
         // single source.
         this.range = range;
         this.query = null;
      }

      public void setQuery(SXQuery query)
      {
         this.query = query;
         this.range = null;
      }

      DataSource create() throws InvalidArgumentException
      {
         // A query is returned as it stands; only a range needs a sheet and its bounds.
         if (query != null)
            return query;
         // A range that resolves to no sheet cannot be named by reference, so it is rejected.
         if (range == null || range.getSheet() == null)
            throw new InvalidArgumentException("BadSource");
         CellRange area = new CellRange();
         // fillRange writes the bounds of the reference into the empty area, which then gives the
         // cells part of the source text.
         range.fillRange(area);
         return new BookSource(range, reference(range.getSheet(), area));
      }
   }

   /** a range of cells of a sheet given by its bounds */
   static final class SheetArea implements CellValue
   {
      private final WorksheetImpl sheet;
      private final CellRange area;
      private boolean used;

      SheetArea(WorksheetImpl sheet, CellRange area)
      {
         this.sheet = sheet;
         this.area = area;
      }

      public WorksheetImpl getSheet()
      {
         return sheet;
      }

      public void setUsed()
      {
         used = true;
      }

      public int getLeft()
      {
         return area.getFirstRow();
      }

      public int getRight()
      {
         return area.getLastRow();
      }

      public int getTop()
      {
         return area.getFirstCol();
      }

      public int getBottom()
      {
         return area.getLastCol();
      }

      public boolean isArrayFormula()
      {
         return false;
      }
   }

   private final Workbook book;
   private final Source source = new Source();
   private WorksheetImpl sheet;
   private int row, col;
   /** the table the definition changes; null for a new one */
   private PivotTable table;

   public PivotDefinition(Workbook book)
   {
      this.book = book;
   }

   /** a definition of <code>table</code> as it stands, to change its source or place */
   public PivotDefinition(PivotTable table)
   {
      // The definition starts out at the table's own top-left cell, so apply finds this table
      // again unless the destination is changed.
      this(table.getSheet().getBook());
      this.table = table;
      CellRange at = table.getLocation();
      setDestination(table.getSheet(), at.getFirstRow(), at.getFirstCol());
   }

   /**
    * A new definition from the selection: the table goes to cell <code>anchor</code> of
    * <code>sheet</code> (none when it is -1), over the selected cells <code>range</code> of
    * <code>selected</code> (none when that is null).
    */
   public PivotDefinition(WorksheetImpl sheet, CellRange anchor, WorksheetImpl selected, CellRange range)
   {
      this(sheet.getBook());
      // Both coordinates must be non-negative; otherwise the destination is left unset and apply
      // fails until one is given.
      if (anchor.getFirstRow() >= 0 && anchor.getFirstCol() >= 0)
         setDestination(sheet, anchor.getFirstRow(), anchor.getFirstCol());
      if (selected != null && range != null)
         source.setRange(selected, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
   }

   /** the table the definition changes; null makes a new one */
   public void setPivotTable(PivotTable table)
   {
      this.table = table;
   }

   /** the sheet the table goes to */
   public WorksheetImpl getTarget()
   {
      return sheet;
   }

   public int getRow()
   {
      return row;
   }

   public int getColumn()
   {
      return col;
   }

   public Source getSource()
   {
      return source;
   }

   /** the table goes to cell (row, col) of <code>sheet</code> */
   public void setDestination(WorksheetImpl sheet, int row, int col)
   {
      this.sheet = sheet;
      this.row = row;
      this.col = col;
   }

   /** the table goes to the top-left cell of a reference; one without a sheet names the active sheet */
   public void setDestination(CellValue cell)
   {
      // A reference without a sheet falls back to the active sheet of the book's selection.
      setDestination(cell.getSheet() != null ? cell.getSheet() : book.getSelection().getActiveSheet(), cell.getFirstRow(), cell.getFirstCol());
   }

   /**
    * Makes the table and lays it out: a new cache of the book reads the source, and the table,
    * with no fields yet, is placed at the destination. A table already at the destination takes
    * the new source.
    */
   public PivotTable apply() throws InvalidArgumentException
   {
      // Passing null leaves the table chosen by the definition's own table or by the cell at the
      // destination; update then lays it out.
      PivotTable made = apply(null);
      made.update();
      return made;
   }

   /**
    * Makes the table without laying it out. The table changed is the one the definition was made
    * for, else <code>current</code> (the active table) when it covers the destination, else the
    * table at the destination; with none a new one is added to the sheet.
    */
   public PivotTable apply(PivotTable current) throws InvalidArgumentException
   {
      // With no destination sheet there is nowhere to find or place the table.
      if (sheet == null)
         throw new InvalidArgumentException("InvalidArgument");
      // The destination is a single cell; both overlaps and getPivotTableAt test it.
      CellRange at = new CellRange(row, col);
      PivotTable target = table;
      // The active table is taken only when it is on the destination sheet and covers that cell.
      if (target == null && current != null && current.getSheet() == sheet && current.overlaps(at))
         target = current;
      if (target == null)
         target = sheet.getPivotTableAt(at);
      // An existing table keeps its own cache and only its source changes; otherwise a new cache
      // is appended to the book's list.
      SheetModel cache = target != null ? target.getPivotRange().getCache() : book.getPivotCache().addModel();
      try
      {
         // With no source set, the cache is still reloaded from whatever source it already has.
         if (source.range != null || source.query != null)
         {
            DataSource data = source.create();
            data.bind(cache);
            cache.setSource(data);
         }
         SourceReader.reload(cache);
      }
      catch (InvalidArgumentException e)
      {
         // a new cache that cannot read its source is not kept
         if (target == null)
            book.getPivotCache().removeModel(cache);
         // The cache of an existing table stays even when the reload fails; only a new one is
         // removed.
         throw e;
      }
      if (target == null)
      {
         // The table is created only after its cache has loaded, so a failed source never leaves a
         // table on the sheet.
         target = new PivotTable(sheet, null, cache, at);
         sheet.addPivotTable(target);
      }
      return target;
   }

   /** the text of a range as a cache source names it, as "Sheet1!A1:C10" */
   public static String reference(WorksheetImpl sheet, CellRange area)
   {
      String name = sheet.getName();
      // A name that is not a plain identifier is quoted, with inner quotes doubled: My Sheet gives
      // 'My Sheet'!A1:C10, and Bob's gives 'Bob''s'!A1:C10.
      if (!name.matches("[A-Za-z_][A-Za-z0-9_.]*"))
         name = "'" + name.replace("'", "''") + "'";
      return name + "!" + cells(area);
   }

   /** the cells of a range as A1 text, as "A1:C10" */
   public static String cells(CellRange area)
   {
      return cell(area.getFirstRow(), area.getFirstCol()) + ":" + cell(area.getLastRow(), area.getLastCol());
   }

   private static String cell(int row, int col)
   {
      StringBuilder b = new StringBuilder();
      // Columns count in base 26 with no zero digit: column 0 gives c = 1 and "A"; column 25 gives
      // c = 26 and "Z"; column 26 gives c = 27, so "A" is written, c becomes 1, and another "A" is
      // written in front, giving "AA".
      for (int c = col + 1; c > 0; c = (c - 1) / 26)
         b.insert(0, (char)('A' + (c - 1) % 26));
      // Rows are zero-based, so row 9 is written as 10.
      return b.append(row + 1).toString();
   }
}
