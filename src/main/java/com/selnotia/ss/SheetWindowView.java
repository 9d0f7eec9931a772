/*
 * Holds one sheet's display settings for one window, each setter clamping its input, storing it
 * and marking the view changed. Changes are published in batches: beginChange and endChange nest,
 * and commit raises the version only once the outermost change ends, so readers compare versions
 * to see whether anything moved. The four panes share first cells along bands: bit 1 of a pane's
 * index marks the top row band and bit 2 the left column band. setPane, freezePanes and the
 * scrolling setters use these bits to keep neighbouring panes aligned. Each pane owns a selection,
 * and the active pane decides which one getSelection returns. A view given a parent copies the
 * parent's settings at once and again on clear.
 */
package com.selnotia.ss;

import java.awt.Point;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * How one sheet is shown in one window (Area) of its book: zoom, the first visible cell, what is
 * shown (grid, headers, zeros, formulas), the split or frozen panes with the first cell of each,
 * the active pane and each pane's selection. Panes are numbered as in a file: 3 top left, 1 top
 * right, 2 bottom left, 0 bottom right.
 */
public class SheetWindowView extends MutableConst
{
    /** The first row and column shown in one pane. */
    public static final class Pane
    {
        /**
         * Read and written directly by the enclosing view, which clamps both to 0 or above before
         * storing them.
         */
        int topRow;
        int leftColumn;

        /** The number of cells before the first one shown: 0 while the pane starts at A1. */
        public int getSize()
        {
            return topRow + leftColumn;
        }

        public void setSize(int topRow, int leftColumn)
        {
            this.topRow = topRow;
            this.leftColumn = leftColumn;
        }
    }

    /**
     * Upper bounds for the first row and column a pane may start at; larger inputs are cut down to
     * them.
     */
    private static final int MAX_ROW = 1073741823, MAX_COL = 32767;

    /**
     * Fixed for the view's life, so a view for another sheet is made through newInstance rather
     * than by changing this field.
     */
    private final WorksheetImpl sheet;
    private Area area;
    /**
     * Set only by setParent; when present, clear copies from it instead of resetting to defaults.
     */
    private SheetWindowView parent;

    private int zoom = 100;
    private short pageLayoutZoom = 100;
    private boolean showFormulas;
    private boolean showGrid = true;
    private boolean showRowHeaders = true;
    private boolean showColumnHeaders = true;
    private boolean showZeros = true;
    private boolean defaultGridColor = true;
    private boolean rightToLeft;
    private boolean showOutline = true;
    private boolean frozen;
    private boolean frozenNoSplit;
    private boolean selected;
    private boolean pageBreakPreview;
    private boolean pageLayoutView;
    private boolean pageLayoutSettings;
    private int horizontalScroll = 1;
    private int verticalScroll = 1;

    /** Where the panes are split: columns and rows when frozen, else 1/20 points. 0 for none. */
    private int splitX;
    private int splitY;
    /**
     * The top left pane (3) is the only one shown without a split, so it is the default and the
     * pane resetPanes falls back to.
     */
    private int activePane = 3;
    private final Pane[] panes = { new Pane(), new Pane(), new Pane(), new Pane() };
    /**
     * One selection per pane, filled in the constructor and never replaced; copyFrom changes only
     * their contents.
     */
    private final Selection[] selections = new Selection[4];

    /**
     * Nesting depth of beginChange calls; commit does nothing while it is above 0.
     */
    private int changeDepth;
    private boolean changed;
    /**
     * Raised by one per committed batch, e.g. three setters between beginChange and
     * endChange(true) take it from 4 to 5, not 7.
     */
    private int version;

    public SheetWindowView(WorksheetImpl sheet, Area area)
    {
        this.sheet = sheet;
        this.area = area;
        for (int i = 0; i < 4; i++)
            selections[i] = new Selection(this);
        // Gives the top left pane's selection an active cell at row 0, column 0; the other
        // selections keep what a new Selection holds.
        selections[3].setActiveCell(0, 0);
    }

    @Override
    public Mutable newInstance(CopyContext ctx)
    {
        // Defaults to this view's sheet; only the sheet package's copy context can name another
        // target. The new view keeps this area, and settings are not copied here but by copy.
        WorksheetImpl target = sheet;
        if (ctx instanceof com.selnotia.ss.CopyContext && ((com.selnotia.ss.CopyContext) ctx).hasTargetSheet())
            target = ((com.selnotia.ss.CopyContext) ctx).getTargetSheet();
        return new SheetWindowView(target, area);
    }

    @Override
    public void copy(Const other, CopyContext ctx)
    {
        // The cast requires other to be a SheetWindowView; the context is not used.
        copyFrom((SheetWindowView) other);
    }

    public WorksheetImpl getSheet()
    {
        return sheet;
    }

    public Area getArea()
    {
        return area;
    }

    /** The holder new settings are taken from: the sheet's own, for the holder of another window. */
    public void setParent(SheetWindowView parent)
    {
        this.parent = parent;
        // Copying at once makes the view start with the parent's settings and selections; a null
        // parent copies nothing and only detaches.
        if (parent != null)
            copyFrom(parent);
    }

    /** Takes over every setting and selection of <code>other</code>. */
    public void copyFrom(SheetWindowView other)
    {
        // Copying onto itself would change nothing; returning early also keeps the changed flag as
        // it was.
        if (other == this)
            return;
        zoom = other.zoom;
        pageLayoutZoom = other.pageLayoutZoom;
        showFormulas = other.showFormulas;
        showGrid = other.showGrid;
        showRowHeaders = other.showRowHeaders;
        showColumnHeaders = other.showColumnHeaders;
        showZeros = other.showZeros;
        defaultGridColor = other.defaultGridColor;
        rightToLeft = other.rightToLeft;
        showOutline = other.showOutline;
        frozen = other.frozen;
        frozenNoSplit = other.frozenNoSplit;
        selected = other.selected;
        pageBreakPreview = other.pageBreakPreview;
        pageLayoutView = other.pageLayoutView;
        pageLayoutSettings = other.pageLayoutSettings;
        horizontalScroll = other.horizontalScroll;
        verticalScroll = other.verticalScroll;
        splitX = other.splitX;
        splitY = other.splitY;
        activePane = other.activePane;
        for (int i = 0; i < 4; i++)
        {
            // Panes and selections stay this view's own objects; only their values are taken over,
            // so later changes to other do not reach this view.
            panes[i].setSize(other.panes[i].topRow, other.panes[i].leftColumn);
            selections[i].copyFrom(other.selections[i]);
        }
        markChanged();
    }

    /** Back to the settings of a new sheet: nothing split, A1 first and selected, zoom 100. */
    public void resetDefaults()
    {
        zoom = 100;
        pageLayoutZoom = 100;
        showFormulas = false;
        showGrid = showRowHeaders = showColumnHeaders = showZeros = defaultGridColor = showOutline = true;
        rightToLeft = frozen = frozenNoSplit = pageBreakPreview = pageLayoutView = pageLayoutSettings = false;
        horizontalScroll = verticalScroll = 1;
        // Removes splits and moves the active pane's selection to the top left pane, which becomes
        // active.
        resetPanes();
        markChanged();
    }

    /** A sheet with nothing shown around its cells: no grid, headers or outline symbols. */
    public void initBlank()
    {
        showGrid = showRowHeaders = showColumnHeaders = showOutline = false;
        markChanged();
    }

    /** Back to the settings of the holder this one takes them from, or to those of a new sheet. */
    @Override
    public void clear()
    {
        if (parent != null)
            copyFrom(parent);
        else
        {
            resetDefaults();
            // resetDefaults keeps the selected flag, so a view with no parent drops it here.
            selected = false;
        }
    }

    public Pane getPane(int i)
    {
        return panes[i];
    }

    public void beginChange()
    {
        changeDepth++;
    }

    /** Ends a change; when the outermost one ends and <code>notify</code> is set, the change is published. */
    public void endChange(boolean notify)
    {
        // Surplus endChange calls cannot drive the depth below 0: one beginChange and two
        // endChange calls leave 0, not -1.
        if (--changeDepth <= 0)
        {
            changeDepth = 0;
            // With notify false the changes stay marked and go out with the next commit.
            if (notify)
                commit();
        }
    }

    /** Publishes the changes made since the last commit: the version moves on once per batch of changes. */
    public void commit()
    {
        // A commit inside a batch, or with nothing changed, leaves the version as it is.
        if (changed && changeDepth == 0)
        {
            changed = false;
            version++;
        }
    }

    public int getVersion()
    {
        return version;
    }

    private void markChanged()
    {
        changed = true;
    }

    public int getZoom()
    {
        return zoom;
    }

    /** Zoom in percent, 10 to 400. */
    public void setZoom(int zoom)
    {
        // Clamped, e.g. 5 becomes 10 and 500 becomes 400.
        this.zoom = Math.max(10, Math.min(400, zoom));
        markChanged();
    }

    public short getPageLayoutZoom()
    {
        return pageLayoutZoom;
    }

    /** The zoom of the page layout view, and whether the sheet is shown in that view. */
    public void setPageLayoutZoom(short zoom, boolean layoutView)
    {
        pageLayoutZoom = (short) Math.max(10, Math.min(400, zoom));
        pageLayoutView = layoutView;
        // Records that page layout settings were given, even when layoutView is false.
        pageLayoutSettings = true;
        // The page layout view and the page break preview exclude each other; each setter clears
        // the other when switching its own on.
        if (layoutView)
            pageBreakPreview = false;
        markChanged();
    }

    /** Shows the sheet in the page break preview when both <code>preview</code> and <code>shown</code> are set. */
    public void setPageBreakPreview(boolean preview, boolean shown)
    {
        pageBreakPreview = preview && shown;
        if (pageBreakPreview)
            pageLayoutView = false;
        markChanged();
    }

    /**
     * Takes the view settings a file gives: what is shown, whether the sheet's tab is selected,
     * and the first row and column of the top left pane. A file's ruler and window protection
     * flags and the context are not kept by a view.
     */
    public void setViewOptions(boolean formulas, boolean grid, boolean headers, boolean ruler, boolean zeros,
            boolean defaultGridColor, boolean rightToLeft, boolean outline, boolean windowProtected,
            boolean selected, int topRow, int leftColumn, Object context)
    {
        showFormulas = formulas;
        showGrid = grid;
        // One flag governs both headings, so row and column headings are set together.
        showRowHeaders = showColumnHeaders = headers;
        showZeros = zeros;
        this.defaultGridColor = defaultGridColor;
        this.rightToLeft = rightToLeft;
        showOutline = outline;
        this.selected = selected;
        // Only the top left pane moves; the other panes keep their first cells until setPane or
        // freezePanes sets them.
        panes[3].setSize(Math.max(0, Math.min(topRow, MAX_ROW)), Math.max(0, Math.min(leftColumn, MAX_COL)));
        markChanged();
    }

    /**
     * Takes panes as a file gives them: frozen or split, the split (columns and rows when frozen,
     * else 1/20 points), the first row of the bottom panes, the first column of the right panes
     * and the active pane.
     */
    public void setPane(boolean frozen, boolean frozenNoSplit, int splitX, int splitY, int topRow, int leftColumn,
            int activePane)
    {
        this.frozen = frozen;
        this.frozenNoSplit = frozenNoSplit;
        // Negative splits count as no split.
        this.splitX = Math.max(0, splitX);
        this.splitY = Math.max(0, splitY);
        Pane first = panes[3];
        // Panes 1 and 3 (bit 1 set) form the top band and keep the top left pane's row; panes 2
        // and 3 (bit 2 set) form the left band and keep its column. E.g. topRow 5 and leftColumn 2
        // over a top left pane at A1 give pane 0 (5,2), pane 1 (0,2) and pane 2 (5,0).
        for (int i = 0; i < 3; i++)
            panes[i].setSize((i & 1) != 0 ? first.topRow : Math.max(0, Math.min(topRow, MAX_ROW)),
                    (i & 2) != 0 ? first.leftColumn : Math.max(0, Math.min(leftColumn, MAX_COL)));
        // Called last; a pane index outside 0 to 3 leaves the previous active pane while the
        // change is still marked.
        setActivePane(activePane);
    }

    /** Makes pane <code>pane</code> (0 to 3) the one with the active cell. */
    public void setActivePane(int pane)
    {
        // An index outside 0 to 3 is ignored, yet the view is still marked changed.
        if (pane >= 0 && pane < 4)
            activePane = pane;
        markChanged();
    }


    public boolean isFormulaView()
    {
        return showFormulas;
    }

    public boolean isShowFormulas()
    {
        return showFormulas;
    }

    public boolean isShowGrid()
    {
        return showGrid;
    }

    public boolean isShowRowHeaders()
    {
        return showRowHeaders;
    }

    public boolean isShowColumnHeaders()
    {
        return showColumnHeaders;
    }

    public boolean isShowZeros()
    {
        return showZeros;
    }

    public boolean isDefaultGridColor()
    {
        return defaultGridColor;
    }

    public boolean isRightToLeft()
    {
        return rightToLeft;
    }

    public boolean isShowOutline()
    {
        return showOutline;
    }

    public void setShowOutline(boolean show)
    {
        // Unlike the other show setters, an unchanged value here does not mark the view changed.
        if (showOutline != show)
        {
            showOutline = show;
            markChanged();
        }
    }

    /** Shows or hides the grid lines, the row or column headings, zero values; sets the direction. */
    public void setShowGrid(boolean show)
    {
        showGrid = show;
        markChanged();
    }

    public void setShowRowHeaders(boolean show)
    {
        showRowHeaders = show;
        markChanged();
    }

    public void setShowColumnHeaders(boolean show)
    {
        showColumnHeaders = show;
        markChanged();
    }

    public void setShowZeros(boolean show)
    {
        showZeros = show;
        markChanged();
    }

    public void setRightToLeft(boolean rtl)
    {
        rightToLeft = rtl;
        markChanged();
    }

    public boolean isSelected()
    {
        return selected;
    }

    /** Selects or deselects this sheet in its window; with <code>makeActive</code> a selected sheet also becomes the window's active one. */
    public void setSelected(boolean select, boolean makeActive)
    {
        selected = select;
        // The area is told as well; deselecting never makes the sheet active, whatever makeActive
        // says.
        area.update(sheet.getSheetNumber(), select, select && makeActive);
        markChanged();
    }

    public void deselect()
    {
        setSelected(false, false);
    }

    public boolean isPageBreakPreview()
    {
        return pageBreakPreview;
    }

    public boolean isPageLayoutView()
    {
        return pageLayoutView;
    }

    public boolean hasPageLayoutSettings()
    {
        return pageLayoutSettings;
    }

    public int getHorizontalScroll()
    {
        return horizontalScroll;
    }

    public int getVerticalScroll()
    {
        return verticalScroll;
    }

    /** How the scroll bars show: 0 off, 1 on, 2 when needed. */
    public void setHorizontalScroll(int show)
    {
        horizontalScroll = show;
        markChanged();
    }

    public void setVerticalScroll(int show)
    {
        verticalScroll = show;
        markChanged();
    }

    /** Cells of a protected sheet cannot be edited in this view. */
    public boolean isEditable()
    {
        return !sheet.isProtected();
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    public boolean isFrozenNoSplit()
    {
        return frozenNoSplit;
    }

    public boolean hasPanes()
    {
        // A split exists when either coordinate is non-zero, frozen or not.
        return splitX != 0 || splitY != 0;
    }

    public boolean hasColumnSplit()
    {
        return splitX != 0;
    }

    public boolean hasRowSplit()
    {
        return splitY != 0;
    }

    public boolean hasVerticalSplit()
    {
        return splitX != 0;
    }

    public boolean hasHorizontalSplit()
    {
        return splitY != 0;
    }

    public int getSplitX()
    {
        return splitX;
    }

    public int getSplitY()
    {
        return splitY;
    }

    /** The first column past a frozen split, 0 without one. */
    public int getSplitColumn()
    {
        // Counted from the top left pane's first column, e.g. first column 4 and 2 frozen columns
        // give 6. An unfrozen split, held in 1/20 points, gives 0.
        return frozen && splitX != 0 ? panes[3].leftColumn + splitX : 0;
    }

    /** The first row past a frozen split, 0 without one. */
    public int getSplitRow()
    {
        return frozen && splitY != 0 ? panes[3].topRow + splitY : 0;
    }

    /** The frozen columns and rows counted from the first visible cell. */
    public Point getFreezePoint()
    {
        // x holds the columns and y the rows; an unfrozen view gives (0, 0) even when it is split.
        return frozen ? new Point(splitX, splitY) : new Point();
    }

    /** Freezes the first <code>cols</code> columns and <code>rows</code> rows shown; 0 and 0 removes the panes. */
    public void freezePanes(int rows, int cols)
    {
        // Negative counts become 0, so freezePanes(0, 0) leaves hasPanes false and thereby
        // unfreezes.
        splitX = Math.max(0, cols);
        splitY = Math.max(0, rows);
        frozen = hasPanes();
        frozenNoSplit = frozen;
        Pane first = panes[3];
        // The bottom panes start splitY rows and the right panes splitX columns past the top left
        // pane. E.g. freezePanes(2, 1) from A1 gives pane 0 row 2 column 1, pane 1 row 0 column 1
        // and pane 2 row 2 column 0.
        for (int i = 0; i < 3; i++)
            panes[i].setSize((i & 1) != 0 ? first.topRow : first.topRow + splitY,
                    (i & 2) != 0 ? first.leftColumn : first.leftColumn + splitX);
        // The active cell goes to the scrolling pane: bottom right with both splits, top right
        // with only columns frozen, bottom left with only rows, top left when nothing is frozen.
        activePane = !frozen ? 3 : splitX != 0 && splitY != 0 ? 0 : splitX != 0 ? 1 : 2;
        markChanged();
    }

    /** Panes split without freezing (split in 1/20 points, as a file may give) are not drawn and must be removed. */
    public boolean needsPaneReset()
    {
        return hasPanes() && !frozen;
    }

    /** Removes every split: one pane remains, starting where the top left pane starts. */
    public void resetPanes()
    {
        splitX = splitY = 0;
        frozen = frozenNoSplit = false;
        // The top left pane keeps its first cell; the others are zeroed, being no longer shown.
        for (int i = 0; i < 3; i++)
            panes[i].setSize(0, 0);
        // The active pane's selection is carried to pane 3 before it becomes active, so the
        // selection survives the removal of the split.
        if (activePane != 3)
            selections[3].copyFrom(selections[activePane]);
        activePane = 3;
        markChanged();
    }

    /** The pane that has the active cell. */
    public int getActivePane()
    {
        return activePane;
    }

    public int getPaneIndex()
    {
        return activePane;
    }

    /** The first row shown below a frozen row split (the bottom panes). */
    public int getPaneTopRow()
    {
        // Without a row split the top left pane is the only row band, so its row is returned.
        return panes[hasRowSplit() ? 2 : 3].topRow;
    }

    /** The first column shown right of a frozen column split (the right panes). */
    public int getPaneLeftColumn()
    {
        return panes[hasColumnSplit() ? 1 : 3].leftColumn;
    }

    public int getTopRow()
    {
        return panes[3].topRow;
    }

    public int getLeftColumn()
    {
        return panes[3].leftColumn;
    }

    public int getFirstVisibleRow()
    {
        return panes[3].topRow;
    }

    public int getFirstVisibleColumn()
    {
        return panes[3].leftColumn;
    }

    /** The first column shown in pane <code>pane</code>. */
    public int getColumnWidth(int pane)
    {
        return panes[pane].leftColumn;
    }

    /**
     * Scrolls pane <code>pane</code> and the pane beside it in the same column band to column
     * <code>col</code>; a frozen band keeps its first column. True when a pane moved.
     */
    public boolean setColumnWidth(int pane, int col)
    {
        // Clamped first, e.g. -5 becomes 0.
        col = Math.max(0, Math.min(col, MAX_COL));
        // With frozen columns the left band (bit 2 set) stays fixed: the call returns false and
        // changes nothing.
        if (frozen && (pane & 2) != 0 && hasColumnSplit())
            return false;
        // The right band may not scroll back over the frozen columns, e.g. first column 0 with 3
        // frozen turns a request for column 1 into column 3.
        if (hasColumnSplit() && frozen && (pane & 2) == 0)
            col = Math.max(col, panes[3].leftColumn + splitX);
        boolean moved = false;
        // Both panes of the band move together so top and bottom stay aligned; passing pane 3
        // moves panes 2 and 3.
        for (int i = 0; i < 4; i++)
            if ((i & 2) == (pane & 2) && panes[i].leftColumn != col)
            {
                panes[i].leftColumn = col;
                moved = true;
            }
        if (moved)
            markChanged();
        return moved;
    }

    /** The first row shown in pane <code>pane</code>. */
    public int getRowHeight(int pane)
    {
        return panes[pane].topRow;
    }

    /**
     * Scrolls pane <code>pane</code> and the pane beside it in the same row band to row
     * <code>row</code>; a frozen band keeps its first row. True when a pane moved.
     */
    public boolean setRowHeight(int pane, int row)
    {
        row = Math.max(0, Math.min(row, MAX_ROW));
        // With frozen rows the top band (bit 1 set) stays fixed and the call returns false.
        if (frozen && (pane & 1) != 0 && hasRowSplit())
            return false;
        // The bottom band may not scroll back over the frozen rows, e.g. first row 0 with 2 frozen
        // turns row 1 into row 2.
        if (hasRowSplit() && frozen && (pane & 1) == 0)
            row = Math.max(row, panes[3].topRow + splitY);
        boolean moved = false;
        for (int i = 0; i < 4; i++)
            if ((i & 1) == (pane & 1) && panes[i].topRow != row)
            {
                panes[i].topRow = row;
                moved = true;
            }
        if (moved)
            markChanged();
        return moved;
    }

    /** The view shows up to cell (row, col); with <code>select</code>, the cells from the first shown to it are selected. */
    public void setExtent(int row, int col, boolean select)
    {
        if (select)
            getSelection().selectRange(getRowHeight(activePane), getColumnWidth(activePane), row, col);
        markChanged();
    }

    /** The selection of the active pane. */
    public Selection getSelection()
    {
        return selections[activePane];
    }

    public Selection getActiveSelection()
    {
        return selections[activePane];
    }

    public Selection getPaneSelection(int pane)
    {
        return selections[pane];
    }

    /** A pane has a selection of its own when it is shown. */
    public boolean hasSelection(int pane)
    {
        // The top left pane always shows; pane 0 needs both splits.
        if (pane == 3)
            return true;
        if (pane == 1)
            return hasColumnSplit();
        if (pane == 2)
            return hasRowSplit();
        return hasColumnSplit() && hasRowSplit();
    }
}
