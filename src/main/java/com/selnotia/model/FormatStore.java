/*
 * Keeps the list of formats the chart's elements use, plus a modified mark that asks the host for
 * a repaint. refresh rebuilds the list from the sheet store: background, foreground, each group's
 * style and its up and down bar formats, then each book's style and its record formats. add and
 * copy set modified; flushLayout requests a repaint once and clears the mark, while reset clears
 * both the list and the mark. update rebuilds the list only while the calc switch is on.
 */
package com.selnotia.model;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.PropertyList;

import java.util.ArrayList;

/**
 * The formats in use on a chart; modified is set whenever one of them is committed and cleared
 * once the chart was laid out with it.
 */
public class FormatStore extends MutableConst {
    private final Worksheet sheet;
    public final CalcSwitch calc = new CalcSwitch();
    public boolean modified;
    /**
     * Kept free of repeats by the contains checks in add and refresh, which compare with equals.
     */
    private final ArrayList<ChartFormat> formats = new ArrayList<ChartFormat>();

    public FormatStore(Worksheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new FormatStore(sheet);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        FormatStore other = (FormatStore) origin;
        formats.clear();
        // Copies the list entries, so both stores refer to the same format objects.
        formats.addAll(other.formats);
        calc.setEnabled(other.calc.isEnabled());
        modified = true;
    }

    public void add(ChartFormat format) {
        // The mark is set even when the format was already listed, so committing a known format
        // again still leads to a repaint.
        if (!formats.contains(format))
            formats.add(format);
        modified = true;
    }

    public int size() {
        return formats.size();
    }

    public void collectProperties(PropertyList props) {
        // Only formats that have their own font add a property.
        for (ChartFormat f : formats)
            if (f.font != null)
                props.addProperty(f.font);
    }

    public void reset() {
        formats.clear();
        // Clearing the mark here means no repaint follows; release, by contrast, empties the list
        // and leaves the mark as it was.
        modified = false;
    }

    public void setCalcEnabled(boolean enabled) {
        calc.setEnabled(enabled);
    }

    /** Collects the formats the chart's elements use now. */
    public void refresh() {
        SheetStore store = sheet.getSheetStore();
        formats.clear();
        // The list starts empty on every refresh, so formats no element uses any more drop out.
        if (store.getBackground() != null)
            formats.add(store.getBackground());
        if (store.getForeground() != null)
            formats.add(store.getForeground());
        for (int i = 0; i < store.getGroupCount(); i++) {
            LayerGroup group = store.getGroup(i);
            if (group.getStyle() != null && !formats.contains(group.getStyle()))
                formats.add(group.getStyle());
            for (ChartFormat f : group.extras.styles)
                if (!formats.contains(f))
                    formats.add(f);
        }
        for (int i = 0; i < store.getBookCount(); i++) {
            SheetBook book = store.getBook(i);
            if (book.getStyle() != null && !formats.contains(book.getStyle()))
                formats.add(book.getStyle());
            for (int j = 0; j < book.getRecordCount(); j++) {
                // A record without a format is skipped.
                ChartFormat f = book.getRecord(j).format;
                if (f != null && !formats.contains(f))
                    formats.add(f);
            }
        }
    }

    /** After the data changed: the formats are collected again when recalculation is on. */
    public void update() {
        if (calc.isEnabled())
            refresh();
    }

    public void release() {
        formats.clear();
    }

    /** Asks the host to draw the chart again when a format changed. */
    public void flushLayout() {
        if (modified) {
            // Without a host no repaint is requested, but the mark is still cleared.
            if (sheet.getHost() != null)
                sheet.getHost().setRepaintPending(true);
            modified = false;
        }
    }
}
