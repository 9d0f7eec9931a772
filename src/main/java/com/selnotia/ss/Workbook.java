/*
 * Holds one spreadsheet book: its sheets, fonts, number formats, validations, cell styles and
 * defined names, together with loading, writing, sheet-structure edits, name definitions and
 * protection. Structure edits follow a fixed order. They flush the formula engine taken from the
 * session, change sheetList, refresh every Area in rangeList, tell the engine how sheet positions
 * moved, and end in finishUpdate, which renumbers the sheets and notifies listeners and the
 * session. Change reports pass from markDirty through applyChange to notifyChange, which reaches
 * the WorkbookSheet listeners and changeListeners only while modified is set. flushDirty clears
 * modified and suspends session events, and finishLoading sets it again and resumes them, so
 * clear, resetDefaults and initDefaults run between those two calls without telling anyone.
 * Reading checks the first six bytes: a known signature hands the stream to BookLoader, and
 * anything else is imported as delimited text into sheet 0.
 */
package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.Table;
import com.selnotia.chart.ChartData;
import com.selnotia.chart.ChartEntry;
import com.selnotia.crypto.Bytes;
import com.selnotia.crypto.Hashing;
import com.selnotia.crypto.IntBytes;
import com.selnotia.drawing.DrawingState;
import com.selnotia.enums.FileFormat;
import com.selnotia.font.Font2;
import com.selnotia.io.PrefixedStream;
import com.selnotia.io.RandomFile;
import com.selnotia.io.ReadableStream;
import com.selnotia.io.StreamInput;
import com.selnotia.io.StreamOutput;
import com.selnotia.io.TextReader;
import com.selnotia.io.WritableStream;
import com.selnotia.io.format.Signature;
import com.selnotia.ss.pivot.PivotManager;
import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharSetBase;
import com.selnotia.util.Const;
import com.selnotia.util.DateParser;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;
import com.selnotia.util.Notifier;
import com.selnotia.util.NumFormat;
import com.selnotia.util.PasswordEncoder;
import com.selnotia.util.Platform;
import com.selnotia.util.ReferenceResolver;
import com.selnotia.util.SheetRequest;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Also serves as its own Runnable, though run does nothing.
 */
public class Workbook extends com.selnotia.base.BookObject implements com.selnotia.spreadsheet.WorkbookApi, Runnable {

    /**
     * Handle through which the shape caches and views reach this book; each call is forwarded to
     * the enclosing Workbook, so one handle serves the whole book.
     */
    private class WorkbookHost extends com.selnotia.util.Handles.Handle
            implements com.selnotia.drawing.CacheOwner, com.selnotia.drawing.ViewOwner
    {
        /**
         * Lets the handle mechanism find the handle of any Workbook from the owner object by
         * reading that book's host field.
         */
        @Override
        protected Object fromOwner(Object owner)
        {
            return ((Workbook)owner).host;
        }

        public com.selnotia.util.Workbook getContext()
        {
            return Workbook.this.getContext();
        }

        public com.selnotia.graphics.RenderSettings getCacheTable()
        {
            return Workbook.this.getCacheTable();
        }

        /**
         * Disposing the handle disposes the whole enclosing book, not just the handle.
         */
        @Override
        public void dispose()
        {
            Workbook.this.dispose();
        }

        private WorkbookHost()
        {
            super();
        }
    }

    /**
     * The book's list of Area objects, with the selection in slot 0 from construction on. The
     * plain add is blocked, so every entry passes through addRange, which records the slot on the
     * area itself.
     */
    private class AreaList extends com.selnotia.util.ObjectArray
    {
        /**
         * Typed view of the backing array. setArray keeps it in step whenever the base class swaps
         * arrays, so getRange can read it without a cast.
         */
        private Area[] areas;

        void clearRanges()
        {
        }

        /**
         * Blocked so that no area can enter the list without addRange giving it its index.
         */
        @Override
        public int add(Object item)
        {
            throw new UnsupportedOperationException();
        }

        // reuses the first free slot, otherwise appends
        Area addRange(Area range)
        {
            clearRanges();
            // The scan runs from the last slot downward, so the highest empty slot is the one
            // refilled. For example, with slots [selection, null, A, null] a new area lands in
            // slot 3 and gets index 3.
            for(int i = size(); i-- > 0;)
            {
                if(getRange(i) == null)
                {
                    set(i, range);
                    range.setIndex(i);
                    return range;
                }
            }
            // No empty slot was found: super.add appends and returns the new position, which
            // becomes the area's index.
            range.setIndex(super.add(range));
            return range;
        }

        @Override
        protected void setArray(Object[] items)
        {
            super.setArray(items);
            areas = (Area[])items;
        }

        /**
         * An index at or beyond size gives null instead of throwing, which is why refreshAreas and
         * copyRangesFrom can meet null entries.
         */
        Area getRange(int i)
        {
            return i < size() ? areas[i] : null;
        }

        AreaList()
        {
            super(Area.class);
            // Relies on field order: selection is declared and built before rangeList, so it
            // already exists when this constructor resets it and puts it in slot 0.
            Workbook.this.selection.reset();
            addRange(Workbook.this.selection);
        }
    }

    /**
     * initDefaults gives number format k the code xfTypes[k]. The table has 27 entries, and any k
     * at or past 27 gets code 0.
     */
    static final short[] xfTypes = new short[]
            {0,1,257,513,769,1025,1281,1537,1793,2,
            258,514,770,5,261,7,6,262,3,259,515,771,4,260,516,772,1028,
    };

    /**
     * One entry for each of the five default fonts 0 to 4. In initDefaults bit 2 turns on bold and
     * bit 1 italic, so an entry of 3 gives a bold italic font.
     */
    static final byte[] fontStyles = {0,2,1,3,2};

    /**
     * Starts with room for two and doubles in addListener when full. Only the first listenerCount
     * entries are live.
     */
    WorkbookSheet[] listeners;
    private final Notifier.Listeners changeListeners = new Notifier.Listeners();
    int listenerCount;
    final Area selection = new Area(this);
    /**
     * Raised before use by nextViewId, so the first view id handed out is 1.
     */
    private int viewIdCount;
    public BookState calcEngine;
    /**
     * set while every formula of the book counts as changed: a new or loaded book, or one whose
     * calculation chain was joined with another; the next recalculation clears it
     */
    public boolean calcModified = true;
    /**
     * Set by setContext from the context and cleared when the context goes. The formula engine,
     * formula context and event sink are all reached through it.
     */
    public Session session;
    com.selnotia.util.Workbook context;
    /**
     * Made lazily under the lock of getLockingContext.
     */
    private com.selnotia.util.LockingContext lockingContext;
    /**
     * endUpdate restores suspended from savedSuspended, which beginUpdate copies from it, or
     * clears both.
     */
    public boolean suspended;
    boolean savedSuspended;
    public final boolean embedded;
    /**
     * Set by markLoading and cleared by finishLoading. While it is set, notifyUpdate sends no
     * event update and isCacheEnabled is false.
     */
    boolean loading;
    /**
     * Raised on every touch or markModified call, whether or not listeners are told.
     */
    int modifyCount;
    /**
     * Counts the listeners added. When decPending brings it to zero, onPendingCleared drops the
     * drawing caches.
     */
    short pendingCount;
    /**
     * Chosen by readWorkbook from a byte-order mark (FF FE gives 1200, FE FF gives 1201, the
     * UTF-16 code pages) and passed to TextReader. Without a mark the field keeps its earlier
     * value.
     */
    int codePage;

    /**
     * After a read it is the loader's result, or 15 or 3 after a text import. writeSheet also
     * stores the requested output format here.
     */
    public int loadResult;
    /** 1 once the book's tables were prepared for writing a package and after it was written */
    public int saveState;


    /**
     * Used by checkPassword, which accepts any password while this is 0. protectWithPassword does
     * not set it; that method keeps its key in passwordKey.
     */
    short passwordHash;
    String password;

    String description;
    short hashFlags;

    public boolean closed = false;
    /** the VBA project of the book holds no macros (the xls OBNOMACROS record) */
    public boolean noVbaProject;
    /** xls cells keep their text in LABEL records instead of the shared string table */
    public boolean useInlineStrings;
    /** The book's shared formulas, each distinct one kept once. */
    public final com.selnotia.util.IndexTable sharedRefs = new com.selnotia.util.IndexTable(SharedRef.class);

    /**
     * Source of nextId, starting at 0 and counting up with each call.
     */
    private int idCounter = 0;
    private final WorkbookHost host = new WorkbookHost();
    /**
     * Must follow selection in declaration order, because the AreaList constructor puts selection
     * into its first slot.
     */
    private final AreaList rangeList = new AreaList();
    private com.selnotia.graphics.RenderSettings cacheTable;
    /**
     * Shared font table. Slots 0 to 4 are the built-in fonts set up by initDefaults, and resetAll
     * never removes them.
     */
    public final com.selnotia.util.IndexedCollection fonts = new com.selnotia.util.IndexedCollection(Font2.class, 255);
    public final com.selnotia.util.IndexedCollection numberFormats = new com.selnotia.util.IndexedCollection(NumFormat.class,511);
    public final com.selnotia.util.IndexedCollection validations = new com.selnotia.util.IndexedCollection(CellValidation.class, 4094);

    public StyleTable cellStyles;
    public final DefinedNames definedNames = new DefinedNames(16383);

    private WorksheetImpl.CellTable sheetList = new WorksheetImpl.CellTable();

    private com.selnotia.io.DataSource fileSource = null;
    /**
     * Made on first getTokenCache. Making it also reports a book-wide change through markDirty.
     * hasTokenCache tells whether it exists without making it.
     */
    private final com.selnotia.util.LazyValue tokenCache = new com.selnotia.util.LazyValue()
    {
        @Override
        protected com.selnotia.util.CachedObject create() {
            com.selnotia.drawing.ShapeCache cache = new com.selnotia.drawing.ShapeCache(host);
            Workbook.this.markDirty(16384);
            return cache;
        }
    };
    /**
     * Made on first getChartCache and dropped by reset() and onPendingCleared. As with the token
     * cache, making it reports a change.
     */
    private final com.selnotia.util.LazyValue chartCache = new com.selnotia.util.LazyValue()
    {
        @Override
        protected com.selnotia.util.CachedObject create() {
            com.selnotia.drawing.ShapeCache cache = new com.selnotia.drawing.ShapeCache(host);
            Workbook.this.markDirty(16384);
            return cache;
        }
    };
    /**
     * Made on first getPivotCache. hasPivotCache, getTableCount and resetAll test for it first, so
     * they never make it as a side effect.
     */
    private final com.selnotia.util.LazyValue pivotCache = new com.selnotia.util.LazyValue()
    {
        @Override
        protected com.selnotia.util.CachedObject create() {
            PivotManager pivot = new PivotManager(Workbook.this);
            Workbook.this.markDirty(16384);
            return pivot;
        }
    };
    /**
     * Holds SheetCopier entries, filled slot by slot by ensureSheets and purged of unused ones in
     * resetAll.
     */
    final com.selnotia.util.IndexedCollection chartSheets;

    boolean protectEnabled;
    int protectionBits;
    /**
     * 16-bit key of the legacy password that protects the book, or 0 when there is none.
     * hasPassword and the checks in protectWithPassword test it.
     */
    public short passwordKey;
    /**
     * the theme part of the file read, as XML text; null for a new book
     */
    public String themeXml;
    /**
     * the slicer cache parts of the file read
     */
    public java.util.ArrayList<String> slicerCaches;
    /**
     * cells that hold only a format are left out when a binary workbook is read
     */
    public boolean skipBlankCells;



    String bookName;

    String codeName;

    com.selnotia.io.DataSource alternateFile;
    public double precision;

    /**
     * Together with dirtyRefresh, makes writeSheet request an event update before writing.
     * notifyUpdate(true) acts only while it is set.
     */
    boolean recalcOnLoad;
    public boolean saveLinkValues;

    boolean dirtyRefresh;
    public boolean calcOnSave;

    boolean modified;
    boolean iterative;

    /**
     * Cap used by iterative calculation. resetDefaults sets it to 100, and setMaxRows turns
     * negative values into 0.
     */
    public int maxRows;

    /**
     * -1 until getCharPixels measures the width of a '0' in the default font. The result is kept
     * from then on.
     */
    int charWidthCache = -1;

    private String displayName = null;

    /**
     * This field and salt, spinCount and hashValue are filled by protectWithPassword for the 2013
     * and 2016 file formats. A book read with only these values must be unlocked with a password
     * that hashes to hashValue.
     */
    public String hashAlgorithm;

    public byte[] salt;

    public int spinCount;

    public byte[] hashValue;

    public Theme.ColorScheme colorTheme;

    private String author;
    private String company;

    public Workbook()
    {
        this(null, false);
    }

    public Workbook(com.selnotia.util.Workbook context)
    {
        this(context, false);
    }

    /**
     * listeners and chartSheets are built before anything else. calcEngine is obtained through
     * getCalcChain, which reads session, so it has to come after attach(context).
     */
    Workbook(com.selnotia.util.Workbook context, boolean embedded)
    {
        listeners = new WorkbookSheet[2];
        chartSheets = new com.selnotia.util.IndexedCollection(WorksheetImpl.SheetCopier.class);
        Platform.init();
        this.embedded = embedded;
        bookName = "Workbook";
        cellStyles = new StyleTable(this);
        attach(context);
        calcEngine = getCalcChain().newBookState(this);
    }

    /**
     * A copy shares this book's context but is never embedded.
     */
    @Override
    protected Mutable newInstance(com.selnotia.ss.CopyContext context)
    {
        return new Workbook(this.context,false);
    }

    public void refresh()
    {
        // With false, notifyUpdate sends the update even when recalcOnLoad is off; loading and a
        // missing event sink still stop it.
        notifyUpdate(false);
    }

    /**
     * The text may carry a "Sheet!" prefix, resolved by indexOfName. A missing name raises error
     * 33. clearNameAt only empties the name, so its record stays in definedNames.
     */
    public void deleteName(String text)
            throws com.selnotia.util.InvalidArgumentException
    {
        int i = indexOfName(text);
        if(i == -1)
            throwSXException((short)33);
        clearNameAt(i);
    }

    /**
     * Removes i1 sheets starting at i. At least one sheet must remain, and a sheet outside the
     * removed range must have hidden state 0, otherwise error 55. For example, with three sheets
     * deleteSheets(1, 2) sets j=1 and k=2; 3-2=1 passes, and if sheet 0 is visible the removal
     * goes ahead.
     */
    public void deleteSheets(int i, int i1)
            throws com.selnotia.util.InvalidArgumentException
    {
        int j = i;
        int k = (i + i1) - 1;
        if(j >= 0 && k <= 32767 && i1 >= 1 && getSheetCount() - i1 >= 1)
        {
            boolean flag = false;
            // The first loop stops at the first visible sheet before the range. The second loop
            // runs only while none has been found, scanning the sheets after the range.
            for(int i2 = 0; i2 < i; i2++)
            {
                flag = sheetList.getSheet(i2).getHiddenState() == 0;
                if(flag)
                    break;
            }

            for(int l = i + i1; l < getSheetCount() && !flag; l++)
                flag = sheetList.getSheet(l).getHiddenState() == 0;

            if(!flag)
                throw new com.selnotia.util.InvalidArgumentException((short)55);
            // Pivot ranges on the doomed sheets are marked deleted and their drawings cleared
            // before the sheets leave sheetList, while they can still be reached by index.
            for(int j1 = j; j1 <= k; j1++)
            {
                WorksheetImpl worksheetimpl = sheetList.getSheet(j1);
                int i3 = worksheetimpl.getPivotRangeCount();
                while(--i3 >= 0)
                    worksheetimpl.getPivotRange(i3).markDeleted(true);
            }

            for(int k1 = j; k1 <= k; k1++)
                sheetList.getSheet(k1).clearDrawings();

            // Flushed before removal so that pending work is resolved against the old sheet
            // positions.
            com.selnotia.formula.FormulaEngine calcchain = getCalcChain();
            calcchain.flush();
            sheetList.removeRange(i, i1);
            super.shrink();
            // Walks the names from last to first, so removing one does not shift names still to be
            // visited.
            int l1 = getNameCount();
            do
            {
                if(--l1 < 0)
                    break;
                NameRecord namerecord = getNameAt(l1);
                WorksheetImpl worksheetimpl1 = namerecord.sheet;
                // The name belonged to a removed sheet. If a book-level name of the same text
                // exists, the sheet copy is removed and that name re-evaluated. Otherwise the name
                // is kept, emptied, and becomes book-level.
                if(worksheetimpl1 != null && indexOfSheet(worksheetimpl1) < 0)
                    if(findNameInSheet(namerecord.getName(), null) != null)
                    {
                        definedNames.removeRange(l1, 1);
                        getCalcChain().evaluateName(namerecord);
                    } else
                    {
                        namerecord.clearValue();
                        namerecord.sheet = null;
                    }
            } while(true);
            refreshAreas();
            // The negative count tells the engine that sheets j to k are gone and later sheets
            // move down by i1.
            calcchain.trimRange(this, j, k, -i1);
            finishUpdate(256);
            flushSession();
        } else
        {
            throwBadArgument();
        }
    }

    /**
     * Moves, rather than copies, the sheets selected in the area to position i, keeping their
     * order. An area from another book is refused.
     */
    public void insertSheetRange(int i, SheetSet ac)
            throws com.selnotia.util.InvalidArgumentException
    {
        Area range = Area.from(ac);
        if(range.getBook() != this)
            throwBadArgument();
        int j = range.getSelectedCount();
        if(j > 0)
        {
            WorksheetImpl aworksheetimpl[] = new WorksheetImpl[j];
            int k = 0;
            for(int l = 0; l < getSheetCount(); l++)
                if(range.contains(l))
                    aworksheetimpl[k++] = sheetList.getSheet(l);

            insertSheetsAt(i, aworksheetimpl);
        }
    }

    /**
     * Builds a map from each old sheet number to its new position and lets reorderSheets apply it.
     * Example: four sheets, moving sheets 1 and 2 to position 4. j becomes 2, ai[1]=2 and ai[2]=3
     * with the high bit set, sheet 0 maps to 0 and sheet 3 to 1, which gives the order 0, 3, 1, 2.
     */
    private void insertSheetsAt(int i, WorksheetImpl aworksheetimpl[])
            throws com.selnotia.util.InvalidArgumentException
    {
        if(i < 0 || i > 32767)
            throwBadArgument();
        int j = Math.min(i, getSheetCount());
        // j drops by one for each moved sheet that sits before the target, because taking it out
        // shifts the target left. This relies on the array being in ascending sheet order, and the
        // loop stops at the first sheet not before the target.
        for(int k = j, l = 0; l < aworksheetimpl.length && aworksheetimpl[l].getSheetNumber() < k; l++)
            j--;

        int ai[] = new int[getSheetCount()];
        for(int i1 = j, j1 = 0; j1 < aworksheetimpl.length; j1++)
        {
            // The high bit marks a moved sheet, so a moved sheet placed at position 0 is still
            // non-zero and is not taken for an unplaced one.
            ai[aworksheetimpl[j1].getSheetNumber()] = i1++ | 0x80000000;
        }

        for(int k1 = 0, l1 = 0; l1 < getSheetCount(); l1++)
        {
            WorksheetImpl worksheetimpl = sheetList.getSheet(l1);
            if(ai[worksheetimpl.getSheetNumber()] == 0)
            {
                // Skips over the block of positions reserved for the moved sheets.
                if(k1 == j)
                    k1 += aworksheetimpl.length;
                ai[worksheetimpl.getSheetNumber()] = k1++;
            }
        }

        reorderSheets(ai);
    }

    /**
     * Does nothing when every entry, high bit masked off, equals its index. Otherwise it runs the
     * whole structure update once and stops.
     */
    private void reorderSheets(int ai[])
    {
        for(int i = 0; i < ai.length; i++)
            if((ai[i] & 0x7fffffff) != i)
            {
                com.selnotia.formula.FormulaEngine calcchain = getCalcChain();
                calcchain.flush();
                sheetList.reindex(ai);
                super.shrink();
                refreshAreas();
                calcchain.remapRows(this, ai);
                finishUpdate(768);
                flushSession();
                break;
            }

    }

    /**
     * Must run on the thread that owns the context, otherwise ConcurrentModificationException is
     * thrown. flag starts the resetAll purge, and flag1 refreshes the views when an event sink
     * exists.
     */
    public void notifyChanges(boolean flag, boolean flag1)
    {
        if(!getContext().isOwnedByCurrentThread())
            throw new ConcurrentModificationException();
        if(flag)
            resetAll();
        if(flag1 && session.events != null)
            session.events.refreshViews();
    }

    public Area getSelection()
    {
        return selection;
    }

    /**
     * a new id for a view of this book, one past the last one given
     */
    public int nextViewId()
    {
        return ++viewIdCount;
    }

    /**
     * applies a book window read from a file once its sheets are loaded
     */
    public void applyBookWindow(Area area)
    {
        // refreshAreas follows so that every registered area checks itself against the window just
        // applied.
        area.applyWindow();
        refreshAreas();
    }

    /**
     * keeps the theme part of a read file, so that a writer can store it again
     */
    public void setThemeXml(String xml)
    {
        themeXml = xml;
    }

    /**
     * the custom workbook views of a read file as XML text, kept for a writer to store again
     */
    public String customWorkbookViewsXml;

    public void setCustomWorkbookViewsXml(String xml)
    {
        customWorkbookViewsXml = xml;
    }

    /**
     * Building the format is bracketed by beginOperation and endOperation.
     */
    public CellFormatImpl createRangeFormat(int i, int j, int k, int l, int i1, int j1)
            throws com.selnotia.util.InvalidArgumentException
    {
        beginOperation();
        CellFormatImpl format = new CellFormatImpl(this, i, j, k, l, i1, j1);
        endOperation();
        return format;
    }

    public String formatValue(String text, int i, int j)
            throws com.selnotia.util.InvalidArgumentException
    {
        // Looks the name up by its text, with an optional "Sheet!" prefix, and formats it for row
        // i and column j. A missing name raises error 6 through formatName.
        return formatName(text, i, j, getContext().getOptions(0x20000000));
    }

    private com.selnotia.drawing.DrawingGroup drawingGroup, sharedDrawingGroup;

    /** the drawing group of the sheets' drawings, made on first use */
    public final com.selnotia.drawing.DrawingGroup getDrawingGroup()
    {
        // Made on first use and kept from then on. hasDrawingGroup tells whether it exists without
        // making it.
        if(drawingGroup == null)
            drawingGroup = new com.selnotia.drawing.DrawingGroup();
        return drawingGroup;
    }

    public final boolean hasDrawingGroup()
    {
        return drawingGroup != null;
    }

    /** the drawing group of the sheets' header and footer pictures, made on first use */
    public final com.selnotia.drawing.DrawingGroup getSharedDrawingGroup()
    {
        if(sharedDrawingGroup == null)
            sharedDrawingGroup = new com.selnotia.drawing.DrawingGroup();
        return sharedDrawingGroup;
    }

    public final boolean hasSharedDrawingGroup()
    {
        return sharedDrawingGroup != null;
    }

    public final com.selnotia.drawing.ShapeCache getChartCache()
    {
        return (com.selnotia.drawing.ShapeCache)chartCache.get();
    }

    public final com.selnotia.drawing.ShapeCache getTokenCache()
    {
        return (com.selnotia.drawing.ShapeCache)tokenCache.get();
    }

    public final PivotManager getPivotCache()
    {
        return (PivotManager)pivotCache.get();
    }

    public int getMaxRows()
    {
        return maxRows;
    }

    public double getPrecision()
    {
        return precision;
    }

    public long getModifyCount()
    {
        return modifyCount;
    }

    /** the file the book was read from, or null */
    public File getSourceFile()
    {
        return fileSource != null ? fileSource.getFile() : null;
    }

    public String getName()
    {
        return bookName;
    }

    public String getCodeName()
    {
        return codeName;
    }

    public com.selnotia.io.DataSource resolveSourceFile(boolean flag)
    {
        // Only when no alternate file was set and the caller asks does it derive a sibling path
        // with ".xls" added, resolved against fileSource. Any exception, a null fileSource
        // included, gives null. Otherwise alternateFile is returned, which may be null.
        if(alternateFile == null && flag)
            try
            {
                com.selnotia.io.DataSource basesource = fileSource.baseOf(fileSource);
                com.selnotia.io.DataSource basesource1 = com.selnotia.io.DataSource.of(basesource.getPath() + ".xls");
                basesource1 = fileSource.resolve(basesource1);
                File file = basesource1.getFile();
                // When the derived file does not exist, the last eight characters are cut before
                // ".xls" is added again, and the result is used only if that file exists.
                if(file != null && file.getPath().endsWith(".xls") && !file.exists())
                {
                    String s = file.getPath();
                    s = s.substring(0, s.length() - 8) + ".xls";
                    file = new File(s);
                    if(file.exists())
                        basesource1 = com.selnotia.io.DataSource.of(file);
                }
                return basesource1;
            }
            catch(Exception _ex)
            {
                return null;
            }
        return alternateFile;
    }

    public com.selnotia.graphics.RenderSettings getCacheTable()
    {
        // Each listener in turn is asked for view settings, and the first non-null answer wins.
        // Without one a default RenderSettings is made. The table is reset once when made and is
        // then kept.
        if(cacheTable == null)
        {
            for(int i = 0; i != listenerCount; i++)
            {
                cacheTable = listeners[i].newViewInfo();
                if(cacheTable != null)
                    break;
            }

            if(cacheTable == null)
                cacheTable = new com.selnotia.graphics.RenderSettings();
            cacheTable.reset();
        }
        return cacheTable;
    }

    private SheetAreas resolve(ParsedReference ref)
            throws com.selnotia.util.InvalidArgumentException
    {
        SheetAreas linkresolution = new SheetAreas();
        // Error 7 is raised unless the reference resolves to a sheet of this very book.
        if(!ref.resolve(linkresolution) || linkresolution.sheet == null || linkresolution.sheet.getBook() != this)
            throwSXException((short)7);
        return linkresolution;
    }

    public SheetAreas resolveTarget(String text, int i, int j, int k, com.selnotia.util.FormulaOptions format)
            throws com.selnotia.util.InvalidArgumentException
    {
        // The text is parsed relative to sheet i at position j, k, and resolve then insists that
        // the target lies in this book.
        return resolve(session.getCalcChain().parseReference(text, sheetList.getSheet(i), j, k, false, format));
    }

    public Sheet getSheet(int i)
    {
        // Gives null past the last sheet, where getSheetAt would throw.
        return sheetList != null && i < sheetList.size() ? sheetList.getSheet(i) : null;
    }

    public WorksheetImpl getSheetAt(int i)
    {
        return sheetList.getSheet(i);
    }

    public int getSheetCount()
    {
        return sheetList != null ? sheetList.size() : 0;
    }

    public com.selnotia.io.DataSource getFileSource()
    {
        return fileSource;
    }

    public void setFileSource(com.selnotia.io.DataSource basesource)
    {
        fileSource = basesource;
    }

    public boolean hasChartCache()
    {
        return chartCache.isCreated();
    }

    public boolean hasTokenCache()
    {
        return tokenCache.isCreated();
    }

    public boolean hasPivotCache()
    {
        return pivotCache.isCreated();
    }

    public void reloadAll()
    {
        // reset(true) clears the book and rebuilds the full defaults with one sheet.
        reset(true);
    }

    public boolean isRecalcOnLoad()
    {
        return recalcOnLoad;
    }

    public boolean isCalcOnSave()
    {
        return calcOnSave;
    }

    public boolean isSaveLinkValues()
    {
        return saveLinkValues;
    }

    public int loadStream(InputStream inputstream)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        return loadStreamWithPassword(inputstream, null);
    }

    public int loadStreamWithPassword(InputStream inputstream, String s)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        com.selnotia.io.DataSource basesource = com.selnotia.io.DataSource.of(inputstream);
        // The InputStream is wrapped in a DataSource, and reading goes on from that source's own
        // stream.
        return loadStreamFrom(basesource.getInputStream(), basesource, s);
    }

    public int loadStreamFrom(InputStream inputstream, com.selnotia.io.DataSource basesource, String s)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        StreamInput streamreader = new StreamInput(inputstream);
        // readWorkbookSafe closes the stream itself when reading fails. On success it is closed
        // here, and any error while closing is ignored so the load result still comes back.
        int i = readWorkbookSafe(streamreader, basesource, s);
        try
        {
            streamreader.closeStream();
        }
        catch(Exception _ex) { }
        return i;
    }

    public int loadFile(String s)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        return loadFileWithPassword(s, (String)null);
    }

    public int loadFileWithPassword(String s, String s1)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        try
        {
            File file = new File(s);
            RandomFile randomfile = RandomFile.open(file, "r");
            // The source is recorded with the absolute path, so relative lookups in
            // resolveSourceFile start from the file's real folder.
            readWorkbookSafe(randomfile, com.selnotia.io.DataSource.of(new File(file.getAbsolutePath())), s1);
            randomfile.closeStream();
        }
        finally
        {
        }
        // Returns the field rather than readWorkbookSafe's value; both paths of readWorkbook set
        // loadResult before returning.
        return loadResult;
    }

    public void flushChanges()
            throws com.selnotia.util.InvalidArgumentException
    {
        // An interruption while the event sink flushes is swallowed, so the call returns normally.
        try
        {
            notifyChanged();
            if(session.events != null)
                session.events.flush(this, false, true);
        }
        catch(InterruptedException _ex) { }
    }

    public void setRecalcOnLoad(boolean flag)
    {
        // touch(true) reports the change before the field is set. notifyUpdate(true) then sends an
        // update only if recalcOnLoad is now true.
        touch(true);
        recalcOnLoad = flag;
        notifyUpdate(true);
    }

    public void writeCells(String text, String text1, Sheet sheet, int i, int j)
            throws com.selnotia.util.InvalidArgumentException
    {
        setCell(null, (WorksheetImpl)sheet, i, j, text, text1, getContext().getOptions(0x20000000));
    }

    public void setLocaleName(String text)
            throws com.selnotia.util.InvalidArgumentException
    {
        getContext().forName(text, this);
    }

    public void setCalcOnSave(boolean flag)
    {
        calcOnSave = flag;
        notifyChanged();
    }

    /** Circular references are calculated over maxRows passes, or until no value moves by precision. */
    public void setIterative(boolean flag)
    {
        iterative = flag;
        notifyChanged();
    }

    public void setMaxRows(int i)
    {
        // Values of 0 or below are stored as 0.
        maxRows = i <= 0 ? 0 : i;
        notifyChanged();
    }

    public void setPrecision(double d)
    {
        // Values of 0 or below are stored as 0.0.
        precision = d <= 0.0D ? 0.0D : d;
        notifyChanged();
    }

    /**
     * Drops sheets from the end or appends new ones. An equal count does nothing, and the rules of
     * deleteSheets apply, so 0 is refused because one sheet must remain.
     */
    public void setSheetCount(int i)
            throws com.selnotia.util.InvalidArgumentException
    {
        if(i < getSheetCount())
            deleteSheets(i, getSheetCount() - i);
        else
        if(i > getSheetCount())
            insertSheets(getSheetCount(), i - getSheetCount());
    }

    boolean isSameCodeName(String text)
    {
        return getContext().matchesNames(codeName, text);
    }

    public void setCodeName(String text)
    {
        // Sets bookName through setNameInternal and flushes the session's names; codeName is set
        // by setThisWorkbookName.
        setNameInternal(text, true);
    }

    public void setThisWorkbookName(String text)
            throws com.selnotia.util.InvalidArgumentException
    {
        checkCodeName(text, null);
        codeName = text;
    }

    /**
     * The first character must be a name-start character, and each later one a name character or
     * '_' (code 95). A duplicate of the book's own code name is refused only when a sheet is
     * given. Every other sheet that has a code name is checked with isAltNameTaken.
     */
    public void checkCodeName(String text, WorksheetImpl worksheetimpl)
            throws com.selnotia.util.InvalidArgumentException
    {
        if(text == null)
            throw new com.selnotia.util.InvalidArgumentException("InvalidCodeName");
        com.selnotia.util.ComplexParser complextext = getContext().newTextFrom(text);
        CharSetBase charsettable = complextext.charSet;
        if(!isValidStart(charsettable, complextext.firstCode()))
            throw new com.selnotia.util.InvalidArgumentException("InvalidCodeName");
        for(int i = 1; i < text.length(); i++)
            if(!isValidChar(charsettable, charsettable.toCode(text.charAt(i))))
                throw new com.selnotia.util.InvalidArgumentException("InvalidCodeName");

        if(worksheetimpl != null && isSameCodeName(text))
            throw new com.selnotia.util.InvalidArgumentException("DuplicateCodeName");
        for(int j = getSheetCount(); j-- > 0;)
        {
            WorksheetImpl worksheetimpl1 = getSheetAt(j);
            if(worksheetimpl1 != worksheetimpl && worksheetimpl1.getCodeName() != null && worksheetimpl1.isAltNameTaken(text))
                throw new com.selnotia.util.InvalidArgumentException("DuplicateCodeName");
        }

    }

    private static boolean isValidStart(CharSetBase charsettable, short word0)
    {
        return charsettable.isNameStart(word0);
    }

    private static boolean isValidChar(CharSetBase charsettable, short word0)
    {
        return charsettable.isNameChar(word0) || word0 == 95;
    }

    public void setAlternateFile(com.selnotia.io.DataSource basesource)
    {
        alternateFile = basesource;
    }

    public void setRange(Area range)
    {
        selection.set(range);
        touch(false);
    }

    /**
     * Any failure during the write becomes InvalidArgumentException 19 with the cause kept. The
     * stream is closed on both paths.
     */
    public boolean writeStream(Sheet sheet, OutputStream outputstream, int i, String s, short word0)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        StreamOutput streamwriter = new StreamOutput(outputstream);
        try
        {
            boolean flag = writeSheetSafe(sheet, streamwriter, i, s, word0);
            streamwriter.closeStream();
            return flag;
        }
        catch(Exception exception)
        {
            throw new com.selnotia.util.InvalidArgumentException((short)19, exception);
        }
        finally
        {
            streamwriter.closeStream();
        }
    }

    /**
     * Finds an unused name next to the file by adding ".$" and then one more '$' at a time. For
     * "a.xls" it tries "a.xls.$" up to "a.xls.$$$$$", and when all five exist it throws
     * IOException.
     */
    public static File uniqueTempFile(File file, com.selnotia.util.Workbook workbook)
            throws IOException
    {
        Object obj = null;
        File file1 = file.getAbsoluteFile().getParentFile();
        if(file1 == null)
            throw new IOException(Messages.format("UnableToOverwrite", file.toString()));
        String s = file.getName() + ".$";
        int i = 0;
        File file2;
        while((file2 = new File(file1, s)).exists())
            if(++i >= 5)
            {
                throw new IOException(Messages.format("UnableToOverwrite", file.toString()));
            } else
            {
                s = s + '$';
                continue;
            }
        return file2;
    }

    /**
     * An existing target is not written over directly. The data goes into a temporary sibling, the
     * original is deleted, and the temporary file is renamed to the target's name. A write failure
     * or a failed delete or rename ends in InvalidArgumentException 19.
     */
    public boolean writeFile(Sheet sheet, String s, int i, String s1, short word0)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        File file = new File(s);
        boolean flag = file.exists();
        if(flag && !file.canWrite())
            throw new IOException(Messages.format("UnableToOverwrite", file.toString()));
        File file1 = file;
        if(flag)
            file1 = uniqueTempFile(file, getContext());
        boolean flag1 = false;
        boolean flag2 = false;
        RandomFile randomfile = RandomFile.open(file1, "rw");
        try
        {
            flag2 = writeSheetSafe(sheet, randomfile, i, s1, word0);
            flag1 = true;
            randomfile.closeStream();
        }
        catch(Exception exception)
        {
            randomfile.closeStream();
            exception.printStackTrace();
        }
        if(!flag1)
        {
            // keep the existing file when writing failed
            file1.delete();
            throw new com.selnotia.util.InvalidArgumentException((short)19);
        }
        if(flag && !file.delete() || !file1.renameTo(file))
        {
            // The temporary file is removed only while both files exist, so a target that is
            // already gone keeps its data in the temporary file.
            if(file.exists() && file1.exists())
                try
                {
                    file1.delete();
                }
                catch(Throwable _ex) { }
            throw new com.selnotia.util.InvalidArgumentException((short)19);
        }
        return flag2;
    }

    public void reset(boolean flag)
    {
        // clear empties every table, and resetDefaults then adds the first sheet again. Only with
        // flag do initDefaults fill fonts, formats and styles and markAllDirty run, and listeners
        // are reset last either way.
        clear();
        resetDefaults();
        if(flag)
        {
            initDefaults();
            markAllDirty();
        }
        notifyListeners();
    }

    String formatName(String text, int i, int j, com.selnotia.util.FormulaOptions format)
            throws com.selnotia.util.InvalidArgumentException
    {
        // A missing name raises error 6.
        NameRecord namerecord = findNameByRef(text);
        if(namerecord == null)
            throwSXException((short)6);
        return namerecord.format(this, i, j, format);
    }

    public String getFormatted(WorksheetImpl worksheetimpl, com.selnotia.util.FormulaOptions format)
    {
        // Reads the built-in name numbered 6, scoped to the sheet or the book, formatted at row 0
        // and column 0. getFormattedWith gives "" when no such name exists.
        return getFormattedWith(worksheetimpl, (short)6, format);
    }

    public void setSheetLabel(WorksheetImpl worksheetimpl, String text, com.selnotia.util.FormulaOptions format)
            throws com.selnotia.util.InvalidArgumentException
    {
        // Defines that same built-in name on the sheet through setCell, with the text as its
        // formula.
        setCell(worksheetimpl, worksheetimpl, 0, 0, NameRecord.builtInName(6), text, format);
    }

    public String getUnformatted(WorksheetImpl worksheetimpl, com.selnotia.util.FormulaOptions format)
    {
        return getFormattedWith(worksheetimpl, (short)7, format);
    }

    public void setUnformattedLabel(WorksheetImpl worksheetimpl, String text, com.selnotia.util.FormulaOptions format)
            throws com.selnotia.util.InvalidArgumentException
    {
        setCell(worksheetimpl, worksheetimpl, 0, 0, NameRecord.builtInName(7), text, format);
    }

    private String getFormattedWith(WorksheetImpl worksheetimpl, short word0, com.selnotia.util.FormulaOptions format)
    {
        NameRecord namerecord = findName(NameRecord.builtInName(word0), worksheetimpl);
        return namerecord == null ? "" : namerecord.format(this, 0, 0, format);
    }

    public void setDefaultFont(String text, int i)
    {
        // Keeps the current name handling of writeNameValue and passes a size of 0.
        writeNameValue(text, i, 0);
    }

    /**
     * Rewrites font 0, the book's default font: its name, height code and size. Anchored shapes
     * are then refreshed and a change is reported.
     */
    public void writeNameValue(String text, int i, int j)
    {
        Font2 font = getFont(0);
        font.assignFontName(text);
        font.setHeightCode((short)i);
        font.setSize(j);
        updateDrawings();
        markDirty(144);
    }

    public com.selnotia.formula.FormulaEngine getCalcChain()
    {
        return session.getCalcChain();
    }

    /** The locale the book's formulas are read and written in. */
    public LocaleInfo getLocaleInfo()
    {
        return new LocaleInfo(getContext());
    }

    /** The items a new form control starts with: none, bound to the control when it joins a drawing. */
    public ControlItems getDefaultItems()
    {
        return new ControlItems(null);
    }

    int getCharWidth()
    {
        // 200 scaled by the platform's font scale and rounded half up, so a scale of 1.0 gives
        // 200. initDefaults uses it as the size of the default fonts.
        return (int)(200D * Platform.fontScale(getContext().getLicenseKey()) + 0.5D);
    }

    public final FormulaContext getFormulaContext()
    {
        return session.getFormulaContext();
    }

    public void run()
    {
    }

    /** The locking context the book's selections share, made on first use. */
    public synchronized com.selnotia.util.LockingContext getLockingContext()
    {
        if (lockingContext == null)
            lockingContext = new com.selnotia.util.LockingContext();
        return lockingContext;
    }

    @Override
    public void setContext(com.selnotia.util.Workbook context)
    {
        // The book unregisters from its old session only when the context really changes. The
        // session is then taken anew from the new context, and a null context leaves it null.
        if(context != this.context && session != null)
            session.unregister(this);
        session = null;
        this.context = context;
        super.setContext(context);
        if(context != null)
        {
            session = Session.forContext(context);
            session.register(this);
        }
    }

    void decPending()
    {
        // When the last pending listener goes, the drawing caches are dropped.
        if(--pendingCount == 0)
            onPendingCleared();
    }

    /**
     * the data of a chart is made anew: the shapes cached for drawing the book's charts are dropped
     */
    public void reset()
    {
        chartCache.clear();
    }

    /**
     * the last view has gone: the caches kept for drawing are dropped
     */
    void onPendingCleared()
    {
        chartCache.clear();
        tokenCache.clear();
        if(cacheTable != null)
            cacheTable.reset();
    }

    /**
     * the handle through which the shape caches reach this book
     */
    public com.selnotia.drawing.CacheOwner getCacheOwner()
    {
        return host;
    }

    public void resetDefaults()
    {
        // flushDirty runs first, so modified is false and the markAllDirty at the end reaches no
        // listener; only finishLoading makes later changes visible again.
        flushDirty();
        iterative = false;
        recalcOnLoad = true;
        dirtyRefresh = true;
        calcOnSave = false;
        maxRows = 100;
        precision = 0.001D;
        protectEnabled = false;
        protectionBits = 0x80000000;
        passwordKey = 0;

        codeName = "ThisWorkbook";
        alternateFile = null;

        if(cacheTable != null)
            cacheTable.reset();

        selection.reset();
        // After clear, sheetList is empty, so this makes sheet 0.
        addSheet();
        refreshAreas();
        markAllDirty();
    }

    void finishUpdate(int i)
    {
        // Stored sheet indexes are renumbered to match positions before anyone is told that the
        // structure changed.
        for(int j = 0; j < getSheetCount(); j++)
            sheetList.getSheet(j).sheetIndex = j;

        markDirtyRange(4, i);
        notifyBook();
        touch(false);
    }

    @Override
    public void clear()
    {
        // Turns change reports off first. markDirty(-1) at the end sets every bit, so
        // invalidateAll runs over the now empty sheet list, and no listener hears of it because
        // modified is false.
        flushDirty();
        cellStyles.clear();
        numberFormats.clear();
        validations.clear();
        chartSheets.clear();
        fonts.clear();
        definedNames.clear();
        if(cacheTable != null)
            cacheTable.clear();
        selection.clear();

        chartCache.clear();
        tokenCache.clear();
        pivotCache.clear();
        sheetList.clear();
        if (pathList != null){
            pathList.clear();
        }
        themeXml = null;
        slicerCaches = null;
        super.clear();

        markDirty(-1);
    }

    /**
     * Needs a context, since the number formats come from its style factory. Only empty or unnamed
     * entries are filled, so a book read from a file keeps what it has. The last call,
     * finishLoading, sets modified and resumes session events.
     */
    public void initDefaults()
    {
        com.selnotia.util.StyleTable settings = context.getStyleFactory();
        flushDirty();
        fonts.ensureSize(5);
        for(int i = 0; i < 5; i++)
        {
            Font2 font = getOrCreateFont(i);
            // Fonts are given defaults only when they have no name. Font 4 is always locked.
            if(font.getFontName() == null)
                font.setFont(getCharWidth(), "Arial", (fontStyles[i] & 2) != 0, (fontStyles[i] & 1) != 0);
            if(i == 4)
                font.locked = true;
        }

        int j = settings.formats.length;
        numberFormats.ensureSize(j);
        CharBuffer charbuffer = new CharBuffer();
        for(int k = 0; k < j; k++)
        {
            charbuffer.set(settings.formats[k]);
            NumFormat format = getFormatAt(k);
            short word0 = k < xfTypes.length ? xfTypes[k] : 0;
            boolean flag = settings.formatBuiltIn[k];
            NumFormat format1;
            // An existing format of kind 9 is updated in place with the code and built-in flag.
            // Any other case builds a new format for slot k.
            if(format != null && format.getKind() == 9)
            {
                format1 = format;
                format.code = word0;
                format1.builtIn = flag;
            } else
            {
                format1 = new NumFormat(word0, flag);
            }
            format1.localized = settings.formatLocalized[k];
            format1.parse(context, charbuffer, null, context.getFormatById(0x60000000));
            // The two differ only when a new format was built. If the slot already held a
            // different format, the new one takes slot k and the old one goes back in through
            // numberFormats.put.
            if(format != format1)
                if(format != null)
                {
                    if(!format.equals(format1))
                    {
                        numberFormats.set(k, format1);
                        numberFormats.put(format);
                    }
                } else
                {
                    numberFormats.set(k, format1);
                }
        }

        // Slot 0 always holds a validation, because getDefaultValidation and every default style
        // use it.
        if(getValidationCount() < 1)
        {
            validations.ensureSize(1);
            validations.set(0, new CellValidation());
        }

        // There are 21 built-in style slots, 0 to 20; resetAll keeps them and purges only styles
        // above them.
        cellStyles.ensureSize(21);
        for(int l = 0; l < 21; l++)
        {
            if(cellStyles.getStyle(l) != null)
                continue;
            CellFormat format2 = new CellFormat();
            format2.init(
                    getDefaultFont(),
                    getDefaultNumberFormat(),
                    getDefaultValidation(),
                    true, false, true, false, 4095,
                    null, (short)0, 0, false, (short)2, (short)0, false, (short)0,
                    l <= 15, l >= 16, true, true, true, true, 0, 0, 1, false);

            switch(l)
            {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                default:
                    break;

                // Style 0 sets no part of its own: number, font, alignment, border and fill are
                // all marked unused.
                case 0:
                    format2.numberUsed = false;
                    format2.fontUsed = false;
                    format2.alignUsed = false;
                    format2.borderUsed = false;
                    format2.fillUsed = false;
                    break;

                case 1:
                case 2:
                    format2.setFont(getFont(1));
                    break;

                case 3:
                case 4:
                    format2.setFont(getFont(2));
                    break;

                case 16:
                    format2.setNumberFormat(getFormatAt(43));
                    break;

                case 17:
                    format2.setNumberFormat(getFormatAt(41));
                    break;

                case 18:
                    format2.setNumberFormat(getFormatAt(44));
                    break;

                case 19:
                    format2.setNumberFormat(getFormatAt(42));
                    break;

                case 20:
                    format2.setNumberFormat(getFormatAt(9));
                    break;

                // Entry 15 is no style but a cell format whose parent is style 0, and it too sets
                // no part of its own.
                case 15:
                    format2.isStyle = false;
                    format2.parent = cellStyles.getStyle(0);
                    format2.numberUsed = false;
                    format2.fontUsed = false;
                    format2.alignUsed = false;
                    format2.borderUsed = false;
                    format2.fillUsed = false;
                    break;
            }
            cellStyles.setStyle(l, format2);
        }

        // Guarantees at least one sheet, which getSheetAt(0) and importCsv count on.
        if(getSheetCount() < 1)
            addSheet();
        for(int i1 = 0; i1 < getSheetCount(); i1++)
        {
            sheetList.getSheet(i1).rowInfos.invalidate();
            sheetList.getSheet(i1).colInfos.invalidate();
        }

        refreshAreas();
        finishLoading();
    }

    private void addSheet()
    {
        // The new sheet's number equals its position at the end of the list, and flushNames tells
        // the session that names may resolve differently.
        WorksheetImpl worksheetimpl = createSheet(getSheetCount());
        worksheetimpl.resetSheet();
        sheetList.add(worksheetimpl);
        flushNames();
    }

    public CellFormat findCellStyle(CellFormat format)
    {
        // Hands the format to cellStyles.put and returns the entry given back, which callers use
        // in place of the argument; findFont and findFormat do the same for their tables.
        return (CellFormat)cellStyles.put(format);
    }

    public Font2 findFont(Font2 font)
    {
        return (Font2)fonts.put(font);
    }

    /** The formatting of text runs that set none of their own: the book's default font. */
    public com.selnotia.text.RunProperties getDefaultRunProperties()
    {
        // Copies each attribute of font 0. The height is cast to short for the run size.
        Font2 font = getDefaultFont();
        com.selnotia.text.RunProperties properties = new com.selnotia.text.RunProperties(fonts);
        properties.setFontName(font.getFontName());
        properties.setSize((short)font.getHeight());
        properties.bold = font.isBold();
        properties.italic = font.isItalic();
        properties.underline = font.isUnderline();
        properties.strikeout = font.isStrikeout();
        properties.setCharset(font.charset);
        return properties;
    }

    /** Run properties whose font is the book's font equal to them, added to the font table when new. */
    public com.selnotia.text.RunProperties internRunProperties(com.selnotia.text.RunProperties properties)
    {
        // The interning is done on the properties themselves with a fresh Font2 of this context,
        // and the same object is returned.
        properties.intern(new Font2(getContext()));
        return properties;
    }

    /**
     * The book's font equal to a font read from a workbook file, added when the book has none.
     * format.FontFormat holds the same parts under other names: shadow is the underline, outline
     * the strikeout, underline the shadow, strikeout the outline, superscript and subscript are
     * swapped, and fontWeight is the character set.
     */
    /** Whether column widths are kept in whole characters rather than in 1/256 of a character. */
    boolean charWidthUnits;

    public boolean isCharWidthUnits() {
        return charWidthUnits;
    }

    /** Whether sizes are converted from the book's units when the book is written. */
    public boolean remapFormats;

    /** The units the book keeps column widths in: 1 for whole characters, 0 for 1/256 of one. */
    public int getFormatMode() {
        // Gives FormatMapper.CHARACTER_UNITS when charWidthUnits is set and 0 otherwise.
        return charWidthUnits ? FormatMapper.CHARACTER_UNITS : 0;
    }

    /**
     * The runs of a rich text with this book's fonts: each run font becomes the book's equal font,
     * and a run without a font takes <code>base</code>.
     */
    public com.selnotia.font.FontRuns toFontRuns(com.selnotia.format.RichText rich, Font2 base) {
        com.selnotia.font.FontRuns result = new com.selnotia.font.FontRuns();
        for (int i = 0; i < rich.getRunCount(); i++) {
            com.selnotia.format.FontFormat f = rich.getOwnRunFont(i);
            // Each run keeps its start. A run with its own font gets the book's registered equal
            // of that font, and a run without one gets base.
            result.add(rich.getRunStart(i), f != null ? registerFont(f) : base);
        }
        return result;
    }

    public Font2 registerFont(com.selnotia.format.FontFormat format)
    {
        Font2 font = new Font2(getContext());
        font.setFont(format.fontSize, format.fontName, format.bold, format.italic);
        font.underline = format.shadow;
        font.strikeout = format.outline;
        font.shadow = format.underline;
        font.outline = format.strikeout;
        font.superscript = format.subscript;
        font.subscript = format.superscript;
        font.charset = format.fontWeight;
        font.family = format.fontFamily;
        font.familyName = format.fontStyleName;
        com.selnotia.format.Color2 color = format.getFontColor();
        // Only the low byte of the colour index is kept, along with the RGB value.
        if(color != null)
            font.setColor(new com.selnotia.font.FontColor(color.getIndex() & 0xFF, color.getRgb()));
        // The result comes from findFont, so an equal font already in the table is returned in
        // place of the new one.
        return findFont(font);
    }

    public NumFormat findFormat(NumFormat format)
    {
        return (NumFormat)numberFormats.put(format);
    }

    public String formatCellRef(int i, int j, boolean flag, boolean flag1)
    {
        CharBuffer charbuffer = new CharBuffer(8);
        CellAddress.append(i, j, flag, flag1, charbuffer);
        return charbuffer.toString();
    }

    public void addListener(WorkbookSheet windowshared)
    {
        // A full array doubles, so registration stays cheap. Each listener added also counts as
        // pending.
        if(listenerCount == listeners.length)
        {
            WorkbookSheet afts[] = new WorkbookSheet[listeners.length * 2];
            System.arraycopy(listeners, 0, afts, 0, listenerCount);
            listeners = afts;
        }
        listeners[listenerCount++] = windowshared;
        incPending();
    }

    public void removeListener(WorkbookSheet windowshared)
    {
        int i = 0;
        // Compacts the array in place and removes every occurrence. For [a, b, a], removing a
        // leaves [b] with a count of 1, and decPending runs twice.
        for(int j = 0; j < listenerCount; j++)
            if(listeners[j] != windowshared)
                listeners[i++] = listeners[j];

        while(listenerCount > i) 
        {
            listenerCount--;
            decPending();
        }
    }

    public int getListenerCount()
    {
        return listenerCount;
    }

    public WorkbookSheet getListener(int i)
    {
        return listeners[i];
    }

    /** the listeners told of each change and reset of the book, as the painters of its sheets are */
    public Notifier.Listeners getListeners()
    {
        return changeListeners;
    }

    void notifyListeners()
    {
        // Every window listener is reset first; the RESET event then goes to changeListeners.
        for(int i = 0; i < listenerCount; i++)
            listeners[i].reset();
        changeListeners.fire(new Notifier.Event(this, Notifier.Event.RESET), null);

    }

    short evaluate(WorksheetImpl worksheetimpl, int i, int j, short word0, CharBuffer charbuffer, CharBuffer charbuffer1)
    {
        return 0;
    }

    public void notifyChange(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        // Stays silent while the book is not modified, that is, while it is loading or being
        // reset.
        if(!isModified())
            return;
        for(int i2 = 0; i2 < listenerCount; i2++)
            listeners[i2].markDirtyRange(i, j, k, l, i1, j1, k1, l1);
        changeListeners.fire(new Notifier.Event(this, Notifier.Event.CHANGED), null);

    }

    public void beginUpdate()
    {
        if(!isModified())
            return;
        // The current suspension is saved so that endUpdate(true) can restore it.
        savedSuspended = suspended;
        for(int i = 0; i < listenerCount; i++)
            listeners[i].unlockBorders();

    }

    public void endUpdate(boolean flag, boolean flag1)
    {
        if(!isModified())
            return;
        // flag keeps the saved suspension. Without it suspension ends and anchored drawings are
        // refreshed.
        if(flag)
        {
            suspended = savedSuspended;
        } else
        {
            suspended = savedSuspended = false;
            updateDrawings();
        }
        // Format sets are walked from last to first so that removals do not disturb indexes still
        // to come. Auto filters are refreshed after them.
        for(int j = getSheetCount(); j-- > 0;)
        {
            WorksheetImpl worksheetimpl = sheetList.getSheet(j);
            for(int k = worksheetimpl.getFormatSetCount(); k-- > 0;)
                worksheetimpl.removeFormatRanges(worksheetimpl.getFormatSet(k), flag1);

            if(worksheetimpl.hasAutoFilterModel())
                worksheetimpl.getAutoFilterModel().refresh();
        }

        for(int i = 0; i < listenerCount; i++)
            listeners[i].lockBorders(flag);

    }

    void invalidateAll()
    {
        for(int i = 0; i < getSheetCount(); i++)
            sheetList.getSheet(i).extendDirtyRange(0, 0x3fffffff);

    }

    /**
     * Bit 0x80 of i marks every sheet fully dirty, and bits 2 and 8 add 0x40 and 0x80 to j.
     * Example: updateRange passes 656, which is 0x290; it has bit 0x80, so invalidateAll runs, but
     * neither bit 2 nor bit 8, so j stays 63.
     */
    void applyChange(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        if((i & 0x80) != 0)
            invalidateAll();
        if((i & 2) != 0)
            j |= 0x40;
        if((i & 8) != 0)
            j |= 0x80;
        notifyChange(i, j, k, l, i1, j1, k1, l1);
    }

    public void markDirty(int i)
    {
        // Reports the widest range that any of these helpers passes, with 63 as the detail mask.
        applyChange(i, 63, 0, 0, 0, 0x7fff, 0x3fffffff, 0x7fff);
    }

    void markDirtyRange(int i, int j)
    {
        applyChange(i, j, 0, 0, 0, 0x7fff, 0x3fffffff, 0x7fff);
    }

    void markAllDirty()
    {
        // -1 sets every kind bit, so invalidateAll runs, and 255 is passed as the detail mask.
        markDirtyRange(-1, 255);
    }

    public void touch(boolean flag)
    {
        // modifyCount always rises. With flag set, markDirty(0) tells listeners of a change with
        // no kind bits.
        markModified(flag, 0);
    }

    public void markModified(boolean flag, int i)
    {
        modifyCount++;
        if(flag)
            markDirty(i);
    }

    public String getFileName()
    {
        // Returns only the part after the last path separator of bookName.
        com.selnotia.util.ComplexParser complextext = context.newTextFrom(bookName);
        trimPath(complextext);
        context.recycleText(complextext);
        return complextext.toString();
    }

    void setNameInternal(String text, boolean flag)
    {
        // Acts only when the name really changes, null included. When asked, the session's names
        // are flushed before the new name is stored.
        if(bookName == null != (text == null) || text != null && !text.equals(bookName))
        {
            if(flag)
                flushNames();
            bookName = text;
        }
    }

    static void trimPath(com.selnotia.util.ComplexParser complextext)
    {
        int i = complextext.end;
        // Moves start to just after the last character that isPathSeparator accepts. Without such
        // a character start stays where it was.
        while(i > complextext.start && !isPathSeparator(complextext.charAt(i - 1)))
            i--;
        complextext.start = i;
    }

    public static boolean isSamePath(com.selnotia.util.ComplexParser complextext, com.selnotia.util.ComplexParser complextext1, boolean flag)
    {
        boolean flag1 = false;
        // Either text being empty gives false. Both texts are trimmed to their file part. With
        // flag, when the second text had a path and the first one a path as well, their whole
        // texts are compared instead.
        if(complextext.end != 0 && complextext1.end != 0)
        {
            int i = complextext1.start;
            trimPath(complextext);
            trimPath(complextext1);
            if(flag && complextext1.start > i && complextext.start > 0)
            {
                complextext1.start = i;
                complextext.start = 0;
            }
            flag1 = complextext1.sameAs(complextext);
            // Only the second text gets its start back; the first is left trimmed.
            complextext1.start = i;
        }
        return flag1;
    }

    boolean isSubPath(com.selnotia.util.ComplexParser complextext, boolean flag)
    {
        boolean flag1 = false;
        // An empty bookName gives false. The caller's text gets its start back, and the book-name
        // text goes back to the context's pool.
        if(bookName.length() != 0)
        {
            int i = complextext.start;
            com.selnotia.util.ComplexParser complextext1 = context.newTextFrom(bookName);
            trimPath(complextext);
            trimPath(complextext1);
            if(flag && complextext.start > i && complextext1.start > 0)
            {
                complextext.start = i;
                complextext1.start = 0;
            }
            flag1 = complextext.sameAs(complextext1);
            context.recycleText(complextext1);
            complextext.start = i;
        }
        return flag1;
    }

    public int indexOfSheet(WorksheetImpl worksheetimpl)
    {
        // Compares by identity, so an equal but different sheet object is not found.
        return sheetList.indexOfIdentity(worksheetimpl);
    }

    public WorksheetImpl findSheetByName(String text)
    {
        for(int i = 0; i < getSheetCount(); i++)
        {
            WorksheetImpl worksheetimpl = sheetList.getSheet(i);
            // Matches by the sheet's name through isNameTaken; findSheetByCodeName uses
            // isAltNameTaken instead.
            if(worksheetimpl != null && worksheetimpl.isNameTaken(text))
                return worksheetimpl;
        }

        return null;
    }

    public WorksheetImpl findSheetByCodeName(String text)
    {
        for(int i = 0; i < getSheetCount(); i++)
        {
            WorksheetImpl worksheetimpl = sheetList.getSheet(i);
            if(worksheetimpl != null && worksheetimpl.isAltNameTaken(text))
                return worksheetimpl;
        }

        return null;
    }

    public void notifyUpdate(boolean flag)
    {
        // With flag set, the update goes out only when recalcOnLoad is on. Nothing is sent while
        // loading, and any failure of the event sink is swallowed.
        if(!flag || recalcOnLoad)
            if(session.events != null && !loading)
                try
                {
                    session.events.update(this, false, flag);
                }
                catch(Throwable _ex) { }
    }

    public NameRecord findName(String text, WorksheetImpl worksheetimpl)
    {
        // The book-level name is found first. A sheet-scoped name of the same text wins when it
        // has a value or when there is no book-level one.
        int i = indexOfNameIn(text, null);
        NameRecord namerecord = i >= 0 ? getNameAt(i) : null;
        if(worksheetimpl != null)
        {
            int j = indexOfNameIn(text, worksheetimpl);
            if(j >= 0)
            {
                NameRecord namerecord1 = getNameAt(j);
                if(namerecord == null || namerecord1.value != null)
                    namerecord = namerecord1;
            }
        }
        return namerecord;
    }

    public NameRecord findNameByRef(String text)
    {
        int i = indexOfName(text);
        return i == -1 ? null : getNameAt(i);
    }

    public int indexOfName(String text)
    {
        // For "Sheet1!Total" the prefix must name an existing sheet, and "Total" is then looked up
        // in that sheet's scope. If the prefix is no sheet, the whole text, '!' included, is
        // looked up at book level. A leading '!' is never split.
        int i = text.indexOf('!');
        WorksheetImpl worksheetimpl = null;
        if(i > 0 && (worksheetimpl = findSheetByName(text.substring(0, i))) != null)
            text = text.substring(i + 1);
        return indexOfNameIn(text, worksheetimpl);
    }

    public NameRecord findNameInRange(String text, WorksheetImpl worksheetimpl)
    {
        for(int i = 0; i < definedNames.size(); i++)
        {
            NameRecord namerecord = (NameRecord)definedNames.get(i);
            if(namerecord.matchesScope(text, worksheetimpl))
                return namerecord;
        }

        return null;
    }

    public NameRecord findNameInSheet(String text, WorksheetImpl worksheetimpl)
    {
        int i = indexOfNameIn(text, worksheetimpl);
        return i != -1 ? getNameAt(i) : null;
    }

    public int indexOfNameIn(String text, WorksheetImpl worksheetimpl)
    {
        for(int i = 0; i < definedNames.size(); i++)
        {
            NameRecord namerecord = (NameRecord)definedNames.get(i);
            // The first match in table order wins. Empty slots left by getOrCreateName are
            // skipped.
            if(namerecord != null && namerecord.matches(text, worksheetimpl))
                return i;
        }

        return -1;
    }

    void updateDrawings()
    {
        for(int i = getSheetCount(); i-- > 0;)
        {
            WorksheetImpl worksheetimpl = sheetList.getSheet(i);
            // Only sheets with a drawing are visited, and within them only AnchoredShape instances
            // are refreshed.
            if(worksheetimpl.hasDrawing())
            {
                com.selnotia.drawing.DrawingContainer drawable = worksheetimpl.getDrawingMain();
                for(int j = 0; j < drawable.getCount(); j++)
                    if(drawable.getShape(j) instanceof AnchoredShape) ((AnchoredShape)drawable.getShape(j)).refresh();

            }
        }

    }

    private void incPending()
    {
        pendingCount++;
    }

    public void notifyChanged()
    {
        // Embedded books never report to the session; notifyBook and flushNames have the same
        // guard.
        if(!embedded && session.events != null)
            session.events.bookChanged(this);
    }

    void notifyBook()
    {
        if(!embedded && session.events != null)
            session.events.structureChanged(this);
    }

    public void flushNames()
    {
        if(!embedded)
            session.namesChanged();
    }

    public int getNameCount()
    {
        return definedNames.size();
    }

    /** The id of the number format of <code>format</code> in the book's format table; -1 when it sets none. */
    public int getFormatIndex(CellFormat format)
    {
        // Gives -1 for a null format or one with no number format; otherwise the number format's
        // code.
        com.selnotia.util.NumFormat numformat = format != null ? format.getNumberFormat() : null;
        return numformat != null ? numformat.code : -1;
    }

    public SharedRef getSharedRef(int i)
    {
        return (SharedRef)sharedRefs.get(i);
    }

    public int getSharedRefCount()
    {
        return sharedRefs.size();
    }

    public NameRecord getNameAt(int i)
    {
        return (NameRecord)definedNames.get(i);
    }

    public NameRecord getOrCreateName(int i)
    {
        // Grows the table to i+1 when the slot is empty, so slots between the old end and i can
        // stay null.
        NameRecord namerecord = getNameAt(i);
        if(namerecord == null)
        {
            definedNames.ensureSize(i + 1);
            definedNames.set(i, namerecord = new NameRecord(this));
        }
        return namerecord;
    }

    public NumFormat setFormat(int i, int j, boolean flag)
    {
        NumFormat format = getFormatAt(i);
        // An empty slot gets a new format. A format of kind 9 takes the code and flag in place,
        // and any other existing format is returned untouched.
        if(format == null)
        {
            numberFormats.ensureSize(i + 1);
            numberFormats.set(i, format = new NumFormat(j, flag));
        } else
        if(format.getKind() == 9)
        {
            format.code = j;
            format.builtIn = flag;
        }
        return format;
    }

    public CellValidation getOrCreateValidation(int i)
    {
        CellValidation cbstyle = getValidationAt(i);
        if(cbstyle == null)
        {
            validations.ensureSize(i + 1);
            validations.set(i, cbstyle = new CellValidation());
        }
        return cbstyle;
    }

    public void ensureSheets(int i)
    {
        // Fills only the slots from the old size up to i with new sheets. A smaller i adds
        // nothing.
        int j = chartSheets.size();
        for(chartSheets.ensureSize(i); j < i; j++)
            chartSheets.set(j, WorksheetImpl.createSheet(this));

    }

    public WorksheetImpl.SheetCopier getChartSheetAt(int i)
    {
        return (WorksheetImpl.SheetCopier)chartSheets.get(i);
    }

    public Font2 getOrCreateFont(int i)
    {
        Font2 font = getFont(i);
        if(font == null)
        {
            fonts.ensureSize(i + 1);
            fonts.set(i, font = new Font2(getContext()));
        }
        return font;
    }

    public int getFontCount()
    {
        return fonts.size();
    }

    public com.selnotia.util.IndexedCollection getFontTable()
    {
        return fonts;
    }

    public Font2 getFont(int i)
    {
        return (Font2)fonts.get(i);
    }

    public int getFormatCount()
    {
        return numberFormats.size();
    }

    public int getValidationCount()
    {
        return validations.size();
    }

    public NumFormat getFormatAt(int i)
    {
        return (NumFormat)numberFormats.get(i);
    }

    public int indexOfFormat(NumFormat format)
    {
        return numberFormats.indexOf(format);
    }

    public CellValidation getValidationAt(int i)
    {
        return (CellValidation)validations.get(i);
    }

    public int getCellStyleCount()
    {
        return cellStyles.size();
    }

    public final CellFormat getStyleAt(int i)
    {
        return cellStyles.getStyle(i);
    }

    public final CellFormat getStyleByIndex(int i)
    {
        return cellStyles.findStyle(i);
    }

    void markLoading()
    {
        loading = true;
    }

    /** whether the book is set up: it has its sheets and is not being loaded */
    public boolean isInitialized()
    {
        // A book counts as set up only after finishLoading and once it has at least one sheet.
        return !loading && getSheetCount() > 0;
    }

    /** sets a new book up with its defaults and first sheet; it counts as loading until finishInitialize */
    public void initialize()
    {
        // loading stays set from here until finishInitialize, so the setup in reset(true) sends no
        // event updates.
        markLoading();
        reset(true);
    }

    public void finishInitialize()
    {
        finishLoading();
    }

    public void finishLoading()
    {
        loading = false;
        modified = true;
        if(session.events != null)
            try
            {
                session.events.resume(false);
            }
            catch(InterruptedException _ex) { }
    }

    void flushDirty()
    {
        // Events are suspended only when the book was modified, so each suspend is matched by the
        // resume in finishLoading.
        if(modified && session.events != null)
            session.events.suspend();
        modified = false;
    }

    public boolean isModified()
    {
        return modified;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    protected WorksheetImpl createSheet(int i)
    {
        return new WorksheetImpl(this, i, embedded);
    }

    static int runLoader(BookLoader abstractbookloader)
            throws Exception
    {
        try
        {
            // The loader's result is stored on the loader's book, and all of that book is marked
            // dirty.
            int i = abstractbookloader.load();
            com.selnotia.ss.Workbook workbook = abstractbookloader.book;
            workbook.loadResult = i;
            workbook.markAllDirty();
            return ((com.selnotia.ss.Workbook) (workbook)).loadResult;
        }
        finally
        {
        }
    }

    int readWorkbook(ReadableStream readablestream, com.selnotia.io.DataSource basesource, String s)
            throws Exception
    {
        fileSource = basesource;
        boolean flag = false;
        byte abyte0[] = new byte[256];
        int i = 0;
        boolean flag1 = false;
        // Up to six bytes are read to decide the format. The same buffer later decides text
        // encoding and is replayed when the stream cannot seek.
        int j = readablestream.read(abyte0, 0, 6);
        if(j == 6)
        {
            BookLoader abstractbookloader = null;
            if(Signature.matches(abyte0, 6))
            {
                // A stream that cannot seek is wrapped so that the six bytes already read are
                // delivered again. flag records that the wrapper is owned here and must be closed.
                if(!readablestream.isSeekable())
                {
                    PrefixedStream streamwrapper = new PrefixedStream(abyte0, j, readablestream);
                    if(flag)
                        readablestream.closeStream();
                    readablestream = streamwrapper;
                    flag = true;
                }
                readablestream.seek(0L);
                abstractbookloader = new BookLoader(this, readablestream, s);
            }
            if(abstractbookloader != null)
            {
                runLoader(abstractbookloader);
                abstractbookloader.close();
                if(flag)
                    readablestream.closeStream();
                com.selnotia.ss.Workbook workbook = this;
                return workbook.loadResult;
            }
        }
        boolean flag2 = true;
        // No known signature, so the input is taken as text. A byte-order mark picks the UTF-16
        // code page, and flag2 records that a mark was found.
        if(abyte0[0] == -1 && abyte0[1] == -2)
            codePage = 1200;
        else
        if(abyte0[0] == -2 && abyte0[1] == -1)
        {
            codePage = 1201;
        } else
        {
            flag2 = false;
            // Without a mark, any of the bytes read that is below a space and is not tab, line
            // feed or carriage return marks binary input, which raises error 12. A stream shorter
            // than six bytes checks only the bytes it gave.
            for(int k = 0; k < j; k++)
            {
                char c = (char)(abyte0[k] & 0xff);
                if(c < ' ')
                    switch(c)
                    {
                        case 10:
                        case 13:
                        case 9:
                            break;

                        default:
                            i = 1;
                            break;
                    }
            }

        }
        if(i != 0)
            throwSXException((short)12);
        // The text reader must start at byte 0, so the stream is rewound or wrapped to replay the
        // bytes already read. A stream that gave nothing at all is used as it is.
        if(readablestream.isSeekable())
            readablestream.seek(0L);
        else
        if(j >= 0)
        {
            PrefixedStream streamwrapper1 = new PrefixedStream(abyte0, j, readablestream);
            if(flag)
                readablestream.closeStream();
            readablestream = streamwrapper1;
            flag = true;
        }
        TextReader readerbase = new TextReader();
        try
        {
            // The book is rebuilt with defaults before the import, so the text replaces the whole
            // current content.
            reset(true);
            readerbase.open(readablestream, (short)codePage);
            sheetList.getSheet(0).importCsv(new CellRange(0, 0), readerbase, false, true);
        }
        finally
        {
            readerbase.close();
        }
        // 15 after a byte-order mark and 3 otherwise. These are the same ids writeSheet uses for
        // UTF-16 and plain text output.
        loadResult = flag2 ? 15 : 3;
        if(flag)
            readablestream.closeStream();
        return loadResult;
    }

    /**
     * checked exceptions other than IOException and InvalidArgumentException are wrapped in IOException with
     * the cause kept; the stream is closed here only on failure, the caller closes it on success
     */
    public int readWorkbookSafe(ReadableStream readablestream, com.selnotia.io.DataSource basesource, String s)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        boolean flag = true;
        try
        {
            int i = readWorkbook(readablestream, basesource, s);
            return i;
        }
        catch(IOException ioexception)
        {
            flag = false;
            throw ioexception;
        }
        catch(com.selnotia.util.InvalidArgumentException sxexception)
        {
            flag = false;
            throw sxexception;
        }
        catch(Error error)
        {
            flag = false;
            throw error;
        }
        catch(RuntimeException runtimeexception)
        {
            flag = false;
            throw runtimeexception;
        }
        catch(Exception exception)
        {
            IOException ioexception1 = new IOException(exception.getMessage());
            ioexception1.initCause(exception);
            flag = false;
            throw ioexception1;
        }
        finally
        {
            // Only a failed read closes the stream here, whatever was thrown.
            if(!flag && readablestream != null)
                readablestream.closeStream();
        }
    }

    public boolean writeSheet(Sheet sheet, WritableStream writablestream, int i, String s, short word0)
            throws Exception
    {
        loadResult = (short)i;
        WorksheetImpl worksheetimpl = (WorksheetImpl)sheet;
        boolean flag = false;
        if(isRecalcOnLoad() || dirtyRefresh)
            notifyUpdate(false);
        // Format 11 writes only the copied VBA project and returns its result; no sheet text is
        // written.
        if(i == 11)
        {
            com.selnotia.spreadsheet.VbaCopier abstractbookwriter = new com.selnotia.spreadsheet.VbaCopier(this, writablestream, s, word0);
            boolean flag1 = abstractbookwriter.copyVbaProject();
            abstractbookwriter.close();
            return flag1;
        }
        // 3 or 6 write the sheet as text with code page 0, and 15 or 16 with 1200. The second id
        // of each pair passes true to exportText. Any other id writes nothing, finishes the stream
        // and returns false.
        if(i == 3 || i == 6)
            worksheetimpl.exportText(0, 0, 0x3fffffff, 32767, i == 6, writablestream, null, (short)0);
        else
        if(i == 15 || i == 16)
            worksheetimpl.exportText(0, 0, 0x3fffffff, 32767, i == 16, writablestream, null, (short)1200);
        writablestream.finish();
        return flag;
    }

    public boolean writeSheetSafe(Sheet sheet, WritableStream writablestream, int i, String s, short word0)
            throws IOException, com.selnotia.util.InvalidArgumentException
    {
        boolean flag;
        try
        {
            // Same wrapping as readWorkbookSafe: checked exceptions other than the two declared
            // ones become IOException with the cause kept, and the stream is not closed here.
            flag = writeSheet(sheet, writablestream, i, s, word0);
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(com.selnotia.util.InvalidArgumentException sxexception)
        {
            throw sxexception;
        }
        catch(Error error)
        {
            throw error;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(Exception exception)
        {
            IOException ioexception1 = new IOException(exception.getMessage());
            ioexception1.initCause(exception);
            throw ioexception1;
        }
        return flag;
    }

    public void setCell(WorksheetImpl cursor, WorksheetImpl worksheetimpl, int i, int j, String text, String text1, com.selnotia.util.FormulaOptions format)
            throws com.selnotia.util.InvalidArgumentException
    {
        // Defines or updates the name text with the formula text1, scoped to cursor, keeping any
        // function flags the name has.
        setCellEx(cursor, worksheetimpl, i, j, text, text1, format, false);
    }

    public void setCellObject(WorksheetImpl cursor, CellValue alloperand, String text, boolean flag, boolean flag1)
            throws com.selnotia.util.InvalidArgumentException
    {
        // The hidden flag becomes bit 0x400 of the flags passed to storeCell.
        storeCell(cursor, alloperand, text, flag1 ? 1024 : 0, flag);
    }

    public void setCellEx(WorksheetImpl cursor, WorksheetImpl worksheetimpl, int i, int j, String text, String text1, com.selnotia.util.FormulaOptions format, boolean flag)
            throws com.selnotia.util.InvalidArgumentException
    {
        boolean flag1 = false;
        boolean flag2 = false;
        short word0 = 0;
        NameRecord namerecord = findNameInSheet(text, cursor);
        if(namerecord != null)
        {
            // If the name already exists as a function, its function, command and category marks
            // carry over. For example, a function of category 3 that is not a command gives 512 |
            // 3 = 515.
            flag1 = namerecord.isFunction();
            if(flag1)
            {
                flag2 = namerecord.isCommand();
                word0 = namerecord.getCategory();
            }
        }
        short word1 = (short)((flag2 ? 256 : 0) | (flag1 ? 512 : 0));
        word0 &= 15;
        word1 |= word0;
        setCellFlags(cursor, worksheetimpl, i, j, text, text1, format, word1, flag);
    }

    public void setCellFlags(WorksheetImpl sheetref, WorksheetImpl worksheetimpl, int i, int j, String text, String text1, com.selnotia.util.FormulaOptions format, short word0, boolean flag)
            throws com.selnotia.util.InvalidArgumentException
    {
        // The low four bits are the category. They decide how a function name's value text is
        // checked before it is parsed as a formula.
        short word1 = (short)(word0 & 0xf);
        // Only function names get their value normalised. A function name with null text loses its
        // value, and other names have text1 parsed as it stands.
        if((word0 & 0x200) != 0)
            if(text1 != null)
            {
                com.selnotia.util.ComplexParser complextext = null;
                // Categories 3 and 5 need a complete number, without surrounding quotes, which is
                // rewritten in the context's number style. Anything else raises error 73.
                if(word1 == 3 || word1 == 5)
                {
                    String s = text1.trim();
                    if(s.startsWith("\"") && s.endsWith("\""))
                        s = s.substring(1, s.length() - 1);
                    complextext = context.newTextFrom(s);
                    if(!complextext.parseNumber(format.style) || !complextext.isComplete())
                        throwSXException((short)73);
                    CharBuffer charbuffer = new CharBuffer();
                    context.formatValue(complextext.number, charbuffer, format.style);
                    text1 = charbuffer.toString();
                }
                // Category 2 needs a complete integer and is rewritten in canonical decimal, so
                // "\"007\"" becomes "7".
                if(word1 == 2)
                {
                    String s1 = text1.trim();
                    if(s1.startsWith("\"") && s1.endsWith("\""))
                        s1 = s1.substring(1, s1.length() - 1);
                    complextext = context.newTextFrom(s1);
                    if(!complextext.parseInteger() || !complextext.isComplete())
                        throwSXException((short)73);
                    text1 = Integer.toString(complextext.intValue);
                }
                // Category 4 accepts a date the DateParser reads. Failing that, it accepts a
                // number that is a valid date value, and either is stored as its formatted number.
                // Anything else raises error 73.
                if(word1 == 4)
                {
                    String s2 = text1.trim();
                    if(s2.startsWith("\"") && s2.endsWith("\""))
                        s2 = s2.substring(1, s2.length() - 1);
                    complextext = context.newTextFrom(s2);
                    DateParser dateparser = new DateParser();
                    CharBuffer charbuffer1 = new CharBuffer();
                    if(!dateparser.parse(context, complextext, null, context.getStyleFactory()))
                    {
                        com.selnotia.util.ComplexParser complextext1 = context.newTextFrom(text1);
                        if(!complextext1.parseNumber(format.style) || !complextext1.isComplete() || !DateParser.isValidDate(complextext1.number))
                            throwSXException((short)73);
                        context.formatValue(complextext1.number, charbuffer1, format.style);
                        context.recycleText(complextext1);
                        complextext1 = null;
                    } else
                    {
                        if(!dateparser.isValid())
                            throwSXException((short)73);
                        context.formatValue(dateparser.value, charbuffer1, format.style);
                    }
                    text1 = charbuffer1.toString();
                }
                // Category 1 keeps text quoted, adding quotes when either end lacks one.
                if(word1 == 1)
                {
                    if(!text1.startsWith("\"") || !text1.endsWith("\""))
                        text1 = "\"" + text1 + "\"";
                } else
                if(word1 == 7)
                {
                    String s3 = text1.trim();
                    if(s3.startsWith("\"") && s3.endsWith("\""))
                        s3 = s3.substring(1, s3.length() - 1);
                    // Category 7 maps "0" or "false", in any case and with quotes removed, to "0",
                    // and everything else to "1".
                    text1 = !s3.equalsIgnoreCase("0") && !s3.equalsIgnoreCase("false") ? "1" : "0";
                } else
                if(word1 < 2 || word1 > 5)
                {
                    // Only categories 1 to 5 and 7 are accepted for a function with a value; the
                    // others raise error 72.
                    throwSXException((short)72);
                }
                if(complextext != null)
                    context.recycleText(complextext);
                complextext = null;
            } else
            {
                text1 = null;
            }
        CellValue alloperand = null;
        if(text1 != null)
            alloperand = session.getCalcChain().parseFormula(text1, this, worksheetimpl, i, j, 0x109000, null, format);
        storeCell(sheetref, alloperand, text, word0, flag);
    }

    private void storeCell(WorksheetImpl sheet, CellValue alloperand, String text, int i, boolean flag)
            throws com.selnotia.util.InvalidArgumentException
    {
        if(sheet == null)
        {
            // Without a scope sheet, a "Sheet!" prefix naming an existing sheet moves the name
            // into that sheet's scope.
            com.selnotia.util.ComplexParser complextext = context.takeSpareText();
            complextext.setText(text);
            int j = complextext.indexOfChar((short)33);
            context.recycleText(complextext);
            if(j > 0 && (sheet = findSheetByName(text.substring(0, j))) != null)
                text = text.substring(j + 1);
        }
        NameRecord namerecord = findNameInSheet(text, sheet);
        boolean flag1 = false;
        CellValue alloperand1 = null;
        // A new name is created, scoped and added to the table. An existing one keeps its previous
        // value in alloperand1, for comparison at the end.
        if(namerecord == null)
        {
            namerecord = new NameRecord(this);
            namerecord.setName(text, true);
            namerecord.sheet = sheet;
            definedNames.put(namerecord);
            flag1 = true;
        } else
        {
            alloperand1 = namerecord.value;
        }
        if(alloperand == null)
            namerecord.value = null;
        else
            namerecord.setValue(alloperand);
        if(sheet != null)
        {
            // When a sheet-scoped name first gets a value, a book-level name of the same text is
            // re-evaluated, because it is now shadowed in that sheet.
            int k = indexOfNameIn(namerecord.getName(), null);
            if(k >= 0 && alloperand1 == null)
                getCalcChain().evaluateName(getNameAt(k));
        }
        // The flags are taken from the mask: 0x200 function, 0x100 command, the low four bits the
        // category, 0x1000 complex, 0x400 hidden.
        namerecord.function = (i & 0x200) != 0;
        namerecord.command = (i & 0x100) != 0;
        namerecord.category = (short)(i & 0xf);
        namerecord.complex = (i & 0x1000) != 0;
        namerecord.hidden = (i & 0x400) != 0;
        if(0 != 0)
            deleteName(text);
        flushNames();
        notifyBook();
        // The session is flushed only when an existing value was replaced by a different object.
        if(alloperand1 != null && alloperand1 != namerecord.value)
            flushSession();
        touch(true);
    }

    /**
     * a view of this book starts being copied in copy generation gen: pending work is flushed
     * once per generation, so every copy made in it sees the same state
     */
    public void beginCopy(int gen)
    {
        if(copyGeneration != gen)
        {
            copyGeneration = gen;
            flushSession();
        }
    }

    /**
     * views keep drawing caches of this book only while it is open and not being loaded
     */
    public boolean isCacheEnabled()
    {
        return !closed && !loading;
    }

    private int copyGeneration = -1;

    void flushSession()
    {
        session.flush();
    }

    void refreshAllLayouts()
    {
        for(int i = 0; i < getSheetCount(); i++)
        {
            WorksheetImpl worksheetimpl = sheetList.getSheet(i);
            worksheetimpl.rowInfos.invalidate();
            worksheetimpl.colInfos.invalidate();
        }

        shrink();
        notifyChanges(true, true);
    }

    public void refreshCellStyles()
    {
        for(int i = getCellStyleCount(); i-- > 0;)
            getStyleAt(i).refresh();

    }

    void resetCellStyles()
    {
        for(int i = getCellStyleCount(); i-- > 0;)
            getStyleAt(i).reset();

    }

    public void markUsage(boolean flag, boolean flag1, WorksheetImpl worksheetimpl, boolean flag2, boolean flag3, boolean flag4, short word0)
            throws InterruptedException
    {
        int count = 0;
        // With flag2 every chart sheet and sheet recomputes its layout; otherwise only the given
        // sheet does. With flag set as well, a name with no value that is not a function is first
        // marked unused and every other name used.
        if(flag2)
        {
            if(flag)
            {
                for(int i = 0; i < getNameCount(); i++)
                {
                    NameRecord namerecord = getNameAt(i);
                    if(namerecord.getValue() == null && !namerecord.isFunction())
                        namerecord.setUnusedIndexFlag();
                    else
                        namerecord.setUsedIndexFlag();
                }

            }
            for(int j = chartSheets.size(); j-- > 0;)
                getChartSheetAt(j).getSheet().refreshLayout(flag, flag1, flag4, word0);

            for(int k = getSheetCount(); k-- > 0;)
                sheetList.getSheet(k).refreshLayout(flag, flag1, flag4, word0);

        } else
        if(worksheetimpl != null)
            worksheetimpl.refreshLayout(flag, flag1, flag4, word0);
        if(hasPivotCache())
            getPivotCache().markUsage(flag, flag1, flag3, flag4, word0);
        // For a whole-book pass with flag set, the values of every name and validation are marked
        // used, and function values have their own index flag cleared first.
        if(worksheetimpl == null && flag)
        {
            int l = getNameCount();
            do
            {
                if(l-- <= 0)
                    break;
                CellValue alloperand = getNameAt(l).getValue();
                if(alloperand instanceof com.selnotia.formula.FuncBase)
                    ((com.selnotia.formula.FuncBase)alloperand).setUnusedIndexFlag();
                if(alloperand != null)
                    alloperand.setUsed();
            } while(true);
            int i1 = getValidationCount();
            do
            {
                if(i1-- <= 0)
                    break;
                CellValue alloperand1 = getValidationAt(i1).value;
                if(alloperand1 != null)
                    alloperand1.setUsed();
            } while(true);
        }
        // Only a whole-book pass removes unused names. A word0 of 1 then sorts the names with the
        // context's comparator, and clearAll resets the marks.
        if(flag2)
            definedNames.removeUnusedFrom(0);
        if(word0 == 1)
            definedNames.sort(new com.selnotia.util.NameComparator(context));
        definedNames.clearAll();
    }

    /**
     * Purges unused entries while keeping the built-in reserves: 21 styles and 5 fonts. Order
     * matters. Sheets mark what they use, parents of used styles are kept, unused styles go, then
     * the fonts and number formats of the remaining styles are marked before unused fonts are
     * removed. Number formats are marked but not removed here.
     */
    public void resetAll()
    {
        rangeList.clearRanges();
        chartSheets.markUnusedFrom(0);
        cellStyles.markUnusedFrom(21);
        fonts.markUnusedFrom(5);
        validations.markUnusedFrom(0);
        if(hasPivotCache())
            getPivotCache().markUnused();
        for(int i = getSheetCount(); i-- > 0;)
            sheetList.getSheet(i).refreshAll();

        for(int j = chartSheets.size(); j-- > 0;)
        {
            WorksheetImpl.SheetCopier sheetcopier = (WorksheetImpl.SheetCopier)chartSheets.get(j);
            if(sheetcopier.isUsedIndexFlag())
                sheetcopier.getSheet().refreshAll();
        }

        for(int k = 0; k < getCellStyleCount(); k++)
        {
            CellFormat format = getStyleAt(k);
            if(format.isUsedIndexFlag())
            {
                // parent styles of a used style stay in use
                while((format = format.parent) != null && format.isUnusedIndexFlag())
                    format.setUsedIndexFlag();

            }
        }

        chartSheets.removeUnusedFrom(0);
        if(cellStyles.hasUnusedFrom(21))
            cellStyles.removeUnusedFrom(21);
        for(int l = 0; l < getCellStyleCount(); l++)
        {
            CellFormat format1 = getStyleAt(l);
            format1.getFont().setUsedIndexFlag();
            format1.getNumberFormat().setUsedIndexFlag();
        }

        if(fonts.hasUnusedFrom(5))
            fonts.removeUnusedFrom(5);
        validations.removeUnusedFrom(0);
        if(hasPivotCache())
            getPivotCache().removeUnused();
    }

    public void copyRangesFrom(Area range)
    {
        Workbook from = range.getBook();
        // A copy from another book gets a context that maps between the two books. Each other
        // registered area copies the source range, and each sheet copies its part of the range.
        FormulaContext formulacontext = from != this ? new FormulaContext(this, from) : new FormulaContext();
        Object obj = null;
        for(int i = rangeList.size(); i-- > 0;)
        {
            Area range1 = (Area)rangeList.getRange(i);
            if(range1 != range)
            {
                formulacontext.begin();
                range1.copy(range, formulacontext);
                formulacontext.end();
            }
        }

        for(int j = getSheetCount(); j-- > 0;)
            sheetList.getSheet(j).copyTo(range.getSheetRange(j), formulacontext);

    }

    /**
     * the book that stands for this one in the copy: the target book when the copy goes from this
     * book into another, else this book
     */
    /** a context for copies made within this book, such as a cell format changed from a shared one */
    public CopyContext getCopyContext()
    {
        // Maps this book to itself, for copies that stay inside the book.
        CopyContext context = new CopyContext();
        context.mapBooks(this, this);
        return context;
    }

    public Workbook getCopy(com.selnotia.util.CopyContext context)
    {
        // Only a CopyContext whose source is this book and which has a target redirects to that
        // target; otherwise this book stands for itself.
        if(context instanceof CopyContext)
        {
            CopyContext copycontext = (CopyContext)context;
            if(copycontext.getSourceBook() == this && copycontext.getTargetBook() != null)
                return copycontext.getTargetBook();
        }
        return this;
    }

    @Override
    protected void copyFrom(Const const1, com.selnotia.ss.CopyContext context, ReferenceResolver referenceresolver)
    {
        if(referenceresolver.isDone())
            return;
        // With no cache in the context, a full copy runs. A copy whose cache is ShapeCache.DEFAULT
        // also copies the drawing caches and the render settings.
        boolean flag = context.getCache() == null;
        boolean flag1 = flag || context.getCache() == com.selnotia.drawing.ShapeCache.DEFAULT;
        Workbook workbookcontext = (Workbook)const1;
        if(!(context instanceof FormulaContext))
            context = new FormulaContext(context);
        ((FormulaContext)context).setBooks(this, workbookcontext);
        ReferenceResolver.Copier instancecopier = referenceresolver.direct();
        // The formula engine state, session, context and host are linked, not copied, so the copy
        // shares them with the source.
        if(flag)
        {
            instancecopier.link(workbookcontext.calcEngine, calcEngine, context);
            instancecopier.link(workbookcontext.session, session, context);
            instancecopier.link(workbookcontext.context, this.context, context);
            instancecopier.link(workbookcontext.host, host, context);
        }
        referenceresolver.forContext(context).copy(workbookcontext.rangeList, rangeList, context);
        instancecopier = referenceresolver.deep();
        if(flag1 || flag)
            instancecopier.link(workbookcontext.getCacheTable(), getCacheTable(), context);
        if(flag)
        {
            instancecopier.copy(workbookcontext.fonts, fonts, context);
            instancecopier.copy(workbookcontext.numberFormats, numberFormats, context);
            instancecopier.copy(workbookcontext.validations, validations, context);
            instancecopier.copy(workbookcontext.cellStyles, cellStyles, context);
            instancecopier.copy(workbookcontext.definedNames, definedNames, context);
        }
        if(flag1)
        {
            instancecopier.copy(workbookcontext.chartCache, chartCache, context);
            instancecopier.copy(workbookcontext.tokenCache, tokenCache, context);
        }
        if(flag)
            instancecopier.copy(workbookcontext.pivotCache, pivotCache, context);
        // sheetList and fileSource are copied on every path. Tables, protection and calculation
        // settings are copied only on a full copy.
        instancecopier.copy(workbookcontext.sheetList, sheetList, context);
        fileSource = (com.selnotia.io.DataSource)instancecopier.copy(workbookcontext.fileSource, fileSource, context);
        if(flag)
        {
            instancecopier.copy(workbookcontext.chartSheets, chartSheets, context);
            protectEnabled = instancecopier.copy(workbookcontext.protectEnabled, protectEnabled, context);
            protectionBits = instancecopier.copy(workbookcontext.protectionBits, protectionBits, context);
            bookName = (String)instancecopier.copy(workbookcontext.bookName, bookName, context);
            codeName = (String)instancecopier.copy(workbookcontext.codeName, codeName, context);
            alternateFile = (com.selnotia.io.DataSource)instancecopier.copy(workbookcontext.alternateFile, alternateFile, context);
            precision = instancecopier.copy(workbookcontext.precision, precision, context);
            recalcOnLoad = instancecopier.copy(workbookcontext.recalcOnLoad, recalcOnLoad, context);
            saveLinkValues = instancecopier.copy(workbookcontext.saveLinkValues, saveLinkValues, context);
            dirtyRefresh = instancecopier.copy(workbookcontext.dirtyRefresh, dirtyRefresh, context);
            calcOnSave = instancecopier.copy(workbookcontext.calcOnSave, calcOnSave, context);
            modified = instancecopier.copy(workbookcontext.modified, modified, context);
            iterative = instancecopier.copy(workbookcontext.iterative, iterative, context);
            maxRows = instancecopier.copy(workbookcontext.maxRows, maxRows, context);
        }
        super.copyFrom(const1, context, (ReferenceResolver) (referenceresolver));
        referenceresolver.finish();
        // When the resolver reports a change, all of the book is marked dirty and names flushed so
        // that views and formulas see the copied state.
        if(referenceresolver.isChanged())
        {
            markAllDirty();
            flushNames();
        }
    }

    public void clearNameAt(int i)
            throws com.selnotia.util.InvalidArgumentException
    {
        NameRecord namerecord = getNameAt(i);
        // The function and macro marks are cleared even when the name has no value. Notification
        // and re-evaluation happen only if a value was removed.
        namerecord.function = false;
        namerecord.macro = false;
        if(namerecord.value != null)
        {
            namerecord.clearValue();
            flushNames();
            notifyBook();
            touch(true);
            if(namerecord.sheet != null)
                getCalcChain().evaluateName(namerecord);
            flushSession();
        }
    }

    public void insertSheets(int i, int j)
            throws com.selnotia.util.InvalidArgumentException
    {
        addSheets(i, j);
    }

    public void addSheets(int i, int j)
            throws com.selnotia.util.InvalidArgumentException
    {
        int k = i;
        int l = (i + j) - 1;
        // The start may be anywhere from 0 to the sheet count, at least one sheet must be added,
        // the last new index may not pass 32767, and the total may not pass 32768. For example,
        // with three sheets addSheets(3, 2) adds sheets 3 and 4.
        if(k < 0 || k > getSheetCount() || j < 1 || l > 32767 || getSheetCount() + j > 0x8000)
            throw new com.selnotia.util.InvalidArgumentException("InvalidArgument");
        com.selnotia.formula.FormulaEngine calcchain = getCalcChain();
        calcchain.flushIfDirty();
        // A gap is opened and filled with new sheets first. They are reset in a second pass, once
        // they all sit in their final positions.
        sheetList.insertGap(i, j);
        for(int i1 = k; i1 <= l; i1++)
        {
            WorksheetImpl worksheetimpl = createSheet(i1);
            sheetList.set(i1, worksheetimpl);
        }

        for(int j1 = k; j1 <= l; j1++)
            ((WorksheetImpl)getSheet(j1)).resetSheet();

        refreshAreas();
        // The positive count tells the engine that later sheets moved up by j.
        calcchain.trimRange(this, k, l, j);
        finishUpdate(512);
    }

    public void insertRange(int i, SheetSet ac)
            throws com.selnotia.util.InvalidArgumentException
    {
        Area range = Area.from(ac);
        if(range.getBook() != this)
            throwBadArgument();
        if(i < 0 || i > 32767)
            throwBadArgument();
        // Copies the selected sheets in order to position i, clamped to the count. Each copy is
        // selected in the area, and the active sheet's copy becomes active.
        int j = Math.min(i, getSheetCount());
        WorksheetImpl aworksheetimpl[] = new WorksheetImpl[range.getSelectedCount()];
        int k = 0;
        for(int l = 0; l < getSheetCount(); l++)
            if(range.contains(l))
                aworksheetimpl[k++] = getSheetAt(l);

        WorksheetImpl worksheetimpl = range.getActiveSheet();
        for(int i1 = 0; i1 < aworksheetimpl.length; i1++)
        {
            WorksheetImpl worksheetimpl1 = aworksheetimpl[i1];
            int j1 = j + i1;
            insertSheetCopy(j1, worksheetimpl1, false);
            range.select(j1, true);
            if(worksheetimpl1 == worksheetimpl)
                range.setActiveSheet(j1);
            range.update(worksheetimpl1.sheetIndex, false, false);
        }

        getCalcChain().flushIfDirty();
        // The engine gets an array indexed by original sheet number, each slot holding the copy of
        // that sheet; the other slots stay null.
        WorksheetImpl aworksheetimpl1[] = new WorksheetImpl[getSheetCount()];
        for(int k1 = 0; k1 < aworksheetimpl.length; k1++)
            aworksheetimpl1[aworksheetimpl[k1].getSheetNumber()] = getSheetAt(j + k1);

        getCalcChain().setTargets(this, this, aworksheetimpl1);
    }

    private WorksheetImpl insertSheetCopy(int i, WorksheetImpl worksheetimpl, boolean flag)
            throws com.selnotia.util.InvalidArgumentException
    {
        String s = worksheetimpl.getName();
        // A clashing name gets a numbered suffix. "Data" becomes "Data (2)", "Data (2)" becomes
        // "Data (3)", and "Data(4)" becomes "Data(5)". A suffix that does not read back the same,
        // such as "(02)", is kept as text, giving "Data (02) (2)".
        if(findSheetByName(s) != null)
        {
            String s1 = s;
            String s2 = " (";
            int j = 2;
            if(s1.charAt(s1.length() - 1) == ')')
            {
                int j1 = s1.lastIndexOf('(');
                if(j1 > 0)
                {
                    String s5 = s1.substring(j1 + 1, s1.length() - 1);
                    try
                    {
                        int l = Integer.decode(s5).intValue();
                        // The number is accepted only if it prints back the same, so signs,
                        // leading zeros and hex forms are kept as text.
                        if(Integer.toString(l).equals(s5))
                        {
                            if(j1 > 1 && s1.charAt(j1 - 1) == ' ')
                                s1 = s1.substring(0, j1 - 1);
                            else
                            {
                                s1 = s1.substring(0, j1);
                                s2 = "(";
                            }
                            j = l + 1;
                        }
                    }
                    catch(Throwable _ex) { }
                }
            }
            do
            {
                String s3;
                do
                {
                    String s4 = Integer.toString(j++);
                    s3 = s1 + s2 + s4 + ')';
                    // The base is shortened one character at a time until the whole name is under
                    // 32 characters, and numbers are tried upward until a free name is found.
                    for(; s3.length() >= 32; s3 = s1 + s2 + s4 + ')')
                        s1 = s1.substring(0, s1.length() - 1);

                } while(findSheetByName(s3) != null);
                s = s3;
                break;
            } while(true);
        }
        // The new sheet is inserted first and then named and filled from the source, and every
        // registered area is told about the new index.
        addSheets(i, 1);
        WorksheetImpl worksheetimpl1 = sheetList.getSheet(i);
        try
        {
            worksheetimpl1.setName(s);
        }
        catch(Exception exception)
        {
            throw new com.selnotia.util.InvalidArgumentException(exception);
        }
        worksheetimpl1.copyFrom(worksheetimpl, flag);
        for(int k = 0; k < rangeList.size(); k++)
        {
            Area range = rangeList.getRange(k);
            range.update(i, false, false);
        }

        return worksheetimpl1;
    }

    public boolean isIterative()
    {
        return iterative;
    }

    public void updateRange(int i, int j, int k, int l)
    {
        getCacheTable().invalidate(i, j, k, l);
        // The cached region is invalidated first. 656 includes bit 0x80, so markDirty also marks
        // every sheet fully dirty.
        markDirty(656);
    }

    @Override
    public void shrink()
    {
        // Each sheet shrinks before the shared tables, and the base class shrinks last.
        for(int i = 0; i < getSheetCount(); i++)
            sheetList.getSheet(i).shrink();

        definedNames.shrink();
        chartSheets.shrink();
        fonts.shrink();
        numberFormats.shrink();
        validations.shrink();
        cellStyles.shrink();
        super.shrink();
    }

    boolean isValid()
    {
        return true;
    }

    public com.selnotia.font.View createView()
    {
        return new com.selnotia.BookView(getContext());
    }

    public CellFormat getActiveStyle()
    {
        return cellStyles.getActive();
    }

    public Font2 getDefaultFont()
    {
        return getFont(0);
    }

    public NumFormat getDefaultNumberFormat()
    {
        return getFormatAt(0);
    }

    public CellValidation getDefaultValidation()
    {
        return getValidationAt(0);
    }

    public void checkRange(int i, int j)
            throws com.selnotia.util.InvalidArgumentException
    {
        // Needs 0 ≤ i ≤ j < sheet count, otherwise the bad-argument error is raised.
        if(i < 0 || j >= getSheetCount() || i > j)
            throwBadArgument();
    }

    protected WorksheetImpl ensureSheet(int i, SheetRequest request)
    {
        // Appends sheets until index i exists, then returns that sheet.
        for(; getSheetCount() <= i; addSheet());
        return sheetList.getSheet(i);
    }

    public int getCharPixels()
    {
        if(charWidthCache == -1)
        {
            Font2 defaultFont = getDefaultFont();
            try
            {
                String fontname = defaultFont.getFontName();
                int i = 0;
                // The font height is converted at 1440 units per inch to 96-dpi pixels, so a
                // height of 200 comes to about 13 pixels. The width of '0' in that AWT font is
                // then kept.
                int j = com.selnotia.io.Units.round(defaultFont.getHeight() * 96.0 / 1440.0);
                Font awtfont = new Font(fontname, i, j);
                charWidthCache = Toolkit.getDefaultToolkit().getFontMetrics(awtfont).charWidth('0');
            }
            catch(Throwable _ex)
            {
                // When AWT cannot measure, for example with no display toolkit, the width is
                // estimated as height × 0.035 rounded half up: a height of 200 gives 7.
                charWidthCache = (int)((double)defaultFont.getHeight() * 0.035000000000000003D + 0.5D);
            }
        }
        return charWidthCache;
    }

    int getDpiX()
    {
        return 96;
    }

    int getDpiY()
    {
        return 96;
    }

    public String getTitle()
    {
        return displayName;
    }

    /**
     * the path of the file the book was read from, or null
     */
    public String getPath()
    {
        return fileSource != null ? fileSource.getPath() : null;
    }

    public boolean containsSheet(WorksheetImpl worksheetimpl)
    {
        for(int i = getSheetCount(); i-- > 0;)
            if(sheetList.getSheet(i) == worksheetimpl)
                return true;

        return false;
    }

    public boolean containsName(NameRecord namerecord)
    {
        for(int i = getNameCount(); i-- > 0;)
            if(definedNames.get(i) == namerecord)
                return true;

        return false;
    }

    public void protectWithPassword(boolean flag, String password, int bits)
            throws com.selnotia.util.InvalidArgumentException
    {
        // Stays 0 for a null or empty password, and 0 means the book carries no legacy key.
        short originPassword = 0;
        // a book read with only the salted hash of its password takes no other password
        if(protectEnabled && passwordKey == 0 && hashValue != null && !java.util.Arrays.equals(hashValue, Hashing.password(hashAlgorithm, salt, spinCount, password)))
            throw new com.selnotia.util.InvalidArgumentException("InvalidPassword");
        // The password is encoded and reduced to a 16-bit key. A book already protected with a
        // different key refuses the call before any salted hash is replaced.
        if(password != null && password.length() > 0){
            PasswordEncoder passwordencoder = Platform.getEncoder(getContext());
            com.selnotia.util.CharBuffer charbuffer = new com.selnotia.util.CharBuffer(password);
            byte abyte0[] = new byte[password.length() * 2];
            originPassword = PasswordHash.compute(abyte0, passwordencoder.encode(abyte0, charbuffer, 0, charbuffer.length), false);

            // a wrong password is refused before the salted hash of the protection is replaced
            if(protectEnabled && passwordKey != 0 && passwordKey != originPassword)
                throw new com.selnotia.util.InvalidArgumentException("InvalidPassword");
            // Only the 2013 and 2016 formats get a salted hash: SHA-512 with 16 random salt bytes
            // and 100000 rounds, made anew on each call.
            if(fileFormat==FileFormat.Excel2013||fileFormat==FileFormat.Excel2016){
                hashAlgorithm="SHA-512";
                salt=Bytes.random(16);
                spinCount=100000;

                // Each character is stored as two bytes, low byte first.
                byte abyte1[] = new byte[password.length() * 2];
                for (int i=0;i<password.length();i++){
                    char c = password.charAt(i);
                    abyte1[i * 2] = (byte) c;
                    abyte1[i * 2 + 1] =(byte)(c >> 8);
                }

                byte abyte2[]=Bytes.concat(salt,abyte1);
                abyte2=Hashing.digest(hashAlgorithm,abyte2);
                // Each round hashes the previous digest followed by the bytes of the round
                // counter, starting at 0.
                for(int i = 0;i<spinCount;i++) {
                    byte[] temp = IntBytes.toBytes(i);

                    abyte1=Bytes.concat(abyte2,temp);
                    abyte2=Hashing.digest(hashAlgorithm,abyte1);

                }
                hashValue=abyte2;
            }
        }
        // Also refuses a null or empty password against a keyed protection, because its key of 0
        // differs from the stored one.
        if(protectEnabled && passwordKey != 0 && passwordKey != originPassword)
            throw new com.selnotia.util.InvalidArgumentException("InvalidPassword");
        protectEnabled = flag;
        if(protectEnabled)
        {
            // Only the top two bits may be set in the protection flags; any of the lower 30 bits
            // raises InvalidArgument.
            if((bits & 0x3fffffff) != 0)
                throw new com.selnotia.util.InvalidArgumentException("InvalidArgument");
            protectionBits = bits;
        }
        // The key is kept only while protection is on. Turning protection off, or protecting
        // without a password, also drops the salted hash.
        passwordKey = protectEnabled ? originPassword : 0;
        // the salted hash goes with the password it was drawn from
        if(!protectEnabled || originPassword == 0)
            hashValue = null;
        touch(true);
        markDirty(0x20000);
    }

    public boolean isProtected()
    {
        return protectEnabled;
    }

    public boolean hasPassword()
    {
        return protectEnabled && passwordKey != 0;
    }

    public int getProtectionFlags()
    {
        return protectionBits;
    }

    public boolean isProtectedFor(int i)
    {
        // Protection flags count only while protection is on. The result is whether they share any
        // bit with i.
        int j = 0;
        if(protectEnabled)
            j |= getProtectionFlags();
        return (j & i) != 0;
    }

    public void checkProtection(int i)
            throws com.selnotia.util.InvalidArgumentException
    {
        if(isProtectedFor(i))
            throw new com.selnotia.util.InvalidArgumentException("BookIsProtected");
        else
            return;
    }

    public boolean checkPassword(String password)
    {
        // Tests passwordHash, not passwordKey, and asks PasswordHash.compute with true where
        // protectWithPassword passes false.
        if(passwordHash == 0)
            return true;
        PasswordEncoder passwordencoder = Platform.getEncoder(getContext());
        com.selnotia.util.CharBuffer charbuffer = new com.selnotia.util.CharBuffer(password);
        byte abyte0[] = new byte[password.length() * 2];
        return PasswordHash.compute(abyte0, passwordencoder.encode(abyte0, charbuffer, 0, charbuffer.length), true) == passwordHash;
    }

    public Area copyBook() {
        Area range = new Area(this);
        if(selection != null)
            range.set(selection);
        // The new area copies the current selection and is registered, taking the highest empty
        // slot or the end of the list.
        return rangeList.addRange(range);
    }

    int getAreaCount()
    {
        return rangeList.size();
    }

    Area getArea(int i)
    {
        return (Area)rangeList.getRange(i);
    }

    SheetWindowView getCellAt(Area range, int i)
    {
        // Each sheet keeps its own window view for a given area.
        return getSheetAt(i).getWindowView(range);
    }

    void refreshAreas()
    {
        for(int i = rangeList.size(); i-- > 0;)
        {
            Area range = rangeList.getRange(i);
            // Empty slots of the area list are skipped.
            if(range != null)
                range.refresh();
        }

    }

    int nextId()
    {
        return idCounter++;
    }

    public SheetModel getDefaultFormat() {
        return getPivotCache().getDefaultModel();
    }

    public SheetModel getFormatAtIndex(int index) {
        return getPivotCache().getModel(index);
    }

    public void applyFormat(SheetModel sheetModel) {
        getPivotCache().applyModel(sheetModel);
    }

    /** the names of the tables read into the book, in reading order */
    private final java.util.ArrayList<String> tableNames = new java.util.ArrayList<String>();

    public java.util.List<String> getTableNames() {
        return tableNames;
    }

    // gives tables with a duplicate index a new index above the highest one
    public void renumberTables() {
        int i = 1;
        HashMap hashtable = new HashMap();
        ArrayList arraylist = new ArrayList();
        int j = getSheetCount();
        for(int k = 0; k < j; k++) {
            com.selnotia.spreadsheet.StyleSheetLoader registry = getSheetAt(k).getTableList();
            int l = registry.count();
            for(int i1 = 0; i1 < l; i1++) {
                Table table = registry.getStyle(i1);
                Integer integer = Integer.valueOf(table.getIndex());
                if(!hashtable.containsKey(integer))
                    hashtable.put(integer, table);
                else
                    arraylist.add(table);
                i = Math.max(i, integer.intValue());
            }

        }

        hashtable.clear();
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext();)
        {
            Table table = (Table)iterator.next();
            i++;
            table.setIndex(i);
        }

        arraylist.clear();
    }

    public void releaseResources() {
        // Everything clear drops goes first. The lazily made holders are then released, and their
        // getters make fresh empty ones on the next call. tableByName and pivotByName are left
        // null.
        clear();
        alternateFile = null;
        if(encryptionSettings != null) {
            encryptionSettings = null;
        }
        if(protectionSettings != null) {
            protectionSettings = null;
        }
        if(colorTheme != null) {
            colorTheme = null;
        }
        if(pathList != null) {
            pathList.clear();
            pathList = null;
        }
        if(tableByName != null) {
            tableByName.clear();
            tableByName = null;
        }
        if(pivotByName != null) {
            pivotByName.clear();
            pivotByName = null;
        }
        if(pictures != null) {
            pictures.clear();
            pictures = null;
        }
        if(shapes != null) {
            shapes.clear();
            shapes = null;
        }
        if(charts != null) {
            charts.clear();
            charts = null;
        }
    }

    public int getTableCount() {
        // Gives 0 without making the pivot cache when it does not exist yet.
        return hasPivotCache() ? getPivotCache().getTableCount() : 0;
    }

    public void setAuthor(String s)
    {
        author = s;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setCompany(String s)
    {
        company = s;
    }

    public String getCompany()
    {
        return company;
    }
    public char separator = 0;
    /** Whether cell text is written inline rather than through the shared strings, and whether empty cells are skipped when a file is read. */
    public boolean indentOutput, rebuildCalcChain;
    public ChartData chartData;
    public ChartData getChartData(){
        // Made on first use; getPathList, getVersionInfo, getCalcSettings, getPictures and
        // getCharts work the same way.
        if (chartData==null)
            chartData=new ChartData();
        return chartData;
    }
    private ArrayList<String> pathList;
    public List<String> getPathList()
    {
        if (pathList==null)
            pathList=new ArrayList<>();
        return pathList;
    }

    /**
     * protectWithPassword computes the salted hash only when this is the 2013 or 2016 format.
     */
    public FileFormat fileFormat= FileFormat.Excel2007;

    private VersionInfo versionInfo;
    public VersionInfo getVersionInfo(){
        if (this.versionInfo == null)
            this.versionInfo = new VersionInfo();
        return versionInfo;
    }
    /**
     * Holds fixed default strings set by the constructor; buildNumber starts null.
     */
    public class VersionInfo{
        public String appVersion;
        public String buildNumber;
        public String lowestVersion;
        public String rupVersion;

        public VersionInfo(){
            this.appVersion="4506";
            this.buildNumber=null;
            this.lowestVersion="4";
            this.rupVersion="4";
        }
    }

    private CalcSettings calcSettings;
    public CalcSettings getCalcSettings(){
        if (this.calcSettings == null)
            this.calcSettings = new CalcSettings();
        return calcSettings;
    }
    /**
     * The default iteration count and delta equal the maxRows and precision values of
     * resetDefaults. The fields are kept separately, and nothing shown keeps the two in step.
     */
    public class CalcSettings{
        public int calcId;
        public boolean iterate;
        public int iterateCount;
        public double iterateDelta;
        public boolean fullCalcOnLoad;
        public boolean forceFullCalc;

        public CalcSettings(){
            this.calcId=114210;
            this.iterate=false;
            this.iterateCount=100;
            this.iterateDelta=0.001;
            this.fullCalcOnLoad=true;
            this.forceFullCalc=true;
        }
    }

    public boolean hasMacros=false;
    /** the VBA project part (vbaProject.bin) read from an xlsx package, kept to be written back */
    public Object vbaProject;
    /** the VBA storage kept from a compound file; released when another project replaces it */
    public com.selnotia.storage.CompoundStorage vbaStorage;
    private com.selnotia.xml.RelationshipSet relationships;

    /** the workbook part's relationships to parts the book keeps and writes back as they were read */
    public com.selnotia.xml.RelationshipSet getRelationships()
    {
        // Made on first use and kept for writing back.
        if(relationships == null)
            relationships = new com.selnotia.xml.RelationshipSet();
        return relationships;
    }
    public int activeSheet;
    public boolean activeFlag;

    public boolean hasExternalLinks=false;
    public boolean hasCustomViews=false;

    private com.selnotia.properties.BuiltInDocumentProperties encryptionSettings;
    public com.selnotia.properties.BuiltInDocumentProperties getEncryptionSettings()
    {
        if(encryptionSettings == null)
            encryptionSettings = new com.selnotia.properties.BuiltInDocumentProperties();
        return encryptionSettings;
    }
    private com.selnotia.properties.CustomDocumentProperties protectionSettings;
    public com.selnotia.properties.CustomDocumentProperties getProtectionSettings()
    {
        if(protectionSettings == null)
            protectionSettings = new com.selnotia.properties.CustomDocumentProperties();
        return protectionSettings;
    }

    private final com.selnotia.model.Palette palette = new com.selnotia.model.Palette();
    public com.selnotia.model.Palette getPalette()
    {
        return palette;
    }

    /** password the book is encrypted with when saved as xls, and its encryption type */
    public String encryptionPassword;
    public short encryptionCodePage;

    /**
     * Only a non-empty password counts; null and "" both mean the book is not encrypted.
     */
    public boolean isEncrypted()
    {
        return encryptionPassword != null && encryptionPassword.length() > 0;
    }

    public HashMap<String, TableStyle> tableByName = new HashMap();
    public HashMap<String, TableStyle> pivotByName = new HashMap();

    private ArrayList pictures;
    public ArrayList getPictures(){
        if(pictures == null)
            pictures = new ArrayList();
        return pictures;
    }

    public ArrayList<ChartEntry> shapes;

    private ArrayList<ChartEntry> charts;
    public ArrayList<ChartEntry> getCharts()
    {
        if(charts == null)
            charts = new ArrayList();
        return charts;
    }

    public DrawingState drawingState =new DrawingState();
    /** when set, the shapes of drawing parts are written from the model, not from the XML kept when they were read */
    public boolean ignoreRawXml;

}
