/*
 * Records in kind which of four sources the data holds; only the fields of that source are filled,
 * and the others stay cleared. Each setter clears first, stores the new source, and snapshots its
 * values into kept by calling values without the cache. Reads then choose between that snapshot
 * and a fresh walk of the live cells. Bounds, counts and values are derived on each call, so
 * getFirstRow, getRowCount and similar methods rebuild the covering block every time.
 */
package com.selnotia.ss;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ConstantValue;
import com.selnotia.util.ObjectArray;

/**
 * The data of one link of a chart series, as its formula resolved: the cell areas it refers to,
 * an array constant, or a literal text; with the values kept from the last time it was resolved.
 */
public class RangeData
{
    private static final int NONE = 0;
    private static final int AREAS = 1;
    private static final int CONSTANT = 2;
    private static final int TEXT = 3;

    /**
     * Decides which of the other fields mean anything; it is also NONE after clear, or after a
     * reference with no areas.
     */
    private int kind = NONE;
    private final SheetAreas areas = new SheetAreas();
    private ConstantValue constant;
    private String text;
    /**
     * The values as they were when the source was set; never null, and an empty array when nothing
     * was kept.
     */
    private ComplexCell[] kept = new ComplexCell[0];

    /** Takes the areas of a reference; the values are kept as the cells hold them now. */
    public void setAreas(WorksheetImpl sheet, SheetAreas from)
    {
        clear();
        areas.sheet = sheet;
        from.writeTo(areas);
        // The sheet is set again after writeTo, so the result ends up on the given sheet whatever
        // writeTo did with it.
        areas.sheet = sheet;
        // A reference with no areas falls back to NONE, so isArea, getSheet and values treat it as
        // empty.
        kind = areas.getCount() > 0 ? AREAS : NONE;
        kept = values(false, false);
    }

    /** Takes the values of an array constant, which it keeps as they are. */
    public void setConstant(ConstantValue values)
    {
        clear();
        constant = values;
        kind = CONSTANT;
        kept = values(false, false);
    }

    public void setText(String s)
    {
        clear();
        // A null text leaves the data cleared instead of TEXT with no string; isEmpty relies on
        // this because it calls text.length().
        if (s == null)
            return;
        text = s;
        kind = TEXT;
        kept = values(false, false);
    }

    public void setText(CharBuffer s)
    {
        setText(s == null ? null : s.toString());
    }

    /** Makes this the same data as <code>other</code>, with the values it kept. */
    public void copyFrom(RangeData other)
    {
        if (other == this)
            return;
        clear();
        kind = other.kind;
        areas.sheet = other.areas.sheet;
        other.areas.writeTo(areas);
        areas.sheet = other.areas.sheet;
        constant = other.constant;
        text = other.text;
        // The kept values are rebuilt as new ComplexCell objects, so each side has its own kept
        // cells; the constant itself is shared.
        kept = new ComplexCell[other.kept.length];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = new ComplexCell();
            kept[i].copyFrom(other.kept[i]);
        }
    }

    public void clear()
    {
        kind = NONE;
        areas.clear();
        areas.sheet = null;
        constant = null;
        text = null;
        kept = new ComplexCell[0];
    }

    /** True when the data holds nothing resolved from a formula: no areas and no constant. */
    public boolean isCleared()
    {
        // A literal text counts as cleared too, since it names neither cells nor a constant.
        return kind == NONE || kind == TEXT;
    }

    /** True when there is no value at all: nothing, or an empty text. */
    public boolean isEmpty()
    {
        // && binds before ||, so this means NONE, or TEXT with an empty string; a constant is
        // never empty here.
        return kind == NONE || kind == TEXT && text.length() == 0;
    }

    public WorksheetImpl getSheet()
    {
        return kind == AREAS ? areas.sheet : null;
    }

    public boolean isArea()
    {
        // Exactly one area; a reference of several areas answers false here and true from
        // isMultiArea.
        return kind == AREAS && areas.getCount() == 1;
    }

    public boolean isSingleCell()
    {
        return isArea() && areas.getArea(0).isSingleCell();
    }

    public boolean isMultiArea()
    {
        return kind == AREAS && areas.getCount() > 1;
    }

    public boolean isConstant()
    {
        return kind == CONSTANT;
    }

    public ConstantValue getConstant()
    {
        return constant;
    }

    public ConstantValue getConstantInfo()
    {
        return constant;
    }

    /**
     * True when the values lie in more than one line: an area (or a part of several areas) of
     * more than one row and more than one column, or a constant of several rows and columns.
     * With <code>useCache</code> a reference counts only when values were kept for it.
     */
    public boolean isMultiLine(boolean useCache)
    {
        if (kind == CONSTANT)
            return constant.rows() > 1 && constant.cols() > 1;
        // With useCache, a reference whose snapshot is empty never counts, however large its areas
        // are.
        if (kind != AREAS || useCache && kept.length == 0)
            return false;
        for (int i = 0; i < areas.getCount(); i++) {
            CellRange area = areas.getArea(i);
            if (area.getRowCount() > 1 && area.getColumnCount() > 1)
                return true;
        }
        return false;
    }

    /** The areas referred to; empty for anything but a reference. */
    public SheetAreas getAreas()
    {
        return areas;
    }

    /** Puts the areas into <code>target</code> (emptied first); false when there are none. */
    public boolean collectAreas(SheetAreas target)
    {
        // target is emptied even when false is returned, so the caller never sees areas left over
        // from before.
        target.clear();
        if (kind != AREAS)
            return false;
        areas.writeTo(target);
        target.sheet = areas.sheet;
        return target.getCount() > 0;
    }

    /** Puts the block covering every area into <code>range</code>. */
    public void getBounds(CellRange range)
    {
        if (kind != AREAS) {
            // Anything but a reference gives the block (0,0,-1,-1), last before first; getFirstRow
            // and getFirstColumn then answer 0.
            range.set(0, 0, -1, -1);
            return;
        }
        // setAreas sets AREAS only when there is at least one area. The block starts from the
        // first area and widens: rows 0..1 cols 0..1 together with rows 4..5 col 3 give rows 0..5,
        // columns 0..3.
        CellRange first = areas.getArea(0);
        int r1 = first.getFirstRow(), c1 = first.getFirstCol(), r2 = first.getLastRow(), c2 = first.getLastCol();
        for (int i = 1; i < areas.getCount(); i++) {
            CellRange area = areas.getArea(i);
            r1 = Math.min(r1, area.getFirstRow());
            c1 = Math.min(c1, area.getFirstCol());
            r2 = Math.max(r2, area.getLastRow());
            c2 = Math.max(c2, area.getLastCol());
        }
        range.set(r1, c1, r2, c2);
    }

    private CellRange bounds()
    {
        CellRange range = new CellRange();
        getBounds(range);
        return range;
    }

    public int getFirstRow()
    {
        return bounds().getFirstRow();
    }

    public int getFirstColumn()
    {
        return bounds().getFirstCol();
    }

    public int getRowCount()
    {
        // Guarded on kind, so the empty block of the other kinds gives 0 whatever CellRange would
        // count for it.
        return kind == AREAS ? bounds().getRowCount() : 0;
    }

    public int getColumnCount()
    {
        return kind == AREAS ? bounds().getColumnCount() : 0;
    }

    /**
     * The values in order: the cells of each area row by row, the constant row by row, or the
     * text. With <code>useCache</code> the values kept when the data was resolved, else the cells
     * as they are now; with <code>visibleOnly</code> cells of hidden rows and columns are left out.
     */
    private ComplexCell[] values(boolean useCache, boolean visibleOnly)
    {
        // Returns the kept array itself, not a copy. visibleOnly bypasses the snapshot and reads
        // the live cells again, because the snapshot holds hidden cells too.
        if (useCache && !visibleOnly)
            return kept;
        java.util.ArrayList<ComplexCell> out = new java.util.ArrayList<ComplexCell>();
        if (kind == TEXT) {
            ComplexCell cell = new ComplexCell();
            cell.setText(text);
            out.add(cell);
        } else if (kind == CONSTANT) {
            for (int r = 0; r < constant.rows(); r++)
                for (int c = 0; c < constant.cols(); c++)
                    out.add(constant.get(r, c));
        } else if (kind == AREAS) {
            WorksheetImpl sheet = areas.sheet;
            for (int i = 0; i < areas.getCount(); i++) {
                CellRange area = areas.getArea(i);
                for (int r = area.getFirstRow(); r <= area.getLastRow(); r++) {
                    // Hidden rows and columns are judged on the sheet as it is now.
                    if (visibleOnly && sheet.isRowHidden(r))
                        continue;
                    for (int c = area.getFirstCol(); c <= area.getLastCol(); c++) {
                        if (visibleOnly && sheet.isColHidden(c))
                            continue;
                        ComplexCell value = new ComplexCell();
                        // A missing cell still takes a slot as an empty ComplexCell, so each
                        // value's position matches its place in the area.
                        Cell cell = sheet.getCell(r, c);
                        if (cell != null)
                            value.copyFrom(cell);
                        out.add(value);
                    }
                }
            }
        }
        return out.toArray(new ComplexCell[out.size()]);
    }

    public int getCount(boolean useCache, boolean visibleOnly)
    {
        return values(useCache, visibleOnly).length;
    }

    /** Value <code>i</code>, null past the last value. */
    public ComplexCell getValue(int i, boolean useCache, boolean visibleOnly)
    {
        ComplexCell[] values = values(useCache, visibleOnly);
        return i >= 0 && i < values.length ? values[i] : null;
    }

    /** True when a kept value <code>i</code> holds something. */
    public boolean hasValue(int i)
    {
        // Reads only the snapshot, never the live cells; an index outside it gives false.
        return i >= 0 && i < kept.length && !kept[i].isEmpty();
    }

    /** Writes the values as text, separated by spaces: how a name made of several cells reads. */
    public void appendTo(CharBuffer out)
    {
        ComplexCell[] values = values(false, false);
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                out.append(' ');
            ComplexCell value = values[i];
            if (value.text != null)
                out.append(value.text.toString());
            else if (value.isNumber()) {
                double v = value.getNumber();
                // Whole numbers below 1e15 print without a decimal point: 3.0 gives 3, 2.5 gives
                // 2.5, and 1e15 itself goes to Double.toString as 1.0E15. A value that is neither
                // text nor number adds only the separating space.
                out.append(v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v));
            }
        }
    }

    /**
     * Fills <code>list</code> with one list of <code>count</code> values per line of the data:
     * per row when <code>columnDirection</code> (the values of a line run across the columns),
     * else per column. A line shorter than count is padded with nulls.
     */
    public void fillValues(ObjectArray list, int count, boolean columnDirection, boolean useCache)
    {
        list.ensureCapacity(0, false);
        if (kind == CONSTANT) {
            // With columnDirection each constant row becomes a line; otherwise each column does.
            int lines = columnDirection ? constant.rows() : constant.cols();
            for (int l = 0; l < lines; l++) {
                ObjectArray line = newLine(list, count);
                // Only count values are taken from a longer line; a shorter one leaves the rest of
                // the line null.
                int n = Math.min(count, columnDirection ? constant.cols() : constant.rows());
                for (int i = 0; i < n; i++)
                    line.set(i, columnDirection ? constant.get(l, i) : constant.get(i, l));
            }
            return;
        }
        if (kind != AREAS)
            return;
        CellRange block = bounds();
        ComplexCell[] values = values(useCache, false);
        int cols = block.getColumnCount();
        int lines = columnDirection ? block.getRowCount() : cols;
        for (int l = 0; l < lines; l++) {
            ObjectArray line = newLine(list, count);
            int n = Math.min(count, columnDirection ? cols : block.getRowCount());
            for (int i = 0; i < n; i++) {
                int at = columnDirection ? l * cols + i : i * cols + l;
                // Only a single area fills lines, since several areas do not lay out row by row in
                // their covering block, so their lines stay null; the length check covers a
                // snapshot shorter than the block.
                if (isArea() && at < values.length)
                    line.set(i, values[at]);
            }
        }
    }

    private static ObjectArray newLine(ObjectArray list, int count)
    {
        ObjectArray line = new ObjectArray(ComplexCell.class);
        line.ensureCapacity(count, true);
        // Each line is added to list before it is filled, so lines keep the order in which they
        // are made.
        list.add(line);
        return line;
    }
}
