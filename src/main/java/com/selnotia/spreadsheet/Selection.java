/*
 * Tracks a selection of areas over one or more sheets, computes bounds across all areas, checks
 * locked cells, builds the sheet's filter model from the selection, and combines registered Edit
 * objects into one active bounds source. A lock depth counter batches work: flushPending and
 * flushIfIdle act only at depth zero, and the outermost endUpdate leads to resetAll, resetState
 * and refresh. refresh does its work only while the dirty flag is set, and it picks the range
 * bounds, the single entry or the entry list as the active source. Each of these bounds views
 * reports the selection's overall bounds.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.pivot.PivotProvider;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.CharBuffer;

import java.util.Arrays;

public class Selection extends SelectionBase {
    private final transient CharBuffer buffer = new CharBuffer();
    /**
     * Nesting count of enterLock calls; zero means unlocked, and each enterLock must be paired
     * with exitLock.
     */
    private int lockDepth;
    private SelectionBounds rangeBounds;
    private GuardedSelectionBounds guardedBounds;
    private PivotProvider provider;
    private final SingleEntry singleEntry = new SingleEntry();
    private final EntryList entryList = new EntryList();
    /**
     * Starts true so that the first refresh builds the active source.
     */
    private boolean dirty = true;
    /**
     * Set by markPending and consumed by flushPending once the selection is unlocked.
     */
    private boolean pendingUpdate = false;
    private SheetPainter stateCache;
    private final ObjectArray edits = new ObjectArray(Edit.class);
    /**
     * The bounds view chosen by refresh: the range bounds, the single entry or the entry list.
     */
    private Bounds activeSource;
    private Edit activeEdit;

    /**
     * Brackets each read with beginChange and endChange, which call beginAccess and endAccess on
     * the selection.
     */
    protected class GuardedSelectionBounds extends ChangeTrackedBase implements Bounds {
        @Override
        protected Mutable createInstanceBase(CopyContext context) {
            // Built on the copied Selection so the new view's outer instance is the copy, not the
            // source.
            return ((Selection)getCopy(context)).new GuardedSelectionBounds();
        }

        @Override
        protected void copyFromBase(Const source, CopyContext context) {
            super.copyFromBase(source, context);
        }

        public int getMinColumn() {
            beginChange();
            // Read through getRangeBounds, so the values equal the selection's overall bounds.
            int value = Selection.this.getRangeBounds().getMinColumn();
            endChange();
            return value;
        }

        public int getMaxColumn() {
            beginChange();
            int value = Selection.this.getRangeBounds().getMaxColumn();
            endChange();
            return value;
        }

        public int getMinRow() {
            beginChange();
            int value = Selection.this.getRangeBounds().getMinRow();
            endChange();
            return value;
        }

        public int getMaxRow() {
            beginChange();
            int value = Selection.this.getRangeBounds().getMaxRow();
            endChange();
            return value;
        }

        protected GuardedSelectionBounds() {
        }
    }

    protected class SelectionBounds extends ChangeTrackedBase implements Bounds {
        @Override
        protected Mutable createInstanceBase(CopyContext context) {
            return ((Selection)getCopy(context)).new SelectionBounds();
        }

        @Override
        protected void copyFromBase(Const source, CopyContext context) {
            super.copyFromBase(source, context);
        }

        public int getMinColumn() {
            // Recomputed from the areas on every call; nothing is cached.
            return Selection.this.getMinColumn();
        }

        public int getMaxColumn() {
            return Selection.this.getMaxColumn();
        }

        public int getMinRow() {
            return Selection.this.getMinRow();
        }

        public int getMaxRow() {
            return Selection.this.getMaxRow();
        }

        protected SelectionBounds() {
        }
    }

    protected abstract class ChangeTrackedBase extends com.selnotia.util.SharedContainer {
        public void beginChange() {
            Selection.this.beginAccess();
        }

        public void endChange() {
            Selection.this.endAccess();
        }
    }

    class EntryList extends BoundsDelegate implements Bounds {
        Bounds[] entries = new Bounds[4];
        int count;

        @Override
        public Mutable createInstanceBase(CopyContext context) {
            return ((Selection)getCopy(context)).new EntryList();
        }

        @Override
        public void copyFromBase(Const source, CopyContext context) {
            EntryList other = (EntryList)source;
            // Doubles from the current length until the array holds other.count entries; for
            // example, length 4 and count 11 give 8, then 16.
            if (entries.length < other.count) {
                int i;
                for (i = entries.length * 2; i < other.count; i *= 2);
                entries = new Bounds[i];
            }
            for (int i = 0; i < other.count; i++) {
                Bounds entry = other.entries[i];
                // Each entry is copied through the context rather than shared with the source.
                entries[i] = entry != null ? (Bounds)entry.getCopy(context) : null;
            }
            // Nulls the slots past count so stale entries from earlier contents are not retained.
            Arrays.fill(entries, other.count, entries.length, null);
            count = other.count;
        }

        void clearEntries() {
            count = 0;
            // Nulls every slot as well as resetting count, so removed entries are not kept alive.
            Arrays.fill(entries, null);
        }

        void addEntry(Bounds entry) {
            // Doubles when full, for example from 4 slots to 8.
            if (count == entries.length) {
                Bounds[] grown = new Bounds[entries.length * 2];
                System.arraycopy(entries, 0, grown, 0, entries.length);
                entries = grown;
            }
            entries[count++] = entry;
        }

        EntryList() {
            super(Selection.this);
        }
    }

    class SingleEntry extends BoundsDelegate implements Bounds {
        Bounds entry;

        void clearEntry() {
            entry = null;
        }

        void setEntry(Bounds entry1) {
            entry = entry1;
        }

        @Override
        public Mutable createInstanceBase(CopyContext context) {
            return ((Selection)getCopy(context)).new SingleEntry();
        }

        @Override
        public void copyFromBase(Const source, CopyContext context) {
            SingleEntry other = (SingleEntry)source;
            entry = other.entry != null ? (Bounds)other.entry.getCopy(context) : null;
        }

        SingleEntry() {
            super(Selection.this);
        }
    }

    public static abstract class BoundsDelegate extends com.selnotia.util.SharedContainer implements Bounds {
        protected Selection owner;

        /**
         * Reports the owner's range bounds whatever entry the subclass holds.
         */
        public final int getMinColumn() {
            return owner.getRangeBounds().getMinColumn();
        }

        public final int getMaxColumn() {
            return owner.getRangeBounds().getMaxColumn();
        }

        public final int getMinRow() {
            return owner.getRangeBounds().getMinRow();
        }

        public final int getMaxRow() {
            return owner.getRangeBounds().getMaxRow();
        }

        protected BoundsDelegate(Selection owner1) {
            owner = owner1;
        }
    }

    public Selection(LockingContext lockingContext) {
        super(lockingContext);
        initDefaultEdit();
    }

    public Selection(com.selnotia.ss.WorksheetImpl worksheet) {
        // Uses the locking context of the sheet's book.
        this(worksheet.book.getLockingContext());
        // exitLock alone never flushes; only endUpdate goes on to flushIfIdle.
        enterLock();
        addSheet(worksheet);
        exitLock();
    }

    public Selection(com.selnotia.ss.WorksheetImpl worksheet, RowTarget range) {
        this(worksheet);
        enterLock();
        addArea(range);
        exitLock();
    }

    protected Selection(Selection other, CopyContext context) {
        super(other, context);
        // The copy gets its own default provider edit, and copyFromBase later copies the source
        // provider's state into it.
        initDefaultEdit();
    }

    @Override
    protected Mutable createInstanceBase(CopyContext context) {
        return new Selection(this, context);
    }

    @Override
    protected void copyFromBase(Const source, CopyContext context) {
        // Held for the whole copy so that no flush runs while fields are half copied.
        enterLock();
        Selection other = (Selection)source;
        if (other.rangeBounds != null) {
            // The views are linked only when the source created them; otherwise the copy creates
            // them lazily.
            other.rangeBounds.linkCopy(getRangeBounds(), context);
        }
        if (other.guardedBounds != null) {
            other.guardedBounds.linkCopy(getGuardedBounds(), context);
        }
        // provider was set during construction by initDefaultEdit.
        provider.copy(other.provider, context);
        singleEntry.copy(other.singleEntry, context);
        entryList.copy(other.entryList, context);
        dirty = other.dirty;
        pendingUpdate = other.pendingUpdate;
        super.copyFromBase(source, context);
        stateCache = (SheetPainter)com.selnotia.util.CopyHelper.copyOf((SharedConst)other.stateCache, context);
        edits.copyFrom(other.edits, context);
        activeSource = (Bounds)com.selnotia.util.CopyHelper.copyOf(other.activeSource, context);
        activeEdit = (Edit)com.selnotia.util.CopyHelper.copyOf(other.activeEdit, context);
        exitLock();
    }

    @Override
    protected void flushIfIdle() {
        // While locked this does nothing; otherwise resetAll refreshes and dirty is set again, so
        // the next refresh rebuilds once more.
        if (!isLocked()) {
            resetAll();
            dirty = true;
        }
    }

    public int getMinColumn() {
        // Starts at the column limit, so with no areas the minimum stays 32767 while getMaxColumn
        // gives 0, and the minimum exceeds the maximum.
        int minColumn = 32767;
        int count = getAreaCount();
        while (count-- > 0) {
            RowTarget range = getArea(count);
            if (range.getMinColumn() < minColumn) {
                minColumn = range.getMinColumn();
            }
        }
        return minColumn;
    }

    public int getMaxColumn() {
        int maxColumn = 0;
        int count = getAreaCount();
        while (count-- > 0) {
            RowTarget range = getArea(count);
            if (range.getMaxColumn() > maxColumn) {
                maxColumn = range.getMaxColumn();
            }
        }
        return maxColumn;
    }

    public int getMinRow() {
        // The row limit plays the same role; with no areas the result is 1073741823 against a
        // maximum of 0.
        int minRow = 1073741823;
        int count = getAreaCount();
        while (count-- > 0) {
            RowTarget range = getArea(count);
            if (range.getMinRow() < minRow) {
                minRow = range.getMinRow();
            }
        }
        return minRow;
    }

    public int getMaxRow() {
        int maxRow = 0;
        int count = getAreaCount();
        while (count-- > 0) {
            RowTarget range = getArea(count);
            if (range.getMaxRow() > maxRow) {
                maxRow = range.getMaxRow();
            }
        }
        return maxRow;
    }

    public com.selnotia.ss.filter.AutoFilter getSelectedCells() throws InvalidArgumentException {
        // The filter can be built only from exactly one sheet and at most one area.
        if (getSheetCount() > 1) {
            throw new InvalidArgumentException("NoMultipleSheets");
        } else if (getAreaCount() > 1) {
            throw new InvalidArgumentException("OnlyOneArea");
        } else {
            com.selnotia.ss.WorksheetImpl worksheet = getSheet(0);
            com.selnotia.ss.filter.AutoFilter builder = worksheet.getFilterModel();
            RowTarget range = new RowTarget();
            copyArea(0, range);
            // A single cell is widened by expandToData and rejected if the widened area is empty.
            if (range.isSingleCell()) {
                worksheet.expandToData(range, 0);
                if (worksheet.isEmptyArea(range)) {
                    throw new InvalidArgumentException("Selection");
                }
            } else {
                RowTarget other = new RowTarget();
                worksheet.getUsedBounds(other);
                // A larger area is clipped to the used bounds and rejected if the two do not
                // overlap.
                if (!range.intersect(other)) {
                    throw new InvalidArgumentException("Selection");
                }
            }
            // More than 32767 rows are rejected.
            if (range.getRowCount() > 32767) {
                throw new InvalidArgumentException("Selection");
            } else {
                com.selnotia.ss.filter.AutoFilter autoFilter = worksheet.getAutoFilter();
                if (autoFilter != null) {
                    // Any existing autofilter is reset before the filter model receives the new
                    // range.
                    autoFilter.reset();
                }
                builder.setRange(range);
                return builder;
            }
        }
    }

    public void checkLockedCells(int minRow, int minColumn, int maxRow, int maxColumn, short flags) throws InvalidArgumentException {
        if (getSheetCount() == 1) {
            // With a single sheet, bit 0x20 is cleared; for example, flags of 0x20 become 0 and no
            // sheet is checked.
            flags &= 0xffdf;
        }
        // Only the low 12 bits decide whether any check runs; the full flags are still passed on.
        if ((flags & 0xfff) != 0) {
            for (int sheetIndex = 0; sheetIndex < getSheetCount(); sheetIndex++) {
                com.selnotia.ss.WorksheetImpl sheet = getSheet(sheetIndex);
                sheet.checkLocked(minRow, minColumn, maxRow, maxColumn, flags);
            }
        }
    }

    public void checkAllLocked(short flags) throws InvalidArgumentException {
        // Each area is checked on every sheet of the selection.
        for (int i = 0; i < getAreaCount(); i++) {
            RowTarget range = getArea(i);
            checkLockedCells(range.getMinRow(), range.getMinColumn(), range.getMaxRow(), range.getMaxColumn(), flags);
        }
    }

    public void addEdit(Edit edit) {
        edits.add(edit);
    }

    private void initDefaultEdit() {
        // The provider becomes the first registered edit; the cast requires it to be an Edit.
        addEdit((Edit)setProvider(createProvider()));
    }

    protected PivotProvider createProvider() {
        return new PivotProvider(this);
    }

    protected PivotProvider setProvider(PivotProvider provider1) {
        provider = provider1;
        return provider1;
    }

    // Rebuilds the active bounds source from the registered edits.
    public final void refresh() {
        // When not dirty nothing is rebuilt and the current source stays.
        if (dirty) {
            activeSource = getRangeBounds();
            getSingleEntry().clearEntry();
            getEntryList().clearEntries();
            // An active edit takes priority: the single entry gets its bounds, and every other
            // edit is cleared.
            if (activeEdit != null) {
                SingleEntry se = getSingleEntry();
                se.setEntry(activeEdit.getBounds());
                activeSource = se;
                for (int i = 0; i < edits.size(); i++) {
                    Edit edit = (Edit)edits.get(i);
                    if (edit != activeEdit) {
                        edit.clear();
                    }
                }
            } else {
                for (int i = 0; i < edits.size(); i++) {
                    Edit edit = (Edit)edits.get(i);
                    short editType = edit.getType();
                    // A type 2 edit becomes the single entry only while no earlier edit has chosen
                    // a source. Any other nonzero type joins the list and empties the single
                    // entry. For example, types 0, 2, 3 clear the first edit, briefly make the
                    // second the single entry, and end with only the third's bounds in the list as
                    // the source.
                    if (editType == 2 && activeSource == getRangeBounds()) {
                        SingleEntry se = getSingleEntry();
                        se.setEntry(edit.getBounds());
                        activeSource = se;
                    } else if (editType != 0) {
                        EntryList list = getEntryList();
                        list.addEntry(edit.getBounds());
                        activeSource = list;
                        getSingleEntry().clearEntry();
                    }
                    // Type 0 edits are cleared; all others are updated.
                    if (editType == 0) {
                        edit.clear();
                    } else {
                        edit.update();
                    }
                }
            }
        }
        dirty = false;
    }

    public void markPending() {
        pendingUpdate = true;
    }

    public Edit getActiveEdit() {
        return activeEdit;
    }

    public void commitActiveEdit() {
        if (activeEdit != null) {
            activeEdit.commit();
        }
    }

    public final void resetAll() {
        enterLock();
        resetState();
        exitLock();
    }

    void resetState() {
        // Through resetAll the lock is held, so flushPending returns without applying, and the
        // pending flag is reset further down.
        flushPending();
        Edit edit = activeEdit;
        // Detached before deactivate so that the following refresh sees no active edit.
        activeEdit = null;
        if (edit != null) {
            edit.deactivate();
        }
        pendingUpdate = false;
        dirty = true;
        refresh();
    }

    @Override
    protected void flushPending() {
        // Runs only when unlocked and requires activeEdit to be set whenever pendingUpdate is
        // true; the lock keeps nested flushes from re-entering during apply.
        if (pendingUpdate && !isLocked()) {
            enterLock();
            activeEdit.apply();
            pendingUpdate = false;
            exitLock();
        }
    }

    void enterLock() {
        lockDepth++;
    }

    void exitLock() {
        // Not checked against zero, so calls must stay paired with enterLock.
        lockDepth--;
    }

    boolean isLocked() {
        return lockDepth != 0;
    }

    public void beginUpdate() {
        enterLock();
    }

    public void endUpdate() {
        exitLock();
        // Only the outermost endUpdate reaches flushIfIdle.
        if (!isLocked()) {
            flushIfIdle();
        }
    }

    protected final SingleEntry getSingleEntry() {
        return singleEntry;
    }

    protected final EntryList getEntryList() {
        return entryList;
    }

    public Bounds getRangeBounds() {
        // Created on first use; later calls return the same instance, which copyFromBase links to
        // the source's view.
        if (rangeBounds == null) {
            rangeBounds = new SelectionBounds();
        }
        return rangeBounds;
    }

    public Bounds getGuardedBounds() {
        if (guardedBounds == null) {
            guardedBounds = new GuardedSelectionBounds();
        }
        return guardedBounds;
    }
}
