/*
 * Holds one row's cells as a growable array indexed by column, built on ObjectArray, whose
 * setArray hook keeps the typed cells alias in step and tells the owning sheet the new array
 * length. CellRowList does the same for an array of rows. Deep copies reuse target cells of the
 * same type and class and clone the rest. The grow methods set the size to index plus one, so the
 * requested index becomes valid.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Cell;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

public class CellArray extends ObjectArray {
  /**
   * Typed alias of the backing array, reassigned in setArray each time the array is replaced;
   * reads are guarded by size() rather than by the array length.
   */
  public Cell[] cells;
  /**
   * May be null, in which case setArray skips the capacity notification.
   */
  private final WorksheetImpl sheet;

  public static class CellRowList extends ObjectArray {
    private CellArray[] rows;

    @Override
    public Mutable newInstance(CopyContext ctx) {
      return new CellRowList();
    }

    @Override
    protected void setArray(Object[] rowBuffer) {
      super.setArray(rowBuffer);
      // The cast relies on the buffer's runtime type being CellArray[], the element class given to
      // the constructor.
      rows = (CellArray[])rowBuffer;
    }

    public CellArray getRow(int rowIndex) {
      return rows[rowIndex];
    }

    public CellRowList() {
      super(CellArray.class);
    }
  }

  public CellArray(WorksheetImpl sheet) {
    super(Cell.class);
    this.sheet = sheet;
  }

  @Override
  public Mutable newInstance(CopyContext ctx) {
    // The new row is bound to the sheet's copy from the same context, so its capacity changes
    // reach the copied sheet rather than the source.
    return new CellArray((WorksheetImpl)sheet.getCopy(ctx));
  }

  @Override
  protected void assignFrom(Const source, CopyContext ctx, boolean deep) {
    CellArray other = (CellArray)source;
    if (!deep) {
      super.assignFrom(source, ctx, deep);
    } else {
      com.selnotia.ss.CopyContext sheetContext = (com.selnotia.ss.CopyContext)ctx;
      int size = other.size();
      Cell[] otherCells = other.cells;
      // Resize first, because setSize can replace the array through setArray and so change cells.
      setSize(size, true);

      Cell[] thisCells = cells;
      for (int i = 0; i < size; i++) {
        Cell otherCell = otherCells[i];
        Cell thisCell = thisCells[i];
        if (otherCell != null) {
          // reuse the existing cell when it is of the same kind
          if (thisCell != null && otherCell.getType() == thisCell.getType() && otherCell.getClass() == thisCell.getClass()) {
            // Copying in place keeps the existing cell object instead of allocating a new one.
            thisCell.copy(otherCell, ctx);
          } else {
            thisCells[i] = (Cell)otherCell.clone(ctx);
          }
        } else {
          // Clears any cell left over from this row's earlier content.
          thisCells[i] = null;
        }
      }
    }
  }

  public final Cell getCell(int columnIndex) {
    // Columns at or past size() read as null instead of throwing, so a short row behaves as if it
    // ends in empty cells.
    return columnIndex >= size() ? null : cells[columnIndex];
  }

  public final int getSize() {
    return capacity();
  }

  public final int getLastIndex() {
    return size() - 1;
  }

  public final int getCount() {
    return size();
  }

  public void ensureCapacity(int capacity, boolean force) {
    // For example, with size 5 and capacity 7, setSize(8) runs and index 7 becomes the last valid
    // one; when capacity is below size nothing changes.
    if (capacity >= size()) {
      setSize(capacity + 1, force);
    }
  }

  public void ensureCapacityAt(int capacity) {
    if (capacity >= size()) {
      setSize(capacity + 1, false);
    }
  }

  @Override
  protected void setArray(Object[] newCells) {
    super.setArray(newCells);
    cells = (Cell[])newCells;
    if (sheet != null) {
      // A null array is reported as length 0.
      sheet.columnCapacityChanged(newCells != null ? newCells.length : 0);
    }
  }

  void ensureCapacityFor(int size) {
    if (size >= this.size()) {
      setSize(size + 1, false);
    }

  }

  void setCell(int index, Cell cell) {
    cells[index] = cell;
  }

  boolean hasIndex(int cellIndex, int hint) {
    return cellIndex < size();
  }

  int lastFilledIndex() {
    // Scans from the end, skipping null cells and cells without a value; -1 means the row has no
    // filled cell.
    for (int index = size(); --index >= 0;) {
      Cell cell = cells[index];
      if (cell != null && cell.hasValue()) {
        return index;
      }
    }

    return -1;
  }

  int firstFilledIndex() {
    // Starts at -1 so that the first increment tests index 0.
    int index = -1;
    while (true) {
      ++index;
      if (index >= size()) {
        return -1;
      }
      Cell cell = cells[index];
      if (cell != null && cell.hasValue()) {
        return index;
      }
    }
  }
}
