/*
 * Ties a selection to the pivot table under it. update looks up the table at the first area of the
 * selection's first sheet and stores it. The bounds, the type, apply and commit all work from that
 * stored table until update or clear replaces it. TableBounds reads the table's location on every
 * call, so the bounds follow the table's area as it changes. The table's InvalidArgumentException
 * is rethrown as an IllegalStateException.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.Edit;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.spreadsheet.Selection;
import com.selnotia.ss.CellRange;
import com.selnotia.util.CopyContext;
import com.selnotia.util.SharedContainer;

/**
 * The edit of a selection that stands for the pivot table under it: while the selection's first
 * area on its first sheet meets a pivot table, the table's area is the selection's only bounds.
 */
public class PivotProvider implements Edit {
    private final Selection selection;
    private com.selnotia.ss.PivotTable table;
    private final TableBounds bounds = new TableBounds();

    /** The area of the pivot table found, empty when none is. */
    private class TableBounds extends SharedContainer implements Bounds {
        private CellRange area() {
            // With no table, every bound comes from an empty CellRange.
            return table != null ? table.getLocation() : new CellRange();
        }

        public int getMinColumn() {
            return area().getFirstCol();
        }

        public int getMaxColumn() {
            return area().getLastCol();
        }

        public int getMinRow() {
            return area().getFirstRow();
        }

        public int getMaxRow() {
            return area().getLastRow();
        }
    }

    public PivotProvider(Selection selection) {
        this.selection = selection;
    }

    /** Takes over the table the other provider found. */
    public void copy(PivotProvider other, CopyContext context) {
        // The context is not used; afterwards both providers refer to the same table.
        table = other.table;
    }

    public short getType() {
        // The type is 2 while a table is found and 0 otherwise.
        return (short) (table != null ? 2 : 0);
    }

    public Bounds getBounds() {
        return bounds;
    }

    public void update() {
        // Cleared first, so a selection with no sheet or no area leaves no table behind.
        table = null;
        if (selection.getSheetCount() > 0 && selection.getAreaCount() > 0) {
            RowTarget area = new RowTarget();
            // Only the first area is copied into a RowTarget; the rest of the selection is not
            // looked at.
            selection.copyArea(0, area);
            table = selection.getSheet(0).getPivotTableAt(area);
        }
    }

    public void clear() {
        table = null;
    }

    /** Lays the table out with the changes made to its fields. */
    public void apply() {
        try {
            if (table != null)
                table.flushUpdates();
        } catch (com.selnotia.util.InvalidArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lays the table out in its sheet from its cache as it stands. */
    public void commit() {
        try {
            if (table != null)
                table.update();
        } catch (com.selnotia.util.InvalidArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deactivate() {
        clear();
    }
}
