/*
 * Shows one worksheet of a workbook as a view component, drawn through four GridPainter panes that
 * form the quadrants of a split or frozen window. The view state (an Area) is copied lazily from
 * the book on first access, and getSheet, getLayout and most painting paths reach it through
 * getViewInfo. The sheet cache and pivot manager are also created on demand and registered as
 * children. Drawing must be bracketed by acquire/release, which count nesting in lockDepth and own
 * the shared drawContext that autoFitColumns, autoFitRows and size queries depend on. SheetProxy
 * is the handle given to drawing and editor code, and it takes part in CopyContext copies
 * alongside its owner.
 */
package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.control.ContainerFrame;
import com.selnotia.control.DrawObject;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.control.ObjectEditor;
import com.selnotia.control.OffscreenGraphics;
import com.selnotia.control.Pane;
import com.selnotia.control.SheetCache;
import com.selnotia.control.SheetHandle;
import com.selnotia.control.SheetModel;
import com.selnotia.graphics.Box;
import com.selnotia.font.Font2;
import com.selnotia.graphics.GraphicsContext;
import java.awt.Point;
import com.selnotia.graphics.Margins;
import com.selnotia.font.Rect;
import com.selnotia.graphics.RenderSettings;
import com.selnotia.font.FontRuns;
import com.selnotia.ss.pivot.PivotManager;
import com.selnotia.util.CellFormatter;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.MutableConst;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.Mutable;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextRuns;
import com.selnotia.view.ViewComponent;
import com.selnotia.view.ViewContainer;
import com.selnotia.view.ViewHandle;
import com.selnotia.view.ViewHost;
import com.selnotia.view.ViewSettings;

/**
 * Registers itself as a listener on its book in the constructor and removes itself again in
 * dispose and replaceBook, so the book and the view must be kept paired through those methods.
 */
public final class WorkbookSheet extends ViewComponent implements SheetSet
{

    /**
     * Handle that forwards host, model, pane and drawing queries to its owning WorkbookSheet. It
     * also maps itself through a CopyContext so that a copied sheet and its copied handle stay
     * paired.
     */
    private static class SheetProxy extends MutableConst
        implements SheetHandle, Shared
    {

        /**
         * Returns true for every context, so copy contexts always route this proxy through
         * register and resolve instead of treating it as private state.
         */
        public boolean isShared(CopyContext copyinfo)
        {
            return true;
        }

        public void register(SharedConst sharedconst, CopyContext copyinfo)
        {
            // Keeps the key returned by the context so that a later resolve in the same context
            // can find the registered counterpart.
            stamp = copyinfo.register(this, sharedconst);
        }

        /**
         * Tries three cases in order: a mapping already recorded under stamp is returned directly;
         * if the owner is shared, the owner is resolved and its handle is returned, so the proxy
         * always follows its sheet; otherwise the proxy is cloned and registered under a fresh
         * stamp.
         */
        public SharedConst resolve(CopyContext copyinfo)
        {
            if(copyinfo.contains(stamp))
                return copyinfo.lookup(stamp, this);
            if(owner.isShared(copyinfo))
                return ((WorkbookSheet)owner.resolve(copyinfo)).getHandle();
            SharedConst sharedconst = (SharedConst)clone(copyinfo);
            stamp = copyinfo.register(this, sharedconst);
            return sharedconst;
        }

        @Override
        public Mutable newInstance(CopyContext copyinfo)
        {
            // Starts a copy generation on the book and switches the sheet cache to that generation
            // while the owner is duplicated, then restores the previous generation. The result is
            // the new sheet's own proxy, not a separately built one, which keeps the owner and
            // handle one-to-one.
            owner.book.beginCopy(copyinfo.getGeneration());
            int previous = CopyHelper.swapGeneration(owner.sheetCache, copyinfo.getGeneration());
            SheetHandle handle = ((WorkbookSheet)owner.newInstance(copyinfo)).getHandle();
            CopyHelper.swapGeneration(owner.sheetCache, previous);
            return handle;
        }

        @Override
        public void copy(Const const1, CopyContext copyinfo)
        {
            // Copies the source proxy's owner into this proxy's owner under the context's
            // generation. It records that generation in copyStamp so that copyIfStale can skip a
            // second copy within the same pass.
            WorkbookSheet workbooksheet = ((SheetProxy)const1).owner;
            workbooksheet.book.beginCopy(copyinfo.getGeneration());
            int previous = CopyHelper.swapGeneration(workbooksheet.sheetCache, copyinfo.getGeneration());
            owner.copy(workbooksheet, copyinfo);
            copyStamp = copyinfo.getGeneration();
            CopyHelper.swapGeneration(workbooksheet.sheetCache, previous);
        }

        /**
         * Copies only when copyStamp differs from the current generation. Calling it twice in one
         * copy pass therefore does the work once.
         */
        public void copyIfStale(Const const1, CopyContext copyinfo)
        {
            if(copyStamp != copyinfo.getGeneration())
                copy(const1, copyinfo);
        }

        /**
         * Sheet this handle forwards to; it is set once by the constructor.
         */
        WorkbookSheet owner;
        /**
         * Registration key for the current copy context, written by register and resolve.
         */
        long stamp;
        /**
         * Generation of the last completed copy, compared by copyIfStale.
         */
        int copyStamp;

        public ViewHost getHost()
        {
            return owner.getHost();
        }

        public RenderSettings getRenderSettings()
        {
            return owner.getRenderSettings();
        }

        public void repaint()
        {
            owner.repaint();
        }

        public void endUpdate()
        {
            owner.endUpdate();
        }

        public void beginUpdate()
        {
            owner.beginUpdate();
        }

        WorkbookSheet getOwner()
        {
            return owner;
        }

        public void checkEdit(DrawObject drawobject, short mode)
            throws InvalidArgumentException
        {
            // Checks run in a fixed order: a view shared more than once is refused first, then the
            // sheet model's own check runs, and only then is layout protection tested. The first
            // failure decides which message is thrown.
            if(owner.getViewInfo().getShareCount() > 1)
                throw new InvalidArgumentException("AccessDenied");
            owner.getSheet().getModel().checkEdit(drawobject, mode);
            if(!owner.getLayout().isEditable())
                throw new InvalidArgumentException("SheetIsProtected");
        }

        public Pane getPane(int pane)
        {
            // Uses the same prepare flags, 123, as WorkbookSheet.getPane, so the pane is attached
            // and prepared before it is handed out.
            return owner.acquirePane(pane, 123);
        }

        public SheetModel getModel()
        {
            // Any exception while reaching the sheet model, for example when no active sheet can
            // be obtained, is turned into a null result rather than passed to the caller.
            try
            {
                return owner.getSheet().getModel();
            }
            catch(Exception exception)
            {
                return null;
            }
        }

        public SheetCache getSheetCache()
        {
            return owner.getSheetCache();
        }

        public int getMaxRow()
        {
            return owner.getMaxRow();
        }

        public ContainerFrame getFrame()
        {
            // The cast requires the owner's frame to be a SheetFrame; any other frame type raises
            // ClassCastException.
            return (SheetFrame)owner.getFrame();
        }

        public boolean isPaneVisible(int pane)
        {
            return owner.isPaneVisible(pane);
        }

        public ObjectEditor createEditor(DrawObject drawobject, ViewHost host)
        {
            // The drawing object must be a CellObject. Type 5 gets a PrimaryObjectEditor, type 20
            // a SecondaryObjectEditor, and every other type the default editor, each bound to the
            // owner sheet and the given host.
            switch(((CellObject)drawobject).objectType)
            {
            case 5:
                return new PrimaryObjectEditor(owner, host);

            case 20:
                return new SecondaryObjectEditor(owner, host);

            default:
                return new DefaultObjectEditor(owner, host);
            }
        }

        public boolean hasDrawing()
        {
            return owner.hasDrawing2();
        }

        public DrawingContainer getDrawing()
        {
            return owner.getDrawing();
        }

        SheetProxy(WorkbookSheet workbooksheet)
        {
            owner = workbooksheet;
        }
    }


    public WorkbookSheet(Workbook workbook, ViewHost host)
    {
        // A null workbook is allowed. The superclass is given a placeholder book, and the book
        // actually kept is built by createDefaultBook and initDefaults below.
        super(workbook != null ? workbook : new Workbook(), host);
        // Pane indexes 0 to 3 are used as quadrant numbers throughout: bit 1 (value 1) marks the
        // top row band and bit 2 (value 2) the left column band, as applyBorders and isPaneVisible
        // show.
        panes = (new GridPainter[] {
            new GridPainter(0), new GridPainter(1), new GridPainter(2), new GridPainter(3)
        });
        // Starts with pendingLayout set so that the first acquirePane attaches every pane to the
        // active sheet before use.
        pendingLayout = true;
        proxy = new SheetProxy(this);
        sectionRects = new Rect[4];
        boolean createdBook = false;
        if(workbook == null)
        {
            workbook = (Workbook)createDefaultBook();
            workbook.initDefaults();
            createdBook = true;
        }
        book = workbook;
        initBounds();
        initFlags();
        // getViewInfo copies the book's view state, so it is only triggered here when the book has
        // at least one sheet to copy.
        if(workbook.getSheetCount() > 0)
            getViewInfo();
        workbook.addListener(this);
        // Records the book's modify count at the time the view was attached.
        version = workbook.getModifyCount();
        // endUpdate is called only when this constructor built the book itself; a caller-supplied
        // book is left as it was given.
        if(createdBook)
            endUpdate();
    }

    protected WorkbookSheet(WorkbookSheet workbooksheet, CopyContext copyinfo)
    {
        // Only the transient scratch state is built here. Book, bounds, cache, pivot and view info
        // are filled in afterwards by copyFrom.
        super(workbooksheet, copyinfo);
        pendingLayout = true;
        proxy = new SheetProxy(this);
        sectionRects = new Rect[4];
        initBounds();
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo)
    {
        return new WorkbookSheet(this, copyinfo);
    }

    @Override
    protected void copyFrom(Const const1, CopyContext copyinfo)
    {
        // Copies this class's own fields before super.copyFrom and the view info after it. The
        // pivot manager and flags are taken by reference, the source view is resolved as a shared
        // object so copies of linked views point at each other, and refreshLayout then rebuilds
        // pane layout for the copied state.
        WorkbookSheet workbooksheet = (WorkbookSheet)const1;
        book = (Workbook)CopyHelper.copyOf((Const)workbooksheet.book, copyinfo);
        bounds = (Rect)CopyHelper.copyOf(workbooksheet.bounds, copyinfo);
        sectionRects = (Rect[])CopyHelper.copyOf(workbooksheet.sectionRects, copyinfo);
        flag = workbooksheet.flag;
        sheetCache = (SheetCache)CopyHelper.copyOf((Const)workbooksheet.sheetCache, copyinfo);
        pivot = workbooksheet.pivot;
        stateFlag = workbooksheet.stateFlag;
        super.copyFrom(const1, copyinfo);
        source = (WorkbookSheet)CopyHelper.resolve((SharedConst)workbooksheet.source, copyinfo);
        viewInfo = (Area)CopyHelper.copyOf((Const)workbooksheet.viewInfo, copyinfo);
        refreshLayout();
    }

    public SheetHandle getHandle()
    {
        return proxy;
    }

    /**
     * The handle must be a SheetProxy; any other ViewHandle implementation raises
     * ClassCastException.
     */
    public static WorkbookSheet fromProxy(ViewHandle holder)
    {
        return ((SheetProxy)holder).getOwner();
    }

    @Override
    public void prepareView()
    {
        ensureCache();
    }

    private void ensureCache()
    {
        // The cache is built here only when the book has caching enabled; otherwise it waits until
        // something calls getSheetCache directly.
        if(!hasCache() && book.isCacheEnabled())
            getSheetCache();
    }

    private boolean hasCache()
    {
        return sheetCache != null;
    }

    /**
     * Lazily creates the sheet cache. When no active sheet is available yet, the view info is
     * refreshed and re-read first. The new cache is attached to the frame's cache container when
     * the container is a SheetFrame, and it is registered as child slot 1, the slot that reset
     * removes.
     */
    public SheetCache getSheetCache()
    {
        if(sheetCache == null)
        {
            if(getSheet() == null)
            {
                refreshViews();
                getViewInfo();
            }
            sheetCache = new SheetCache(book.getCacheOwner(), getHandle());
            if(container != null && (container instanceof SheetFrame))
                sheetCache.setContainer(((SheetFrame)container).getCacheContainer());
            registerChild(1, sheetCache);
        }
        return sheetCache;
    }

    private void refreshPivot()
    {
        // Creates the pivot manager only when the book has a pivot cache and the active sheet has
        // at least one pivot range, so hasPivot can create it as a side effect.
        if(book.hasPivotCache())
        {
            WorksheetImpl sheet = getSheet();
            if(pivot == null && sheet != null && sheet.getPivotRangeCount() > 0)
                getPivot();
        }
    }

    public boolean hasPivot()
    {
        refreshPivot();
        return pivot != null;
    }

    public PivotManager getPivot()
    {
        // Lazily creates the pivot manager, links it to the frame's pivot container when one
        // exists, and registers it as child slot 2.
        if(pivot == null)
        {
            pivot = new PivotManager(this);
            if(container != null && (container instanceof SheetFrame))
                pivot.setContainer(((SheetFrame)container).getPivotContainer());
            registerChild(2, pivot);
        }
        return pivot;
    }

    @Override
    public void beginUpdate()
    {
        // Each call locks the environment and must be matched by one endUpdate, which unlocks it.
        getEnvironment().lock();
    }

    @Override
    public void endUpdate()
    {
        getEnvironment().unlock();
    }

    public RenderSettings newViewInfo()
    {
        return new RenderSettings();
    }

    public void unlockBorders()
    {
        updateBorders(false);
    }

    public void lockBorders(boolean locked)
    {
        updateBorders(true);
    }

    @Override
    public void dispose()
    {
        // The session is flushed and this view unregistered before super.dispose runs, and book is
        // cleared only afterwards, so the superclass can still reach the book while it tears down.
        if(book != null)
        {
            book.flushSession();
            book.removeListener(this);
        }
        super.dispose();
        if(book != null)
        {
            book = null;
        }
    }

    public void reset()
    {
        // Clears the grid selection and drops the cache child from slot 1. Nulling sheetCache
        // makes the next getSheetCache build a fresh one.
        getGrid().clear();
        removeChild(1);
        sheetCache = null;
    }

    private boolean hasViewInfo()
    {
        return viewInfo != null;
    }

    public void markDirty(int dirtyFlags, int changeFlags)
    {
        // The accumulated range fields start at 0; minimums can only lower them and maximums can
        // only raise them. The minimums passed here (32768 and 1073741824) and the maximums (-2)
        // therefore never move them, so only the flags are recorded.
        markDirtyRange(dirtyFlags, changeFlags, 32768, 1073741824, 32768, -2, -2, -2);
    }

    /**
     * Does propagation and refresh work only once view info exists, but always ORs the flags into
     * flags and changes and widens the accumulated range, even when no view info exists yet.
     */
    public void markDirtyRange(int dirtyFlags, int changeFlags, int minSheet, int minRow, int minCol, int maxSheet, int maxRow, 
            int maxCol)
    {
        if(hasViewInfo())
        {
            // Changes made in this view flow to the linked source view when both show the same
            // sheet and the call carries no change flags. The source receives changeFlags 0, so it
            // passes the change on again only to its own source.
            if(source != null && getSheet() == source.getSheet() && changeFlags == 0)
            {
                // A dirty value of exactly 8 copies the whole layout; otherwise bits 0x40002 copy
                // the complete view info, but only when both views use the same book.
                if(dirtyFlags == 8 && getSheet() == source.getSheet())
                {
                    source.getLayout().copyFrom(getLayout());
                    source.markDirty(dirtyFlags, 0);
                } else
                if((dirtyFlags & 0x40002) != 0 && getBook() == source.getBook())
                {
                    source.getViewInfo().copyFrom(getViewInfo());
                    source.markDirty(dirtyFlags, 0);
                }
            }
            if((dirtyFlags & 0x4000) != 0)
                markChanged();
            if((dirtyFlags & 0x1000) != 0)
                flushCache();
            // The suspended guard keeps onChange from re-entering this block. The bit is cleared
            // afterwards (-257 is ~0x100), so 0x100 is never kept in the accumulated flags.
            if((dirtyFlags & 0x100) != 0)
            {
                if(!suspended)
                {
                    suspended = true;
                    for(int pane = 0; pane < 4; pane++)
                        if(getLayout() != null)
                            getLayout().getPaneSelection(pane).invalidate();

                    onChange();
                    suspended = false;
                }
                dirtyFlags &= -257;
            }
            // The busy guard means a nested call made during the refresh below only records its
            // flags and does not refresh again.
            if(!busy)
            {
                busy = true;
                // 0x1000f covers bits 0x1 to 0x8 and 0x10000. Bit 1 rebuilds the panes for the
                // book's active sheet through replaceBook. The mask -6 (~5) then clears bits 0x1
                // and 0x4, whether or not the rebuild ran, while the book has sheets.
                if((dirtyFlags & 0x1000f) != 0)
                {
                    if((changeFlags & 0x80) != 0)
                        flagRefresh();
                    if(book != null && book.getSheetCount() > 0)
                    {
                        if((dirtyFlags & 1) != 0)
                        {
                            replaceBook(book, true, book.getSelection().getActiveSheet(), true);
                        }
                        dirtyFlags &= -6;
                    }
                    if((changeFlags & 0x40) != 0)
                        refreshViews();
                    // Bit 0x10000 refreshes the selection of all four panes before ensureLayout
                    // marks layout as pending again.
                    if((dirtyFlags & 0x10000) != 0)
                    {
                        for(int pane = 0; pane < 4; pane++)
                            getGridPane(pane).refresh();

                    }
                    ensureLayout();
                }
                repaint();
                busy = false;
            }
        }
        // rangeCol1, rangeRow1 and rangeCol2 keep the smallest minSheet, minRow and minCol seen;
        // rangeRow2, rangeCol3 and rangeRow3 keep the largest maxSheet, maxRow and maxCol.
        flags |= dirtyFlags;
        changes |= changeFlags;
        if(minSheet < rangeCol1)
            rangeCol1 = minSheet;
        if(minRow < rangeRow1)
            rangeRow1 = minRow;
        if(minCol < rangeCol2)
            rangeCol2 = minCol;
        if(maxSheet > rangeRow2)
            rangeRow2 = maxSheet;
        if(maxRow > rangeCol3)
            rangeCol3 = maxRow;
        if(maxCol > rangeRow3)
            rangeRow3 = maxCol;
    }

    public int getColumnWidth(int pane)
    {
        // While layout is pending, the panes are not yet attached, so the value comes from the
        // layout; otherwise it comes from the pane itself.
        return pendingLayout ? getLayout().getColumnWidth(pane) : panes[pane].getColsSize();
    }

    public void setColumnWidth(int width)
    {
        setColumnWidthAt(getLayout().getPaneIndex(), width);
    }

    public void setColumnWidthAt(int pane, int width)
    {
        // The width is read back after a change because the layout may store a different value
        // from the one requested.
        boolean changed = getLayout().setColumnWidth(pane, width);
        if(changed)
            width = getLayout().getColumnWidth(pane);
        if(!pendingLayout)
        {
            // Panes sharing the same value of bit 2 with the target form one column band; for pane
            // 1 that is panes 0 and 1. For each such pane whose column size differs, or while any
            // column header is dirty, the target pane's column header is invalidated and restarted
            // at the width.
            for(int other = 0; other < 4; other++)
                if((other & 2) == (pane & 2) && (panes[other].getColsSize() != width || hasDirtyColumnBorders()))
                {
                    panes[pane].colHeaderModel.valid = false;
                    panes[pane].colHeaderModel.setStart(width);
                    changed = true;
                }

        }
        if(changed)
            refreshLayout();
        // The layout is committed on every call, whether or not anything changed.
        getLayout().commit();
    }

    public int getRowHeight(int pane)
    {
        // Same source rule as getColumnWidth: the layout while panes are pending, the pane
        // afterwards.
        return pendingLayout ? getLayout().getRowHeight(pane) : panes[pane].getRowsSize();
    }

    public void setRowHeight(int height)
    {
        setRowHeightAt(getLayout().getPaneIndex(), height);
    }

    public void setRowHeightAt(int pane, int height)
    {
        boolean changed = getLayout().setRowHeight(pane, height);
        if(changed)
            height = getLayout().getRowHeight(pane);
        if(!pendingLayout)
        {
            // Row bands are chosen by bit 1; for pane 2 the loop matches panes 0 and 2. A mismatch
            // in size, or any dirty row header, invalidates the target pane's row header and
            // restarts it at the height.
            for(int other = 0; other < 4; other++)
                if((other & 1) == (pane & 1) && (panes[pane].getRowsSize() != height || hasDirtyRowBorders()))
                {
                    panes[pane].rowHeaderModel.valid = false;
                    panes[pane].rowHeaderModel.setStart(height);
                    changed = true;
                }

        }
        if(changed)
            refreshLayout();
        getLayout().commit();
    }

    // Locks the pane for drawing; every successful call is paired with release().
    boolean acquire(int paneIndex, GraphicsContext context, int prepareFlags)
    {
        // Only the outermost call, the one that brings lockDepth to 1, installs graphics and
        // prepares the pane; nested calls just return true. Every path that returns false first
        // undoes its own increment.
        lockDepth++;
        GridPainter pane;
        if(isShowing() && (pane = acquirePane(paneIndex, 0)) != null)
        {
            if(lockDepth == 1)
            {
                // Without a supplied context, a new one is created and marked as owned so that
                // release frees it. If creation returns null, an OffscreenGraphics on the
                // environment is used instead and is not marked as owned.
                if(context == null)
                {
                    context = createGraphics();
                    if(context != null)
                        ownsContext = true;
                    else
                        context = new OffscreenGraphics(getEnvironment());
                }
                try
                {
                    pane.setGraphics(context);
                }
                catch(Throwable throwable)
                {
                    // If the pane rejects the context, a context created here is released at once,
                    // because release will not be called for this failed acquire.
                    if(ownsContext)
                    {
                        releaseGraphics(context);
                        ownsContext = false;
                    }
                    lockDepth--;
                    return false;
                }
                // drawContext is set before the auto-fit step, so the autoFitRows call below finds
                // a context and does not try to acquire again.
                drawContext = context;
                try
                {
                    // Prepare bit 0x10 synchronises the size first. Bit 8 then fits any rows
                    // queued between autoFitFirstRow and autoFitLastRow and clears the queue;
                    // errors during that fit are ignored so that painting can go on.
                    if((prepareFlags & 0x10) != 0)
                        syncSize();
                    if((prepareFlags & 8) != 0)
                    {
                        WorksheetImpl sheet = getSheet();
                        if(sheet.autoFitFirstRow <= sheet.autoFitLastRow)
                        {
                            try
                            {
                                autoFitRows(sheet.autoFitFirstRow, 0, sheet.autoFitLastRow, 32767, true, true);
                                sheet.clearAutoFit();
                            }
                            catch(Throwable throwable) { }
                        }
                    }
                    // The pane is fetched again, because acquirePane may have reattached panes
                    // after the size sync or auto-fit, and the context is then installed on the
                    // current object.
                    GridPainter current = acquirePane(paneIndex, 0);
                    current.setGraphics(context);
                    current.prepare(prepareFlags);
                }
                catch(Throwable throwable)
                {
                    // A failure during preparation is undone through release, which restores
                    // lockDepth and frees an owned context.
                    release(paneIndex);
                    return false;
                }
            }
            if(pane.overlay == null)
            {
                int marker = 0;
            }
            return true;
        }
        lockDepth--;
        return false;
    }

    void release(int paneIndex)
    {
        // Only the release that brings lockDepth back to zero detaches graphics, frees a context
        // owned by acquire and clears drawContext. The pane index should be the one passed to the
        // matching acquire.
        if(--lockDepth == 0)
        {
            acquirePane(paneIndex, 0).detachGraphics();
            if(ownsContext)
            {
                releaseGraphics(drawContext);
                ownsContext = false;
            }
            drawContext = null;
        }
    }

    public boolean autoFitColumns(Sheet sheet, int row1, int col1, int row2, int col2, boolean resetFirst)
        throws InvalidArgumentException
    {
        // Measures cells of every visibility, not only visible ones, and reports true whenever no
        // exception is thrown.
        autoFitColumns((WorksheetImpl)sheet, row1, col1, row2, col2, resetFirst, false);
        return true;
    }

    public void autoFitColumns(int row1, int col1, int row2, int col2, boolean resetFirst)
        throws InvalidArgumentException
    {
        autoFitColumns(getSheet(), row1, col1, row2, col2, resetFirst, false);
    }

    public void autoFitColumns(WorksheetImpl sheet, int row1, int col1, int row2, int col2, boolean resetFirst, boolean visibleOnly)
        throws InvalidArgumentException
    {
        // Forces the view info so that getSheetView can look up this sheet's view.
        getViewInfo();
        SheetWindowView view = getSheetView(sheet);
        boolean acquired = false;
        // Reuses an active draw context when one exists; otherwise a pane is acquired with prepare
        // bit 8, so pending row auto-fits run first, and it is released in the outer finally.
        if(drawContext == null)
        {
            if(!acquire(view.getPaneIndex(), null, 8))
                return;
            acquired = true;
        }
        try
        {
            Workbook sheetBook = sheet.book;
            com.selnotia.util.Workbook context = sheetBook.getContext();
            // The book's suspended field is set for the whole measurement and its earlier value is
            // restored in finally.
            boolean wasSuspended = sheetBook.suspended;
            sheetBook.suspended = true;
            // changed starts as resetFirst, so resetting widths alone is enough to send the change
            // notification at the end.
            boolean changed = resetFirst;
            SizeTable colSizes = panes[view.getPaneIndex()].colSizes;
            SizeTable rowSizes = panes[view.getPaneIndex()].rowSizes;
            int zoom = view.getZoom();
            int dpi = drawContext.getVerticalDpi();
            int firstCol = col1;
            sheet.beginBatchUpdate(false, true, 0, firstCol);
            try
            {
                int startCol = col1;
                // The current pane widths are saved before any reset, so text is laid out against
                // the widths the columns had before the call.
                int widths[] = new int[(col2 - col1) + 1];
                for(int n = 0; n < widths.length; n++)
                    widths[n] = colSizes.getSize(col1 + n);

                if(resetFirst)
                    sheet.colInfos.setSize(col1, col2, sheet.colInfos.getDefaultSize(), true, false);
                int unitSize = colSizes.unitSize;
                Box box = null;
                CellFormat lastFormat = null;
                Object pending = null;
                CellFormatter formatter = null;
                FontRuns richText = null;
                TextRuns runs = new TextRuns();
                // 182 is added to each measured width, in column width units. In page layout view
                // it is converted to device units using the unit size and zoom.
                double padding = 182.0;
                if(view.isPageLayoutView())
                    padding = drawContext.toDeviceUnits((182.0 * unitSize * 100.0) / (256.0 * zoom));
                for(; col1 <= col2; col1++)
                {
                    CellIterator iterator = new CellIterator(sheet, row1, col1, row2, col1);
                    // Columns are measured only when the range spans every row, 0 to 1073741823.
                    // For other ranges the condition below is false and the column keeps its size.
                    int wholeColumn = row1 == 0 && row2 == 1073741823 ? 1 : 0;
                    boolean found = iterator.first();
                    if(wholeColumn != 0 && found)
                    {
                        // widest measured text in this column, in column width units
                        int best = -1;
                        // The first pass runs with wholeColumn set: formatted stays false, so
                        // nothing is measured. At its end the flag is cleared and the iterator
                        // restarts, and that second pass measures each cell.
                        while(true)
                        {
                            if(visibleOnly && iterator.cell.isHidden())
                            {
                                if(iterator.next())
                                    continue;
                            } else
                            {
                                CellFormat format = iterator.cell.getFormat();
                                int rowHeight = rowSizes.getSize(iterator.row);
                                int colWidth = widths[col1 - startCol];
                                // Cells inside a merge spanning more than one column are skipped,
                                // as are cells in rows of zero height.
                                int merged = format.isMerged() && sheet.getMergedCell(iterator.row, col1).getColumnCount() > 1 ? 1 : 0;
                                if(rowHeight > 0 && merged == 0)
                                {
                                    // The font and formatter are changed only when the format
                                    // object differs from the previous cell's, which saves a
                                    // setFont for runs of equally formatted cells.
                                    if(format != lastFormat)
                                    {
                                        lastFormat = format;
                                        formatter = format.getFormatter();
                                        Font2 font = format.getFont();
                                        drawContext.setFont(font, zoom, dpi);
                                    }
                                    richText = wholeColumn == 0 ? iterator.cell.getSharedRef() : null;
                                    boolean formatted = false;
                                    short rotation = lastFormat.getRotation();
                                    if(wholeColumn != 0)
                                    {
                                        rotation = 0;
                                        runs.clear();
                                    } else
                                    if(!iterator.cell.isEmpty())
                                    {
                                        formatted = formatter.format(context, iterator.cell, runs);
                                    }
                                    if(formatted)
                                    {
                                        int extra = 0;
                                        // A formula whose result is hidden contributes nothing
                                        // outside formula view. Unrotated plain text adds the sum
                                        // of its measured run widths to the layout width.
                                        if(wholeColumn == 0)
                                        {
                                            if(iterator.cell.isFormula() && !view.isFormulaView() && iterator.cell.isResultHidden())
                                                runs.clear();
                                            if(rotation == 0 && richText == null)
                                            {
                                                for(int n = 0; n < runs.count; n++)
                                                    extra += drawContext.measure(runs.runs[n].text);

                                            }
                                        }
                                        if(box == null)
                                            box = new Box();
                                        // The layout box is the saved column width minus three
                                        // cell margins, and one pixel less than the row height.
                                        box.set(0, 0, colWidth - 3 * drawContext.getCellMargin(), rowHeight - 1);
                                        // Unrotated text uses flag 32768; rotated text uses 0x1000
                                        // plus the rotation's orientation flags. Bit 0x100 is
                                        // added for strings that wrap, where runs.find(0)
                                        // succeeds, or that have alignment 5.
                                        long textFlags = rotation == 0 ? 32768L : 0x1000L | GraphicsContext.orientationFlags(rotation);
                                        if((wholeColumn != 0 || iterator.cell.isString()) && (lastFormat.isWrapped() || runs.find(0) >= 0 || lastFormat.getAlignment() == 5))
                                            textFlags |= 0x100L;
                                        drawContext.layoutText(runs, box, textFlags, richText);
                                        int width = extra + (box.right + drawContext.getTextPadding());
                                        CellObject object = sheet.getCellObject(iterator.row, iterator.col);
                                        // Extra widths are scaled by the vertical dpi over 1440
                                        // and rounded. For example, an object extra width of 720
                                        // at 96 dpi adds 48 pixels, and a pivot button adds (85.5
                                        // * 96) / 1440 + 0.5 = 6 pixels.
                                        if(object != null)
                                            width += (int)(((double)object.getExtraWidth() * drawContext.getVerticalDpi()) / 1440.0 + 0.5);
                                        if(iterator.cell.getFormat().pivotButton)
                                            width += (int)((85.5 * drawContext.getVerticalDpi()) / 1440.0 + 0.5);
                                        int columnWidth;
                                        // Page layout view converts pixels to 1/1440 inch and
                                        // removes zoom; for example, 96 px at 96 dpi and zoom 200
                                        // gives 1440, then 720. The normal view uses 256 per unit
                                        // size: 70 px with unitSize 7 gives 2560.
                                        if(view.isPageLayoutView())
                                        {
                                            columnWidth = (width * 1440) / drawContext.getHorizontalDpi();
                                            if(zoom != 100)
                                                columnWidth = (int)((columnWidth * 100.0) / zoom + 0.5);
                                        } else
                                        {
                                            columnWidth = (int)((width * 256.0) / unitSize + 0.5);
                                        }
                                        // The width is capped at 65280, and best keeps the largest
                                        // width measured in the column.
                                        if(columnWidth > 65280)
                                            columnWidth = 65280;
                                        if(best == -1 || columnWidth > best)
                                            best = columnWidth;
                                    }
                                }
                                if(wholeColumn != 0)
                                {
                                    wholeColumn = 0;
                                    if(iterator.first())
                                        continue;
                                } else
                                if(iterator.next())
                                {
                                    continue;
                                }
                            }
                            // A column without any measured cell keeps its size; otherwise it is
                            // set to the widest width plus the padding, rounded.
                            if(best != -1)
                            {
                                changed = true;
                                sheet.colInfos.setSize(col1, col1, (int)(best + padding + 0.5), false, false);
                            }
                            break;
                        }
                    }
                }

            }
            finally
            {
                // Batch mode is ended and the book's suspended value is restored, even when
                // measuring fails.
                sheet.endBatchUpdate(false, true, 0, firstCol);
                sheetBook.suspended = wasSuspended;
                if(changed)
                {
                    try
                    {
                        // A change is announced for the whole sheet, all rows and all columns, and
                        // the render cache table is invalidated over the same bounds.
                        sheetBook.notifyChange(64, 8, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 1073741823, 32767);
                        sheet.book.getCacheTable().invalidate(0, 0, 1073741823, 32767);
                    }
                    catch(Throwable throwable)
                    {
                        throw throwable;
                    }
                }
            }
        }
        catch(Exception exception)
        {
            // Any Exception from the measurement is wrapped in InvalidArgumentException; the outer
            // finally still releases an acquired pane.
            throw new InvalidArgumentException(exception);
        }
        finally
        {
            if(acquired)
                release(view.getPaneIndex());
        }
    }

    int getScreenDpi()
    {
        // Fixed dpi that autoFitRows uses to turn measured pixel heights into 1/1440 inch units.
        return 96;
    }

    public void autoFitRows(int row1, int col1, int row2, int col2, boolean atLeastDefault, boolean custom)
        throws InvalidArgumentException
    {
        // Passes the custom flag through, so callers choose whether rows marked as custom-sized or
        // rows not so marked are refitted.
        autoFitRows(getSheet(), row1, col1, row2, col2, atLeastDefault, custom);
    }

    public boolean autoFitRows(Sheet sheet, int row1, int col1, int row2, int col2, boolean atLeastDefault)
        throws InvalidArgumentException
    {
        // Fits only rows not marked as custom-sized, and reports true whenever no exception is
        // thrown.
        autoFitRows((WorksheetImpl)sheet, row1, col1, row2, col2, atLeastDefault, false);
        return true;
    }

    public void autoFitRows(WorksheetImpl sheet, int row1, int col1, int row2, int col2, boolean atLeastDefault, boolean custom)
        throws InvalidArgumentException
    {
        // Uses the sheet's default view for the pane index, unlike autoFitColumns, which uses this
        // view's entry for the sheet.
        SheetWindowView view = sheet.getDefaultView();
        boolean acquired = false;
        if(drawContext == null)
        {
            if(!acquire(view.getPaneIndex(), null, 0))
                return;
            acquired = true;
        }
        SizeTable colSizes = panes[view.getPaneIndex()].colSizes;
        int firstRow = row1;
        sheet.beginBatchUpdate(true, false, firstRow, 0);
        try
        {
        Workbook sheetBook = sheet.book;
        Box box = null;
        int zoom = getLayout().getZoom();
        boolean changed = false;
        int defaultHeight = sheet.rowInfos.getDefaultSize();
        int maxFontHeight = 0;
        int dpi = drawContext.getVerticalDpi();
        LayoutEntry segment;
        // Column entries can cover several columns, so the loop jumps to the entry's end plus one
        // and sets each distinct column font once, keeping the tallest font height as a lower
        // bound for every row.
        for(int col = col1; col <= col2; col = segment.getEnd() + 1)
        {
            segment = sheet.colInfos.get(col);
            Font2 font = segment.getFormat().getFont();
            drawContext.setFont(font, zoom, dpi);
            int fontHeight = drawContext.getFontHeight();
            if(fontHeight > maxFontHeight)
                maxFontHeight = fontHeight;
        }

        // The tallest font plus one pixel is converted to 1/1440 inch and then zoom is removed,
        // with rounding at both steps. Example: height 15 at 96 dpi and zoom 100 gives
        // (16*1440+48)/96 = 240, then (24000+50)/100 = 240.
        int minHeight = ((((maxFontHeight + 1) * 1440 + dpi / 2) / dpi) * 100 + zoom / 2) / zoom;
        Font2 lastFont = null;
        CellFormat lastFormat = null;
        CellFormatter formatter = null;
        TextRuns runs = new TextRuns();
        int rangeStart = row1;
        int pendingHeight = -1;
        // Rows beyond the sheet's last used row, capped to row2, hold no cells, so the loop can
        // skip whole row entries there.
        int lastRow = sheet.getLastRow();
        if(lastRow > row2)
            lastRow = row2;
        while(row1 <= row2)
        {
            int height = 0;
            LayoutEntry rowInfo = sheet.rowInfos.get(row1);
            RowData cells = null;
// The labelled block gives the row's height: 0 for a hidden row, the stored size when the row's
// custom flag differs from the custom argument, and otherwise the measured height.
measure:
            {
                if(!rowInfo.hidden)
                {
                    if(custom == rowInfo.customSize)
                    {
                        cells = sheet.getRow(row1);
                        // The walk starts at the row's last column, capped to col2. Without row
                        // data it starts at -1, so only the row format's font height is measured.
                        int col = cells != null ? cells.getLastColumn() : -1;
                        if(col > col2)
                            col = col2;
                        CellFormat format = rowInfo.getFormat();
                        int width = colSizes.getCurrentSize();
                        Cell cell = null;
                        // walks the row's cells from right to left
                        while(true)
                        {
                            // The first round measures the row format with no cell. Later rounds
                            // use each cell's format, so empty columns are covered by the font of
                            // the row format.
                            if(format != lastFormat)
                            {
                                lastFormat = format;
                                formatter = lastFormat.getFormatter();
                                Font2 font = lastFormat.font;
                                if(font != lastFont)
                                {
                                    GraphicsContext context = drawContext;
                                    lastFont = font;
                                    context.setFont(font, zoom, dpi);
                                }
                            }
                            CellRange merged = null;
                            // col has already moved one step left, so col + 1 is the column of the
                            // cell being measured. A merged cell counts only in the first column
                            // of a merge that spans a single row.
                            if(width > 0 && (!lastFormat.merged || (merged = sheet.getMergedCell(row1, col + 1)).getRowCount() == 1 && merged.getFirstCol() == col + 1))
                            {
                                int cellHeight = drawContext.getFontHeight() + 1;
                                if(cell != null)
                                {
                                    FontRuns richText = cell.getSharedRef();
                                    short rotation = lastFormat.rotation;
                                    int wrap = cell.isString() && (lastFormat.wrapped || cell.text.find(0) >= 0 || lastFormat.getAlignment() == 5) ? 1 : 0;
                                    // Only strings that wrap, rotated text or rich text are laid
                                    // out; any other cell contributes its font height plus one.
                                    if((wrap != 0 || rotation != 0 || richText != null) && formatter.format(sheetBook.getContext(), cell, runs))
                                    {
                                        if(box == null)
                                            box = new Box();
                                        // The box starts four pixels narrower than the column and
                                        // grows by each further column of a merge.
                                        box.set(0, 0, width - 4, 0);
                                        if(lastFormat.merged)
                                        {
                                            int mergedCol = merged.getFirstCol();
                                            while(true)
                                            {
                                                mergedCol++;
                                                if(mergedCol > merged.getLastCol())
                                                    break;
                                                box.right += colSizes.getSize(mergedCol);
                                            }
                                        }
                                        // Wrapped text with alignment 6 widens the box over
                                        // following columns that are empty and also have alignment
                                        // 6. The search stops at column 16383.
                                        if(lastFormat.getAlignment() == 6 && lastFormat.wrapped)
                                        {
                                            int start = col + 1;
                                            int end;
                                            for(end = col + 1; end < 16383; end++)
                                            {
                                                Cell next = sheet.getCell(row1, end + 1);
                                                if(next != null && !next.isEmpty() || (next == null ? sheet.getTmpFormat(row1, end + 1, 1) : next.format).getAlignment() != 6)
                                                    break;
                                            }

                                            if(end > start)
                                            {
                                                int spanCol = start;
                                                while(++spanCol <= end)
                                                    box.right += colSizes.getSize(spanCol);
                                            }
                                        }
                                        if(box.right > 0)
                                        {
                                            long textFlags = 16384L;
                                            if(wrap != 0)
                                                textFlags |= 0x100L;
                                            if(rotation != 0)
                                                textFlags |= GraphicsContext.orientationFlags(rotation);
                                            drawContext.layoutText(runs, box, textFlags, richText);
                                            if(box.bottom + 1 > cellHeight)
                                                cellHeight = box.bottom + 1;
                                        }
                                    }
                                }
                                if(cellHeight > height)
                                    height = cellHeight;
                            }
                            Cell rowCells[];
                            int index;
                            do
                            {
                                // Once the walk passes col1, the tallest height is capped at 28800
                                // pixels, converted at 96 dpi and unzoomed. For example, 20 px
                                // gives (28800+48)/96 = 300. The result is then raised to
                                // minHeight, and to the default height when atLeastDefault is set.
                                if(col < col1)
                                {
                                    if(height > 28800)
                                        height = 28800;
                                    height = (height * 1440 + getScreenDpi() / 2) / getScreenDpi();
                                    if(zoom != 100)
                                        height = (int)((height * 100.0) / zoom + 0.5);
                                    if(height < minHeight)
                                        height = minHeight;
                                    if(atLeastDefault && height < defaultHeight)
                                        height = defaultHeight;
                                    break measure;
                                }
                                // The walk moves left and skips null slots, so only columns that
                                // hold cells are measured after the row format.
                                rowCells = cells.cells;
                                index = col;
                                col = index - 1;
                            } while((cell = rowCells[index]) == null);
                            format = cell.getFormat();
                            width = colSizes.getSize(col + 1);
                        }
                    }
                    height = rowInfo.getSize();
                }
            }
            boolean advanced = false;
            // Consecutive rows with the same new height are collected into one run starting at
            // rangeStart. The previous run is written only when the height changes, which keeps
            // the number of setSize calls low.
            if(pendingHeight != height)
            {
                if(pendingHeight != -1)
                {
                    sheet.rowInfos.setSize(rangeStart, row1 - 1, pendingHeight, sheet.rowInfos.collapsed && custom, custom);
                    pendingHeight = -1;
                }
                // A new run starts only for visible rows whose height really changes, so changed
                // reflects actual edits.
                if(!rowInfo.hidden && height != sheet.getRowHeight(row1))
                {
                    changed = true;
                    pendingHeight = height;
                    rangeStart = row1;
                }
                // Rows without data skip ahead within the current row entry until the next row
                // that has data, or straight to the entry end past the last used row. advanced
                // stops the extra increment below.
                if(cells == null)
                {
                    int last = rowInfo.getEnd();
                    if(custom != rowInfo.customSize)
                        row1 = last;
                    while(row1 < last)
                    {
                        if(row1 > lastRow)
                            row1 = last;
                        else
                        if(sheet.getRow(row1 + 1) != null)
                            break;
                        row1++;
                        advanced = true;
                    }
                }
            } else
            if(row1 > lastRow)
            {
                row1 = rowInfo.getEnd();
            }
            if(!advanced)
                row1++;
        }
        // The last run ends before row1, clamped to row2. For custom fits, it also stops before an
        // entry not marked as custom.
        if(pendingHeight != -1)
        {
            if(--row1 > row2)
                row1 = row2;
            if(custom)
            {
                LayoutEntry rowInfo = sheet.rowInfos.get(row1);
                if(!rowInfo.customSize)
                    row1 = rowInfo.getStart() - 1;
            }
            sheet.rowInfos.setSize(rangeStart, row1, pendingHeight, sheet.rowInfos.collapsed && custom, custom);
        }
        if(changed)
            sheetBook.notifyChange(32, 4, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 1073741823, 32767);
        }
        finally
        {
            // Batch mode is ended with the same arguments it was begun with, and an acquired pane
            // is released even on failure.
            sheet.endBatchUpdate(true, false, firstRow, 0);
            if(acquired)
                release(view.getPaneIndex());
        }
    }

    @Override
    public void setContainer(ViewContainer viewcontainer)
    {
        // Children move with the view: they join the SheetFrame's cache and pivot containers or
        // are detached. hasPivot may create the pivot manager here when the sheet has pivot
        // ranges.
        super.setContainer(viewcontainer);
        if(viewcontainer instanceof SheetFrame)
        {
            SheetFrame frame = (SheetFrame)viewcontainer;
            if(hasCache())
                sheetCache.setContainer(frame.getCacheContainer());
            if(hasPivot())
                pivot.setContainer(frame.getPivotContainer());
        } else
        {
            if(hasCache())
                sheetCache.setContainer((ViewContainer)null);
            if(hasPivot())
                pivot.setContainer((ViewContainer)null);
        }
    }

    private void initBounds()
    {
        // These fields are transient and are not copied by copyFrom, so both constructors rebuild
        // them here.
        scratchRect = new Rect();
        tempBlock = new Box();
        bounds = new Rect();
        for(int n = 0; n < 4; n++)
            sectionRects[n] = new Rect();

        primaryMargins = new Margins();
        secondaryMargins = new Margins();
    }

    private void initFlags()
    {
        layoutInit = true;
        sheetChanged = true;
        setActive(true);
    }

    GroupSelection collectSelection(GroupSelection selection)
    {
        // The update bracket collects all selected sheets of this view, plus the active sheet, in
        // a single batch.
        selection.beginUpdate();
        selection.clear();
        Area area = getViewInfo();
        for(int n = 0; n < book.getSheetCount(); n++)
            if(area.isSelected(n))
                selection.add((WorksheetImpl)book.getSheetAt(n));

        selection.add(getSheet());
        selection.endUpdate();
        return selection;
    }

    public Selection getGrid()
    {
        return getLayout().getSelection();
    }

    public Selection getGridPane(int pane)
    {
        return getLayout().getPaneSelection(pane);
    }

    public GroupSelection copySelection(GroupSelection selection)
    {
        // A null argument gets a new selection. The grid selection is copied with the book's
        // formula context before the selected sheets and the active sheet are added.
        if(selection == null)
            selection = new GroupSelection(getEnvironment());
        selection.copy(getGrid(), book.getFormulaContext());
        selection.beginUpdate();
        Area area = getViewInfo();
        for(int n = 0; n < book.getSheetCount(); n++)
            if(area.isSelected(n))
                selection.add((WorksheetImpl)book.getSheetAt(n));

        selection.add(getSheet());
        selection.endUpdate();
        return selection;
    }

    public void applyViewInfo()
    {
        // Nothing is pushed until this view has created its view info. Then each sheet receives
        // its view as its headless view and the book takes the range.
        if(viewInfo != null)
        {
            for(int n = 0; n < book.getSheetCount(); n++)
            {
                WorksheetImpl sheet = book.getSheetAt(n);
                sheet.setHeadlessSheetViewInfo(sheet.getView(viewInfo));
            }

            book.setRange(viewInfo);
        }
    }

    public WorksheetImpl getSheet()
    {
        // Goes through getViewInfo, so the first call copies the book's view state and schedules a
        // layout refresh.
        return getViewInfo().getActiveSheet();
    }

    public void setSheet(Sheet sheet)
    {
        getViewInfo();
        // Changing the active sheet marks the sheet as changed and flags a refresh; selecting the
        // sheet already active does nothing.
        if(getSheet() != sheet)
        {
            viewInfo.setActiveSheet(sheet.getSheetNumber());
            sheetChanged = true;
            flagRefresh();
        }
    }

    public void flagRefresh()
    {
        viewChanged = true;
        ensureLayout();
        markChanged();
    }

    private void refreshViews()
    {
        // ensureLayout runs first here, while flagRefresh also calls it; the second call only
        // repeats the refresh when the first one left pendingLayout cleared.
        ensureLayout();
        flagRefresh();
    }

    void ensureLayout()
    {
        // Only the change from ready to pending refreshes the layout; the next acquirePane then
        // reattaches all panes.
        if(!pendingLayout)
        {
            pendingLayout = true;
            refreshLayout();
        }
    }

    public Area getViewInfo()
    {
        if(viewInfo == null)
        {
            // The view info is a per-view copy of the book's view state. Creating it schedules a
            // view refresh, so the first call from any getter can trigger layout work.
            viewInfo = getBook().copyBook();
            refreshViews();
        }
        return viewInfo;
    }

    public SheetWindowView getSheetView(WorksheetImpl sheet)
    {
        return sheet.getView(getViewInfo());
    }

    public SheetWindowView getLayout()
    {
        return getViewInfo().getActiveView();
    }

    public GridPainter getPane(int pane)
    {
        return acquirePane(pane, 123);
    }

    public GridPainter acquirePane(int paneIndex, int prepareFlags)
    {
        // A pending layout cannot be resolved without an active sheet, in which case null is
        // returned. Otherwise every pane is reattached, and a pane whose previous nonzero zoom
        // differs from the view's zoom first invalidates the whole render cache table.
        if(pendingLayout)
        {
            WorksheetImpl sheet = getSheet();
            if(sheet == null)
                return null;
            SheetWindowView view = getLayout();
            for(int n = 0; n < 4; n++)
            {
                GridPainter pane = panes[n];
                if(pane.zoom != 0 && pane.zoom != view.getZoom())
                    sheet.book.getCacheTable().invalidate(0, 0, 1073741823, 32767);
                pane.attach(sheet, getViewInfo(), this, getHost(), false, false);
            }

            pendingLayout = false;
        }
        // Prepare flags are bit sets: 123 sets 0x40, 0x20, 0x10, 0x8, 0x2 and 0x1, and -1 sets
        // every bit. 0x40 refreshes the pane borders.
        if((prepareFlags & 0x40) != 0)
            updateLayoutBorders();
        GridPainter pane = panes[paneIndex];
        // 0x20 makes sure the pane is prepared: an acquire/release pair runs when auto-fit is
        // pending (with bit 8), the pane's state is 0, or the pane reports that it needs an
        // update. If that acquire fails, null is returned.
        if((prepareFlags & 0x20) != 0)
        {
            boolean autoFitPending = false;
            if((prepareFlags & 8) != 0)
            {
                WorksheetImpl sheet = getSheet();
                if(sheet.autoFitFirstRow <= sheet.autoFitLastRow)
                    autoFitPending = true;
            }
            if(autoFitPending || pane.state == 0 || pane.needsUpdate(prepareFlags))
            {
                if(!acquire(paneIndex, null, prepareFlags))
                    return null;
                release(paneIndex);
            }
        }
        return pane;
    }

    @Override
    public boolean isViewEnabled()
    {
        // A view with no view info yet counts as enabled.
        return viewInfo == null || viewInfo.isEnabled();
    }

    @Override
    public void paint(GraphicsContext context, int x, int y, int width, int height)
    {
        // Each pane is acquired with the caller's context and prepare flags 127, and released in
        // the same round. Only visible panes whose view box meets the requested rectangle paint,
        // clipped to that rectangle.
        for(int n = 0; n < 4; n++)
        {
            if(acquire(n, context, 127))
            {
                if(isPaneVisible(n))
                {
                    GridPainter pane = acquirePane(n, 0);
                    tempBlock.set(x, y, x + width, y + height);
                    if(tempBlock.intersects(pane.viewBox))
                    {
                        context.setClip(tempBlock);
                        pane.paint(x, y, width, height);
                        context.restoreClip();
                    }
                }
                release(n);
            }
        }

        super.paint(context, x, y, width, height);
    }

    public void invalidateHeaders(boolean force)
    {
        invalidateView();
        // Header models are marked dirty only when the panes are attached; while layout is pending
        // they are rebuilt anyway.
        if(force && !pendingLayout)
        {
            for(int n = 0; n < 4; n++)
            {
                HeaderModel rowHeader = panes[n].rowHeaderModel;
                panes[n].colHeaderModel.dirty = true;
                rowHeader.dirty = true;
            }

        }
        repaint();
    }

    boolean prepareSpan(HeaderModel header, int start, int count)
    {
        // A count of 0 means up to the model's last index. For start 10 and count 5 the end is 14,
        // and the span fits only if lastVisible reaches 14.
        int end = count == 0 ? header.lastIndex : (start + count) - 1;
        header.setEnd(end);
        header.setStart(start);
        header.update();
        return count == 0 || header.lastVisible >= end;
    }

    int paneExtent(int paneIndex)
    {
        // Returns 0 when the pane cannot be acquired, for example before there is an active sheet.
        GridPainter gridpainter = acquirePane(paneIndex, 0);
        return gridpainter == null ? 0 : gridpainter.rowHeaderModel.getExtent();
    }

    public void applyFreezePanes()
    {
        SheetWindowView dataholder = getLayout();
        // A layout that needs a pane reset is reset. Otherwise pane 3's headers, acquired with
        // every prepare bit set, are scrolled to the split column and split row.
        if(dataholder.hasPanes())
            if(dataholder.needsPaneReset())
            {
                dataholder.resetPanes();
            } else
            {
                int splitCol = dataholder.getSplitColumn();
                int splitRow = dataholder.getSplitRow();
                GridPainter gridpainter = acquirePane(3, -1);
                if(splitCol > 0)
                {
                    gridpainter.colHeaderModel.scrollTo(splitCol, splitCol, true);
                    int position = (int)gridpainter.colHeaderModel.getPosition();
                }
                if(splitRow > 0)
                {
                    gridpainter.rowHeaderModel.scrollTo(splitRow, splitRow, true);
                    int position = (int)gridpainter.rowHeaderModel.getPosition();
                }
            }
    }

    public void setViewRange(int row1, int col1, int row2, int col2, boolean select)
    {
        SheetWindowView dataholder = getLayout();
        // The change bracket groups the row and column updates and the extent change into one
        // layout change, ended with true.
        dataholder.beginChange();
        setRowHeight(row1);
        setColumnWidth(col1);
        // An end at or before the start is raised to the start, so the extent covers at least one
        // cell each way.
        if(row2 <= row1)
            row2 = row1;
        if(col2 <= col1)
            col2 = col1;
        getLayout().setExtent(row2, col2, select);
        refreshLayout();
        dataholder.endChange(true);
    }

    void setSheetCell(int row, int col)
        throws InvalidArgumentException
    {
        // Selects the cell in the current layout's selection for the active sheet.
        getLayout().getSelection().select(getSheet(), row, col);
    }

    public void loadSheet(String reference, FormulaOptions options)
        throws InvalidArgumentException
    {
        // The reference is resolved against the active sheet and the selection anchor. The
        // resolved sheet becomes active before its areas are selected.
        SheetAreas areas = addSheetEntry(reference, options);
        setSheet(areas.sheet);
        getLayout().getSelection().selectEntry(areas);
    }

    @Override
    public void markChanged()
    {
        super.markChanged();
        // Also sets drawingChanged, which makes the next updateLayoutBorders recompute the pane
        // rectangles.
        drawingChanged = true;
    }

    @Override
    public void layout()
    {
        getBounds(bounds);
        // Ensures the cache before the border work, so that layout can set up caching for a view
        // that has a book with caching enabled.
        ensureCache();
        SheetFrame frame = (SheetFrame)getFrame();
        Area area = getViewInfo();
        int canPaint = frame != null && bounds.width > 0 && bounds.height > 0 && area.isVisible() ? 1 : 0;
        int painted = 0;
        super.getBounds(bounds);
        updateLayoutBorders();
    }

    private void updateLayoutBorders()
    {
        if(drawingChanged)
        {
            // Header dirtiness is read before applying, and the flag stays set while headers are
            // dirty, so the next layout applies the borders again.
            boolean borderChanged = hasBorderChange();
            applyBorders();
            drawingChanged = borderChanged;
        }
    }

    private boolean hasBorderChange()
    {
        boolean changed = false;
        SheetWindowView dataholder = getLayout();
        // Pane 3 is always checked. Panes 1, 2 and 0 are checked only when the column split, the
        // row split, or both exist. Without panes the result is false.
        if(dataholder.hasPanes())
        {
            GridPainter gridpainter = acquirePane(3, 0);
            changed = gridpainter.rowHeaderModel.isDirty() || gridpainter.colHeaderModel.isDirty();
            if(!changed && dataholder.hasColumnSplit())
            {
                gridpainter = acquirePane(1, 0);
                changed = gridpainter.colHeaderModel.isDirty() || gridpainter.rowHeaderModel.isDirty();
            }
            if(!changed && dataholder.hasRowSplit())
            {
                gridpainter = acquirePane(2, 0);
                changed = gridpainter.colHeaderModel.isDirty() || gridpainter.rowHeaderModel.isDirty();
            }
            if(!changed && dataholder.hasColumnSplit() && dataholder.hasRowSplit())
            {
                gridpainter = acquirePane(0, 0);
                changed = gridpainter.colHeaderModel.isDirty() || gridpainter.rowHeaderModel.isDirty();
            }
        }
        return changed;
    }

    // Splits the view bounds into the four pane rectangles around the frozen split point.
    private void applyBorders()
    {
        // The split starts as the freeze point in cells, offset by the left column and top row.
        // Scrolling pane 3's headers then turns it into pixel positions. Quadrants: pane 3 is
        // top-left, 1 top-right, 2 bottom-left and 0 bottom-right.
        SheetWindowView dataholder = getLayout();
        Point split = new Point();
        if(dataholder.hasPanes())
        {
            split = dataholder.getFreezePoint();
            if(split.x > 0)
                split.x += dataholder.getLeftColumn();
            if(split.y > 0)
                split.y += dataholder.getTopRow();
        }
        int gap = 7;
        if(dataholder.hasPanes())
        {
            GridPainter gridpainter = acquirePane(3, 59);
            gridpainter.setBounds(bounds);
            gridpainter.colHeaderModel.reset();
            gridpainter.rowHeaderModel.reset();
            if(split.x > 0)
            {
                gridpainter.colHeaderModel.clearScroll();
                gridpainter.colHeaderModel.scrollTo(split.x, split.x, true);
                split.x = (int)gridpainter.colHeaderModel.getPosition();
            }
            if(split.y > 0)
            {
                gridpainter.rowHeaderModel.clearScroll();
                gridpainter.rowHeaderModel.scrollTo(split.y, split.y, true);
                split.y = (int)gridpainter.rowHeaderModel.getPosition();
            }
            gap = 0;
        }
        // Example with a column split only: bounds left 0 and width 800 with split.x 200 give pane
        // 3 width 200, and pane 1 starting at 200 with width 600. Panes 0 and 2 are cleared.
        if(split.x > 0)
        {
            if(split.y > 0)
            {
                sectionRects[2].left = sectionRects[3].left = bounds.left;
                sectionRects[2].width = sectionRects[3].width = split.x - bounds.left;
                sectionRects[0].left = sectionRects[1].left = split.x + gap;
                sectionRects[0].width = sectionRects[1].width = bounds.getRight() - split.x - gap;
                sectionRects[1].top = sectionRects[3].top = bounds.top;
                sectionRects[1].height = sectionRects[3].height = split.y - bounds.top;
                sectionRects[0].top = sectionRects[2].top = split.y + gap;
                sectionRects[0].height = sectionRects[2].height = bounds.getBottom() - split.y - gap;
            } else
            {
                sectionRects[3].left = bounds.left;
                sectionRects[3].width = split.x - bounds.left;
                sectionRects[1].left = split.x + gap;
                sectionRects[1].width = bounds.getRight() - split.x - gap;
                sectionRects[1].top = sectionRects[3].top = bounds.top;
                sectionRects[1].height = sectionRects[3].height = bounds.height;
                sectionRects[0].clear();
                sectionRects[2].clear();
            }
        } else
        if(split.y > 0)
        {
            sectionRects[2].left = sectionRects[3].left = bounds.left;
            sectionRects[2].width = sectionRects[3].width = bounds.width;
            sectionRects[3].top = bounds.top;
            sectionRects[3].height = split.y - bounds.top;
            sectionRects[2].top = split.y + gap;
            sectionRects[2].height = bounds.getBottom() - split.y - gap;
            sectionRects[0].clear();
            sectionRects[1].clear();
        } else
        {
            // Without any split, pane 3 takes the full bounds and the other three get empty
            // rectangles.
            sectionRects[3].set(bounds);
            for(int n = 0; n < 3; n++)
                sectionRects[n].clear();

        }
        // Rectangles are pushed to panes that can be acquired; a null pane, for example before a
        // sheet exists, is skipped.
        for(int n = 0; n < 4; n++)
        {
            GridPainter gridpainter1 = acquirePane(n, 0);
            if(gridpainter1 != null)
                gridpainter1.setBounds(sectionRects[n]);
        }

    }

    public void refreshLayout()
    {
        // All four panes are refreshed, then the view is invalidated and the bounds updated, so
        // the next paint uses the new layout.
        onChange();
        markChanged();
        for(int n = 0; n < 4; n++)
            panes[n].refreshLayout();

        invalidateView();
        updateBounds(bounds);
    }

    GridPainter getActivePane(int paneIndex)
    {
        if(isShowing())
        {
            // A pane is returned only when it is attached and no refresh is forced or pending from
            // an overlay. A showing view that is not ready schedules invalidateLater and gets
            // null.
            if(!pendingLayout && !needsRefresh())
                return acquirePane(paneIndex, 0);
            invalidateLater();
        }
        return null;
    }

    final void invalidateRegion(CellRange cellrange)
    {
        // Repaints a cell range with both row and column extents included.
        invalidateRect(cellrange.getFirstRow(), cellrange.getFirstCol(), cellrange.getLastRow(), cellrange.getLastCol(), true, true);
    }

    void invalidateRect(int row1, int col1, int row2, int col2, boolean includeRows, boolean includeCols)
    {
        for(int n = 0; n < 4; n++)
        {
            GridPainter gridpainter = getActivePane(n);
            // Only panes for which isChartSheet is true are repainted. The box grows by 5 on each
            // side, but left and top stay just past the header ends.
            if(gridpainter != null && gridpainter.isChartSheet() && gridpainter.getCellBox(row1, col1, row2, col2, tempBlock, includeRows, includeCols))
            {
                if((tempBlock.left -= 5) < gridpainter.colHeaderModel.headerEnd + 1)
                    tempBlock.left = gridpainter.colHeaderModel.headerEnd + 1;
                if((tempBlock.top -= 5) < gridpainter.rowHeaderModel.headerEnd + 1)
                    tempBlock.top = gridpainter.rowHeaderModel.headerEnd + 1;
                tempBlock.right += 5;
                tempBlock.bottom += 5;
                repaintBox(tempBlock);
            }
        }

    }

    void invalidateRow(int col1, int col2)
    {
        for(int n = 0; n < 4; n++)
        {
            GridPainter gridpainter = getActivePane(n);
            if(gridpainter != null && gridpainter.isChartSheet() && gridpainter.getCellBox(gridpainter.rowHeaderModel.first.value(), col1, gridpainter.rowHeaderModel.first.value(), col2, tempBlock, true, true))
            {
                // The vertical span is set from the row header's headerStart to headerEnd + 1, and
                // the box widens by 2 pixels on each side.
                tempBlock.top = gridpainter.rowHeaderModel.headerStart;
                tempBlock.bottom = gridpainter.rowHeaderModel.headerEnd + 1;
                tempBlock.left -= 2;
                tempBlock.right += 2;
                repaintBox(tempBlock);
            }
        }

    }

    void invalidateColumn(int row1, int row2)
    {
        for(int n = 0; n < 4; n++)
        {
            GridPainter gridpainter = getActivePane(n);
            if(gridpainter != null && gridpainter.isChartSheet() && gridpainter.getCellBox(row1, gridpainter.colHeaderModel.first.value(), row2, gridpainter.colHeaderModel.first.value(), tempBlock, true, true))
            {
                // The box grows by 2 pixels up and down, and its horizontal span is set from the
                // column header's headerStart to headerEnd + 1.
                tempBlock.top -= 2;
                tempBlock.bottom += 2;
                tempBlock.left = gridpainter.colHeaderModel.headerStart;
                tempBlock.right = gridpainter.colHeaderModel.headerEnd + 1;
                repaintBox(tempBlock);
            }
        }

    }

    void updateBorders(boolean locked)
    {
        if(isShowing())
        {
            for(int n = 0; n < 4; n++)
            {
                GridPainter gridpainter = getActivePane(n);
                if(gridpainter != null && gridpainter.isChartSheet())
                {
                    // The main region is drawn first; frozen rows, frozen columns and their shared
                    // corner each get an extra call when the header models report frozen counts.
                    gridpainter.drawBorders(this, locked, true, true);
                    if(gridpainter.rowHeaderModel.frozenCount != 0)
                        gridpainter.drawBorders(this, locked, false, true);
                    if(gridpainter.colHeaderModel.frozenCount != 0)
                        gridpainter.drawBorders(this, locked, true, false);
                    if(gridpainter.rowHeaderModel.frozenCount != 0 && gridpainter.colHeaderModel.frozenCount != 0)
                        gridpainter.drawBorders(this, locked, false, false);
                }
            }

        }
    }

    void replaceBook(Workbook workbook, boolean notify, WorksheetImpl sheet, boolean force)
    {
        Workbook oldBook = book;
        WorksheetImpl current = getSheet();
        // The book is compared by identity. A different book moves the listener and calls setBook
        // before the sheet check.
        boolean bookChanged = workbook != oldBook;
        if(bookChanged)
        {
            oldBook.removeListener(this);
            setBook(workbook);
        }
        // The panes are pointed at the new book, its cache table and the sheet only when the sheet
        // differs from the active one. A book change also drops the view info so that it is copied
        // again from the new book.
        if(sheet != current)
        {
            if(bookChanged)
            {
                workbook.addListener(this);
                book = workbook;
            }
            for(int n = 0; n < 4; n++)
            {
                panes[n].book = workbook;
                panes[n].renderSettings = workbook.getCacheTable();
                panes[n].sheet = sheet;
            }

            flagRefresh();
            if(bookChanged | force)
            {
                if(bookChanged)
                    viewInfo = null;
                refreshViews();
            }
        }
    }

    /**
     * Hook with an empty body, called by markDirtyRange and refreshLayout.
     */
    public void onChange()
    {
    }

    boolean needsRefresh()
    {
        // True when a refresh is forced or any pane has a grid overlay; getActivePane then defers
        // by returning null.
        return forceRefresh || panes[0].hasGridOverlay() || panes[1].hasGridOverlay() || panes[2].hasGridOverlay() || panes[3].hasGridOverlay();
    }

    boolean hasDirtyRowBorders()
    {
        return forceRefresh || panes[0].rowHeaderModel.isDirty() || panes[1].rowHeaderModel.isDirty() || panes[2].rowHeaderModel.isDirty() || panes[3].rowHeaderModel.isDirty();
    }

    boolean hasDirtyColumnBorders()
    {
        return forceRefresh || panes[0].colHeaderModel.isDirty() || panes[1].colHeaderModel.isDirty() || panes[2].colHeaderModel.isDirty() || panes[3].colHeaderModel.isDirty();
    }

    public int getSelectedPane()
    {
        return getLayout().getPaneIndex();
    }

    public int getTopRow()
    {
        // Both coordinates come from the selection anchor of the current layout.
        return getLayout().getSelection().getAnchor().getRow();
    }

    public int getLeftCol()
    {
        return getLayout().getSelection().getAnchor().getCol();
    }

    public Workbook getBook()
    {
        return book;
    }

    public DrawingContainer getDrawing()
    {
        // Any exception, including the absence of an active sheet, gives null.
        try
        {
            return getSheet().getDrawingMain();
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public SheetAreas addSheetEntry(String reference, FormulaOptions options)
        throws InvalidArgumentException
    {
        // The reference is resolved relative to the active sheet's number and the selection
        // anchor.
        return book.resolveTarget(reference, getSheet().getSheetNumber(), getTopRow(), getLeftCol(), options);
    }

    public final int computeSize(int row1, int col1, int row2, int col2, Box box)
    {
        return computeSizeInPane(getLayout().getPaneIndex(), row1, col1, row2, col2, box);
    }

    public int computeSizeInPane(int paneIndex, int row1, int col1, int row2, int col2, Box box)
    {
        // The pane is acquired with flags 123; an acquire failure is reported as InternalError,
        // and a successful one is released after computing.
        if(!acquire(paneIndex, null, 123))
            throw new InternalError();
        int size = panes[paneIndex].computeSize(row1, col1, row2, col2, box, true, true);
        release(paneIndex);
        return size;
    }

    public int computeSizeFromRect(double x1, double y1, double x2, double y2, Box box)
        throws InvalidArgumentException
    {
        // Uses the layout's current pane, and calls throwSXException((short)1) when that pane
        // cannot be acquired.
        int paneIndex = getLayout().getPaneIndex();
        if(!acquire(paneIndex, null, 123))
            throwSXException((short)1);
        ScaledRect rect = new ScaledRect();
        rect.set(x1, y1, x2, y2);
        int size = panes[paneIndex].computeRectSize(rect, box);
        release(paneIndex);
        return size;
    }

    public void paintRange(GraphicsContext context, int x, int y, int width, int height, int row, int col, int rows[], 
            int cols[], int rowStart, int rowEnd, int colStart, int colEnd, boolean printing, boolean gridlines, 
            boolean printMode, int zoom, boolean centerHorizontally, boolean centerVertically, boolean drawFrame)
        throws InvalidArgumentException
    {
        boolean wasPrinting = context.isPrinting();
        context.setPrinting(printing);
        // rows[0] and cols[0] are in-out values: requested counts on entry, where 0 means
        // open-ended, and visible counts on return.
        int rowCount = rows[0];
        int colCount = cols[0];
        // A private painter is used, separate from the four panes; it shares only pane 3's render
        // settings when those exist.
        GridPainter gridpainter = new GridPainter();
        gridpainter.attach(getSheet(), getViewInfo(), this, getHost(), printing, gridlines);
        if(panes[3].renderSettings != null)
            gridpainter.renderSettings = panes[3].renderSettings;
        gridpainter.printMode = printMode;
        gridpainter.zoom = zoom;
        gridpainter.resetState();
        gridpainter.setGraphics(context);
        Box viewBox = gridpainter.viewBox;
        gridpainter.colHeaderModel.extent = width;
        viewBox.right = width;
        Box viewBox1 = gridpainter.viewBox;
        gridpainter.rowHeaderModel.extent = height;
        viewBox1.bottom = height;
        gridpainter.rowHeaderModel.setRange(rowStart, rowEnd);
        gridpainter.colHeaderModel.setRange(colStart, colEnd);
        // A zero count extends the range to row 1073741823 or column 32767.
        CellRange cellrange = new CellRange(row, col, (row + rowCount) - 1, (col + colCount) - 1);
        if(rowCount == 0)
            cellrange.setLastRow(1073741823);
        if(colCount == 0)
            cellrange.setLastCol(32767);
        // lower the zoom until the requested cells fit, but not below 10
        while(true)
        {
            // Zoom drops by one and the painter lays out again until both spans fit or zoom
            // reaches 10.
            boolean fits = true;
            if(!prepareSpan(gridpainter.rowHeaderModel, row, rowCount))
                fits = false;
            if(!prepareSpan(gridpainter.colHeaderModel, col, colCount))
                fits = false;
            if(gridpainter.zoom <= 10 || fits)
                break;
            gridpainter.zoom--;
            gridpainter.relayout();
        }
        gridpainter.prepare(71);
        // Example: with the first row 5 and lastVisible 14, rows[0] becomes 10.
        rows[0] = (gridpainter.rowHeaderModel.lastVisible - gridpainter.rowHeaderModel.first.value()) + 1;
        cols[0] = (gridpainter.colHeaderModel.lastVisible - gridpainter.colHeaderModel.first.value()) + 1;
        Box frame = new Box(0, 0, gridpainter.colHeaderModel.totalSize + 1, gridpainter.rowHeaderModel.totalSize + 1);
        int left = x;
        int top = y;
        // Centering offsets by half of the spare space: a view width of 600 and a frame right edge
        // of 401 move left by 99.
        if(centerHorizontally)
            left += (gridpainter.viewBox.right - frame.right) / 2;
        if(centerVertically)
            top += (gridpainter.viewBox.bottom - frame.bottom) / 2;
        context.translate(left, top);
        gridpainter.paint(gridpainter.viewBox.left, gridpainter.viewBox.top, gridpainter.viewBox.width(), gridpainter.viewBox.height());
        paintPane(context, gridpainter, gridpainter.viewBox);
        if(drawFrame)
        {
            int lineWidth = gridpainter.lineWidth;
            int lineHeight = gridpainter.lineHeight;
            context.fillRect(frame.left - lineWidth / 2, frame.top - lineHeight / 2, (frame.right - frame.left) + lineWidth, lineHeight);
            context.fillRect(frame.left - lineWidth / 2, frame.bottom - lineHeight / 2, (frame.right - frame.left) + lineWidth, lineHeight);
            context.fillRect(frame.left - lineWidth / 2, frame.top - lineHeight / 2, lineWidth, (frame.bottom - frame.top) + lineHeight);
            context.fillRect(frame.right - lineWidth / 2, frame.top - lineHeight / 2, lineWidth, (frame.bottom - frame.top) + lineHeight);
        }
        gridpainter.detachGraphics();
        // The printing state found on entry is restored after the painter is detached.
        context.setPrinting(wasPrinting);
    }

    public boolean isPaneVisible(int pane)
    {
        // Example: pane 3 is always visible, pane 1 needs a column split, pane 2 a row split, and
        // pane 0 both, matching the rectangles from applyBorders.
        return ((pane & 1) != 0 || getLayout().hasRowSplit()) && ((pane & 2) != 0 || getLayout().hasColumnSplit());
    }

    @Override
    public RenderSettings getRenderSettings()
    {
        return book.getCacheTable();
    }

    public RenderInfo getRenderInfo(RenderInfo info, int rows[], int cols[], boolean printing, boolean gridlines, boolean headings)
    {
        // A null argument gets a new RenderInfo; otherwise the given one is initialised and
        // returned.
        if(info == null)
            info = new RenderInfo();
        info.init(rows, cols, printing, gridlines, headings, this);
        return info;
    }

    void flushCache()
    {
        // The existence check keeps the flush from creating a cache that does not exist yet.
        if(hasCache())
            getSheetCache().flush();
    }

    public int getMaxRow()
    {
        return getLayout().getZoom();
    }

    public boolean hasDrawing2()
    {
        // Requires an active sheet.
        return getSheet().hasDrawing();
    }

    @Override
    protected ViewSettings createSettings()
    {
        return new ViewSettings();
    }

    private transient Rect scratchRect;
    private transient Box tempBlock;
    transient Margins primaryMargins;
    transient Margins secondaryMargins;
    /**
     * Quadrant painters indexed 0 to 3, each reattached by acquirePane whenever pendingLayout is
     * set.
     */
    private GridPainter panes[] = {
        new GridPainter(0), new GridPainter(1), new GridPainter(2), new GridPainter(3)
    };
    /**
     * Non-null only between the outermost acquire and its release; the auto-fit methods use it to
     * decide whether they must acquire a pane themselves.
     */
    private GraphicsContext drawContext;
    /**
     * Whether drawContext was created by acquire and must be released by the final release.
     */
    private boolean ownsContext;
    /**
     * Set when the panes must be reattached before use; getColumnWidth and getRowHeight read from
     * the layout while it is set.
     */
    boolean pendingLayout;
    /**
     * Nesting depth of acquire calls; only the transitions between 0 and 1 install or remove
     * graphics.
     */
    private int lockDepth;
    /**
     * flags and changes collect every dirty and change value passed to markDirtyRange.
     */
    private int flags;
    private int changes;
    /**
     * Range accumulators widened by markDirtyRange: these three keep minimums, the next three keep
     * maximums.
     */
    private int rangeCol1;
    private int rangeRow1;
    private int rangeCol2;
    private int rangeRow2;
    private int rangeCol3;
    private int rangeRow3;
    private final SheetProxy proxy;
    /**
     * busy and suspended are re-entry guards for the refresh and selection steps of
     * markDirtyRange.
     */
    public boolean busy;
    public boolean suspended;
    transient boolean layoutInit;
    transient boolean viewChanged;
    transient boolean sheetChanged;
    /**
     * Set by markChanged and consumed by updateLayoutBorders; it stays set while headers remain
     * dirty.
     */
    transient boolean drawingChanged;
    /**
     * The book's modify count captured by the constructor.
     */
    transient long version;
    protected Workbook book;
    private Rect bounds;
    private Rect sectionRects[];
    private boolean flag;
    private SheetCache sheetCache;
    private PivotManager pivot;
    transient boolean stateFlag;
    /**
     * Linked view that receives copies of this view's layout or view info when they change.
     */
    public WorkbookSheet source;
    /**
     * Lazily created copy of the book's view state; null until getViewInfo first runs.
     */
    private Area viewInfo;
}
