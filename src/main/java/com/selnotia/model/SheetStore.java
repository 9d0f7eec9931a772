/*
 * Holds a chart's whole structure in lists that grow on demand: axis sets, chart groups, series
 * and data ranges, where range 0 carries the categories and range i + 1 the values of series i.
 * The series are kept in step with the host's SheetInfo: needsRebuild compares counts and sizes,
 * rebuild trims or extends the books and sets which ranges are active, and refresh joins the two.
 * Setting a format also registers it with the sheet's format store. copy duplicates the structure
 * and settings, leaves the data ranges empty and marks a rebuild as pending.
 */
package com.selnotia.model;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.PropertyList;

import java.util.ArrayList;

/**
 * The structure of a chart: its axis sets, chart groups, series (books) and data ranges (range 0
 * holds the categories), the formats of the chart and plot area, the legend placement and the
 * settings of its data.
 */
public class SheetStore extends MutableConst {
    private final Worksheet sheet;
    private final ArrayList<LayerSet> layerSets = new ArrayList<LayerSet>();
    private final ArrayList<LayerGroup> groups = new ArrayList<LayerGroup>();
    private final ArrayList<SheetBook> books = new ArrayList<SheetBook>();
    private final ArrayList<DataRange> ranges = new ArrayList<DataRange>();
    public final StoreSettings settings = new StoreSettings();
    public final FontInfo fontInfo = new FontInfo();
    private final CalcSwitch calc = new CalcSwitch();
    private ChartFormat background, foreground;
    private int margin;
    /**
     * Legend placement is 3 (right) until set otherwise, and reset restores it.
     */
    private int placement = 3;
    private boolean placementManual;
    /**
     * rebuildPending starts true, so the first needsRebuild always asks for a rebuild.
     */
    private boolean grouped, hidden, rebuildPending = true;
    /**
     * The chart type that new groups are made with; values outside 0 to ChartFlags.MAX_TYPE fall
     * back to 0 in getGroup.
     */
    private short mode;
    private int activeBook;
    /**
     * The number of beginUse calls not yet matched by endUse.
     */
    private int usage;

    public SheetStore(Worksheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new SheetStore(sheet);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        SheetStore other = (SheetStore) origin;
        layerSets.clear();
        // Each axis set and group gets a new object filled with set, so the lists of the two
        // stores hold different instances.
        for (LayerSet s : other.layerSets) {
            LayerSet copy = new LayerSet();
            copy.set(s);
            layerSets.add(copy);
        }
        groups.clear();
        for (LayerGroup g : other.groups) {
            LayerGroup copy = new LayerGroup(g.type);
            copy.set(g);
            groups.add(copy);
        }
        books.clear();
        for (SheetBook b : other.books) {
            // Books are made for this store's sheet and then copy the source book, so they belong
            // to this chart while keeping the source's index.
            SheetBook copy = new SheetBook(sheet, b.getIndex());
            copy.copy(b, ctx);
            books.add(copy);
        }
        ranges.clear();
        settings.shown = other.settings.shown;
        settings.locked = other.settings.locked;
        fontInfo.font = other.fontInfo.font;
        fontInfo.scale = other.fontInfo.scale;
        fontInfo.autoScale = other.fontInfo.autoScale;
        calc.setEnabled(other.calc.isEnabled());
        background = other.background;
        foreground = other.foreground;
        margin = other.margin;
        placement = other.placement;
        placementManual = other.placementManual;
        grouped = other.grouped;
        hidden = other.hidden;
        mode = other.mode;
        activeBook = other.activeBook;
        // Forced true because the ranges were just cleared; the next refresh rebuilds from the
        // host.
        rebuildPending = true;
    }

    // axis sets and chart groups

    /** Axis set i (0 primary, 1 secondary, ...), made on first use. */
    public LayerSet getLayerSet(int i) {
        // Missing sets up to i are created, so asking for set 2 of a chart that has one set makes
        // sets 1 and 2.
        while (layerSets.size() <= i)
            layerSets.add(new LayerSet());
        return layerSets.get(i);
    }

    public LayerSet getLayers() {
        return getLayerSet(0);
    }

    /** Chart group i in drawing order; missing groups up to i are made with the chart's type. */
    public LayerGroup getGroup(int i) {
        if (i < 0)
            throw new IndexOutOfBoundsException(String.valueOf(i));
        // Example: with mode -1 and no groups, getGroup(1) adds two groups, both taken from
        // getLayers().getGroup(0).
        while (groups.size() <= i)
            groups.add(getLayers().getGroup(mode < 0 || mode > ChartFlags.MAX_TYPE ? 0 : mode));
        return groups.get(i);
    }

    public int getGroupCount() {
        return groups.size();
    }

    /** The chart type of the first group: 1 for charts whose categories are numbers. */
    public int kind() {
        // A chart with no groups counts as type 0.
        return groups.isEmpty() ? 0 : groups.get(0).type;
    }

    /** True when a group splits its last points off into one "Other" point (pie of pie). */
    public boolean hasOtherGroup() {
        for (LayerGroup g : groups)
            if (g.splitCount > 0)
                return true;
        return false;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public boolean isGrouped() {
        return grouped;
    }

    // series and data

    public int getBookCount() {
        return books.size();
    }

    public SheetBook getBook(int i) {
        return books.get(i);
    }

    /** The series being edited; a chart without series gets its first one. */
    public SheetBook getActiveBook() {
        if (books.isEmpty())
            books.add(new SheetBook(sheet, 0));
        // An index past the end is clamped to the last series: active index 5 with 3 series gives
        // series 2.
        return books.get(Math.min(activeBook, books.size() - 1));
    }

    public void setActiveBook(int index) {
        activeBook = index;
    }

    /** Data range i (0 the categories, i the values of series i - 1), made on first use. */
    public DataRange getSheet(int i) {
        while (ranges.size() <= i)
            ranges.add(new DataRange());
        return ranges.get(i);
    }

    public boolean hasContent() {
        for (SheetBook b : books)
            if (b.cellCount() > 0)
                return true;
        return false;
    }

    /** True when the series no longer match the data of the host. */
    public boolean needsRebuild() {
        if (rebuildPending)
            return true;
        // Without a host there is nothing to compare against, so only the pending flag can ask for
        // a rebuild.
        SheetInfo info = sheet.getHost() == null ? null : sheet.getSheetInfo();
        if (info == null)
            return false;
        if (info.getCount() != books.size())
            return true;
        // The series counts match at this point, so point counts are compared series by series; a
        // single mismatch is enough.
        for (int i = books.size(); i-- > 0;)
            if (books.get(i).cellCount() != info.getSize(i))
                return true;
        return false;
    }

    /** Makes the series again from the data of the host, one per data sheet, keeping the ones it has. */
    public void rebuild() {
        SheetInfo info = sheet.getHost() == null ? null : sheet.getSheetInfo();
        // Without host data the current series count is kept, and only the active states of the
        // ranges are set.
        int count = info == null ? books.size() : info.getCount();
        while (books.size() > count)
            books.remove(books.size() - 1);
        while (books.size() < count)
            books.add(new SheetBook(sheet, books.size()));
        for (int i = 0; i < count; i++) {
            SheetBook book = books.get(i);
            // resize keeps the leading points, so only points past the host's new size are lost.
            if (info != null)
                book.resize(info.getSize(i));
            // Series i's values live in range i + 1. Without host data every series range is
            // active; otherwise only the visible ones are.
            getSheet(i + 1).setActive(info == null || info.isVisible(i));
        }
        // The category range is active only while at least one series exists.
        getSheet(0).setActive(count > 0);
        rebuildPending = false;
    }

    /** After the host's data were read again: the series follow them. */
    public void refresh() {
        if (needsRebuild())
            rebuild();
    }

    // formats

    public ChartFormat getBackground() {
        return background;
    }

    public void setBackground(ChartFormat format) {
        background = format;
        // Each format set on the chart is also handed to the sheet's format store.
        sheet.getFormatStore().add(format);
    }

    public ChartFormat getForeground() {
        return foreground;
    }

    public void setForeground(ChartFormat format) {
        foreground = format;
        sheet.getFormatStore().add(format);
    }

    public void applyStyle(ChartFormat format) {
        // Every series takes the format and loses its per-point formats, as SheetBook.applyStyle
        // does.
        for (SheetBook b : books)
            b.applyStyle(format);
        sheet.getFormatStore().add(format);
    }

    public void fillDefaults(ChartFormat cursor) {
        // Only a cursor without a font is filled; a font it already has is kept.
        if (cursor.font == null)
            cursor.font = fontInfo.font;
    }

    public void collectProperties(PropertyList props) {
        if (fontInfo.font != null)
            props.addProperty(fontInfo.font);
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public int getMargin() {
        return margin;
    }

    /** Legend placement (0 bottom, 1 corner, 2 top, 3 right, 4 left); manual when set by hand. */
    public void setPlacement(int placement, boolean manual) {
        this.placement = placement;
        placementManual = manual;
    }

    public int getPlacement() {
        return placement;
    }

    public boolean isPlacementManual() {
        return placementManual;
    }

    public void setAutoScale(boolean autoScale, boolean resetScale) {
        fontInfo.autoScale = autoScale;
        // resetScale puts the scale back to 1.0 even when autoScale is being turned off.
        if (resetScale)
            fontInfo.scale = 1.0;
    }

    // elements

    public ChartElement getMainElement(int index) {
        // Element kinds 0, 1 and 2 carry the background, a group's style and the foreground;
        // getGroupElement also creates missing groups through getGroup.
        return new ChartElement((short) 0, index, background);
    }

    public ChartElement getGroupElement(int index) {
        return new ChartElement((short) 1, index, getGroup(index).getStyle());
    }

    public ChartElement getExtraElement(int index) {
        return new ChartElement((short) 2, index, foreground);
    }

    // state

    /** The chart type changed from oldMode to newMode; refreshLayout lays the chart out again. */
    public void changeMode(short oldMode, short newMode, boolean resetCalc, boolean refreshLayout) {
        mode = newMode;
        // Only groups still of the old type change, and only to a valid new type; mode is updated
        // even when newMode is not valid.
        for (int i = 0; i < groups.size(); i++)
            if (groups.get(i).type == oldMode && ChartFlags.isValidType(newMode))
                groups.set(i, getLayers().getGroup(newMode));
        if (resetCalc)
            calc.setEnabled(true);
        if (refreshLayout)
            sheet.markLayoutDirty();
    }

    public void reset() {
        layerSets.clear();
        groups.clear();
        books.clear();
        ranges.clear();
        background = null;
        foreground = null;
        margin = 0;
        placement = 3;
        placementManual = false;
        grouped = false;
        hidden = false;
        activeBook = 0;
        // The mode, data settings, font info and calc switch survive reset, and a rebuild is
        // marked pending.
        rebuildPending = true;
    }

    public boolean isCalcEnabled() {
        return calc.isEnabled();
    }

    public void setCalcEnabled(boolean enabled) {
        calc.setEnabled(enabled);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Parts of a shown chart with series can be selected. */
    public boolean canSelect() {
        return !hidden && !books.isEmpty();
    }

    /** Drops what can be read again from the host: the cells of the data ranges. */
    public void release() {
        // Only the cell contents are dropped; the range objects themselves stay in the list.
        for (DataRange r : ranges)
            r.cells.clear();
        rebuildPending = true;
    }

    /** Lays out the labels of the series: their default texts. */
    public void flushLayout() {
        for (SheetBook b : books)
            b.defaultText.updateLayout();
    }

    /** Marks a use of the chart's scratch buffers; each begin needs an end. */
    public void beginUse() {
        usage++;
    }

    public void endUse() {
        // Extra endUse calls stop at zero instead of going negative.
        if (usage > 0)
            usage--;
    }

    public int getUsageCount() {
        return usage;
    }
}
