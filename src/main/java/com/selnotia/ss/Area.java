/*
 * Keeps one book window's sheet choice as an identity list of selected sheets plus an active
 * sheet, together with window state such as bounds, tab bar settings and the hidden or minimized
 * flags. Selection changes go through setActiveSheet, select and update, which all keep the active
 * sheet selected. Refresh prunes sheets the book no longer contains and picks a new active one; it
 * runs after deselection and copying, and after the book's sheets change. File loading calls
 * setWindow first and applyWindow once the sheets exist, because only then can the active index be
 * checked against the real sheet count.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

import java.util.ArrayList;

/**
 * A book window's choice of sheets: the selected (grouped) sheets and the active one, which is
 * always among them. Sheets are held by identity, so refresh keeps the choice right after sheets
 * are inserted, deleted or moved; the index is the area's slot in its book.
 */
public class Area extends MutableConst implements SheetSet {

    private final Workbook book;
    /**
     * Held as the sheet objects rather than indices, so a sheet keeps its selection when it moves;
     * the order is the order of selecting, and refresh and update fall back to its first entry.
     */
    private final ArrayList<WorksheetImpl> selected = new ArrayList<WorksheetImpl>();
    private WorksheetImpl active;
    /**
     * -1 until the book calls setIndex.
     */
    private int index = -1;
    private boolean hidden;
    private boolean minimized;
    /**
     * nonzero when the sheet tabs are shown
     */
    private int tabState = 1;
    private int firstVisibleTab;
    /**
     * the share of the window width given to the sheet tabs
     */
    private double tabRatio = 0.6;
    /**
     * the active sheet a file gave before its sheets were read; -1 once applied
     */
    private int pendingActive = -1;
    private final com.selnotia.model.Bounds bounds = new com.selnotia.model.Bounds();

    public Area(Workbook book)
    {
        this.book = book;
    }

    public static Area from(SheetSet set)
    {
        return set.getViewInfo();
    }

    public Area getViewInfo()
    {
        return this;
    }

    public Workbook getBook()
    {
        return book;
    }

    void setIndex(int i)
    {
        index = i;
    }

    /**
     * the slot of this area in its book
     */
    public int getKey()
    {
        return index;
    }

    public int getSelectedCount()
    {
        return selected.size();
    }

    /**
     * whether the sheet at index i of the book is selected
     */
    public boolean contains(int i)
    {
        // Out-of-range indices answer false rather than reaching getSheetAt.
        return i >= 0 && i < book.getSheetCount() && selected.contains(book.getSheetAt(i));
    }

    public boolean isSelected(int i)
    {
        return contains(i);
    }

    public WorksheetImpl getActiveSheet()
    {
        return active;
    }

    /**
     * makes the sheet at index i active and selects it
     */
    public void setActiveSheet(int i)
    {
        WorksheetImpl sheet = book.getSheetAt(i);
        active = sheet;
        // The active sheet is added to the selection so the rule that it is always selected holds;
        // an already selected sheet is not added twice.
        if(!selected.contains(sheet))
            selected.add(sheet);
    }

    /**
     * selects or deselects the sheet at index i; the active sheet stays selected
     */
    public void select(int i, boolean flag)
    {
        WorksheetImpl sheet = book.getSheetAt(i);
        // Deselecting the active sheet is ignored, so select(i, false) on it changes nothing;
        // update is the call that can move the active state.
        if(flag)
        {
            if(!selected.contains(sheet))
                selected.add(sheet);
        } else
        if(sheet != active)
        {
            selected.remove(sheet);
        }
    }

    /**
     * sets the selection of the sheet at index i to flag, and with flag1 makes it the active
     * sheet; a sheet that is deselected while active hands the active state to another selected
     * sheet
     */
    public void update(int i, boolean flag, boolean flag1)
    {
        // An index outside the book is ignored.
        if(i < 0 || i >= book.getSheetCount())
            return;
        WorksheetImpl sheet = book.getSheetAt(i);
        if(flag || flag1)
        {
            if(!selected.contains(sheet))
                selected.add(sheet);
            if(flag1)
                active = sheet;
        } else
        {
            selected.remove(sheet);
            // With sheets 1 and 3 selected and 1 active, deselecting 1 makes 3 active; deselecting
            // the last selected sheet leaves active null, and refresh then selects sheet 0 when
            // the book has any.
            if(active == sheet)
                active = selected.isEmpty() ? null : selected.get(0);
            if(active == null)
                refresh();
        }
    }

    /**
     * only the first sheet, selected and active
     */
    public void reset()
    {
        selected.clear();
        active = null;
        // An empty book leaves the area with no active sheet.
        if(book.getSheetCount() > 0)
            setActiveSheet(0);
    }

    public void set(Area area)
    {
        if(area == this)
            return;
        hidden = area.hidden;
        minimized = area.minimized;
        tabState = area.tabState;
        firstVisibleTab = area.firstVisibleTab;
        tabRatio = area.tabRatio;
        bounds.set(area.bounds);
        selected.clear();
        active = null;
        // Within one book the sheet objects are shared directly; across books the selection is
        // mapped by position, so sheet 2 selected in the other book selects this book's sheet 2 if
        // it exists, and the active sheet is mapped likewise by its sheet number.
        if(area.book == book)
        {
            selected.addAll(area.selected);
            active = area.active;
        } else
        {
            for(int i = 0; i < area.book.getSheetCount() && i < book.getSheetCount(); i++)
                if(area.contains(i))
                    selected.add(book.getSheetAt(i));
            if(area.active != null && area.active.getSheetNumber() < book.getSheetCount())
                setActiveSheet(area.active.getSheetNumber());
        }
        // Refresh fills in an active sheet when the copied one was missing or out of range.
        refresh();
    }

    @Override
    public void clear()
    {
        selected.clear();
        active = null;
    }

    /**
     * drops sheets no longer in the book; when the active sheet is gone the first selected sheet,
     * else the first sheet, becomes active
     */
    public void refresh()
    {
        // Walking backwards keeps the indices of unvisited entries stable as entries are removed.
        for(int i = selected.size(); i-- > 0;)
            if(!book.containsSheet(selected.get(i)))
                selected.remove(i);
        if(active != null && !book.containsSheet(active))
            active = null;
        if(active == null)
        {
            if(!selected.isEmpty())
                active = selected.get(0);
            else
            if(book.getSheetCount() > 0)
                setActiveSheet(0);
        }
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean flag)
    {
        hidden = flag;
    }

    public boolean isMinimized()
    {
        return minimized;
    }

    public void setMinimized(boolean flag)
    {
        minimized = flag;
    }

    public int getTabState()
    {
        return tabState;
    }

    public void setTabState(int state)
    {
        tabState = state;
    }

    public int getFirstVisibleTab()
    {
        return firstVisibleTab;
    }

    /**
     * the first tab shown in the tab bar, kept within the book's sheets
     */
    public void setFirstVisibleTab(int i)
    {
        // Clamps to 0 through the last sheet index: 5 in a three-sheet book becomes 2, and any
        // value in an empty book becomes 0.
        firstVisibleTab = Math.max(0, Math.min(i, Math.max(0, book.getSheetCount() - 1)));
    }

    /**
     * where the window is on the screen, in twips; all 0 while not known
     */
    public com.selnotia.model.Bounds getBounds()
    {
        return bounds;
    }

    public double getTabRatio()
    {
        return tabRatio;
    }

    /**
     * the tab bar's share of the window width, between 0 and 1
     */
    public void setTabRatio(double ratio)
    {
        // Ratios outside the range are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        tabRatio = Math.max(0.0, Math.min(1.0, ratio));
    }

    /**
     * takes a book window as a file gives it: the window rectangle in twips, the active sheet and
     * the first tab shown (both applied by applyWindow once the sheets exist), the tab ratio, and
     * whether the window is hidden or minimized and the sheet tabs shown (tabState 1)
     */
    public void setWindow(int left, int top, int right, int bottom, int activeSheet, int firstTab,
            double ratio, boolean hidden, boolean minimized, short tabState)
    {
        bounds.set(left, top, right, bottom);
        // Only stored here, since the sheets may not yet be read; a negative first tab is raised
        // to 0 but not yet limited by the sheet count.
        pendingActive = activeSheet;
        firstVisibleTab = Math.max(0, firstTab);
        setTabRatio(ratio);
        this.hidden = hidden;
        this.minimized = minimized;
        this.tabState = tabState;
    }

    /**
     * makes the active sheet and first tab that setWindow took count for the sheets now in the
     * book: the active sheet alone is selected
     */
    public void applyWindow()
    {
        setFirstVisibleTab(firstVisibleTab);
        int active = pendingActive;
        // Cleared before checking so the stored sheet is applied at most once; an out-of-range
        // index leaves the current selection untouched.
        pendingActive = -1;
        if(active < 0 || active >= book.getSheetCount())
            return;
        selected.clear();
        setActiveSheet(active);
    }

    public void copyFrom(Area area)

    {
        set(area);
    }

    /**
     * the number of the book's views showing this area
     */
    public int getShareCount()
    {
        int n = 0;
        // Counts the book's listeners whose view info is this very object, by identity.
        for(int i = 0; i < book.getListenerCount(); i++)
            if(book.getListener(i).getViewInfo() == this)
                n++;
        return n;
    }

    /**
     * the view data the active sheet keeps for this area, or null without an active sheet
     */
    public SheetWindowView getActiveView()
    {
        return active != null ? active.getView(this) : null;
    }

    /**
     * an area can be shown once it has an active sheet
     */
    public boolean isEnabled()
    {
        return active != null;
    }

    /**
     * the active sheet is not hidden
     */
    public boolean isVisible()
    {
        return active != null && active.getHiddenState() == 0;
    }

    /**
     * the layout this area keeps on sheet j
     */
    public SheetWindowView getSheetRange(int j)
    {
        return book.getCellAt(this, j);
    }

    @Override
    public Mutable newInstance(com.selnotia.util.CopyContext copyinfo)
    {
        // A copy goes to the target book when the context names one, else to this area's book;
        // copy then maps the selection by position if the books differ.
        Workbook target = copyinfo instanceof CopyContext && ((CopyContext)copyinfo).getTargetBook() != null
                ? ((CopyContext)copyinfo).getTargetBook() : book;
        return new Area(target);
    }

    @Override
    public void copy(Const const1, com.selnotia.util.CopyContext copyinfo)
    {
        set((Area)const1);
    }

    @Override
    public int compare(Const other)
    {
        if(!(other instanceof Area))
            return 1;
        Area area = (Area)other;
        // Never answers a negative value: 0 only for the same book and active sheet and selected
        // lists equal in the same order, else 1.
        return area.book == book && area.active == active && area.selected.equals(selected) ? 0 : 1;
    }

    @Override
    public boolean isEmpty()
    {
        return selected.isEmpty();
    }
}
