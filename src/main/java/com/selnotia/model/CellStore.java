/*
 * Keeps a chart's label font and a mark telling whether the point labels need another layout pass,
 * and walks every point of every book in the sheet's store to measure or lay out labels. update
 * measures all labels again and sets the mark; flushLayout lays them out only while the mark is
 * set and then clears it. reset, release and copy only set the mark, so the actual layout waits
 * for the next flushLayout. The calc switch turns update off without affecting flushLayout.
 */
package com.selnotia.model;

import com.selnotia.font.Font2;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.PropertyList;

/**
 * The data labels of a chart: the font they are shown in and the label texts of the points,
 * kept laid out as the data change.
 */
public class CellStore extends MutableConst {
    private final Worksheet sheet;
    public final CalcSwitch calc = new CalcSwitch();
    public Font2 labelFont;
    /**
     * Starts true so that the first flushLayout lays out every label.
     */
    private boolean dirty = true;

    public CellStore(Worksheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        // The new store shares the sheet; its font and switch are filled in by copy.
        return new CellStore(sheet);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        CellStore other = (CellStore) origin;
        calc.setEnabled(other.calc.isEnabled());
        labelFont = other.labelFont;
        // Set because the copied labels have not been laid out by this store yet.
        dirty = true;
    }

    public void collectProperties(PropertyList props) {
        if (labelFont != null)
            props.addProperty(labelFont);
    }

    public void fillDefaults(ChartFormat cursor) {
        // Fills in only a missing font; a cursor with its own font keeps it, and with no label
        // font the cursor's font stays null.
        if (cursor.font == null)
            cursor.font = labelFont;
    }

    /** With full the label font goes back to the chart's; with relayout labels are measured again. */
    public void reset(boolean full, boolean relayout) {
        if (full)
            labelFont = null;
        if (relayout)
            dirty = true;
    }

    /** Measures the label of every point again after the data changed. */
    public void update() {
        // With recalculation off it neither measures labels nor sets the mark.
        if (!calc.isEnabled())
            return;
        SheetStore store = sheet.getSheetStore();
        // Walks every book of the sheet's store and every point in it, last first.
        for (int i = store.getBookCount(); i-- > 0;) {
            SheetBook book = store.getBook(i);
            for (int j = book.cellCount(); j-- > 0;)
                book.cellAt(j).text.updateMetrics();
        }
        dirty = true;
    }

    public void release() {
        dirty = true;
    }

    /** Lays out the label of every point when something changed since the last layout. */
    public void flushLayout() {
        if (!dirty)
            return;
        SheetStore store = sheet.getSheetStore();
        for (int i = store.getBookCount(); i-- > 0;) {
            SheetBook book = store.getBook(i);
            for (int j = book.cellCount(); j-- > 0;)
                book.cellAt(j).text.updateLayout();
        }
        // Cleared only after every point's label was laid out.
        dirty = false;
    }
}
