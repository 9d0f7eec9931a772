/*
 * Holds an ordered list of Workbook items, a growable slot array of the sheet views registered for
 * it, a shape pool and paging counters. SheetView registers itself through addView and removes
 * itself through removeView, and repaintAll invalidates the layers of every view still registered.
 * A source factory is rebuilt from each locking context that is set. Copying builds the instance
 * in the copy constructor, then copyContent fills the pool, items, indices and page counters
 * before the base class content.
 */
package com.selnotia.render;

import com.selnotia.display.BaseWorkbook;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.ContentSource;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;

/**
 * A WorkbookView holds the workbooks and the sheet views shown for them.
 */
public class WorkbookView extends BaseWorkbook implements Renderable {
    public static final Object lock = new Object();
    /**
     * Null entries are free slots; the array starts with two slots and grows two at a time.
     */
    SheetView[] views = new SheetView[2];
    public final WorkbookSettings settings;
    ObjectArray items = new ObjectArray(Workbook.class);
    public int[] lastIndices = new int[8];
    public int pageIndex = 0;
    public int pageCount = 0;
    public ShapeList pool = new ShapeList();
    public SourceFactory source;
    public boolean ready = false;

    private WorkbookView(LockingContext context, WorkbookSettings settings) {
        setLockingContext(context);
        this.settings = settings;
    }

    public WorkbookView(WorkbookSettings settings) {
        this(settings.getLockingContext(), settings);
    }

    protected WorkbookView(WorkbookView that, CopyContext cc) {
        super(that,  cc);
        // Calling the override again rebuilds source for the copy from whatever locking context it
        // now holds.
        setLockingContext(getLockingContext());
        // Settings are copied only when present and included in cc; otherwise the copy has null
        // settings.
        settings = (that.settings != null && that.settings.isIncluded(cc))
            ? (WorkbookSettings) that.settings.getCopy(cc) : null;
    }

    @Override
    public void setLockingContext(LockingContext context) {
        // Cleared first, so a null context leaves source null.
        source = null;
        super.setLockingContext(context);

        if (context != null)
            source = SourceFactory.create(context);
    }

    int count() {return items.size();}

    Workbook getItem(int index) {
        return (Workbook) items.get(index);
    }

    public boolean allReady() {
        // Returns true for an empty list.
        for (int i=0; i<count(); i++)
            if (!getItem(i).isComplete())
                return false;
        return true;
    }

    public void refreshAll() {
        pool.refreshItems();
        for (int i=0; i < count(); i++)
            getItem(i).linkTable();
        pool.compact();
    }

    public final CopyContext getContext() {
        // Throws NullPointerException when no locking context has been set, because source is then
        // null.
        return source.getContext();
    }

    @Override
    protected Mutable createInstance(CopyContext cc) {
        return new WorkbookView(this,  cc);
    }

    @Override
    protected void copyContent(Const srcBase, CopyContext cc, CopyHelper ch) {
        WorkbookView that = (WorkbookView) srcBase;
        ch.getFieldCopier().copy(
            that.settings, settings,  cc);
        CopyHelper.Copier copier = ch.getCopier();
        copier.copy(
            that.pool, pool,  cc);
        copier.copy(
            that.items, items,  cc); // copy list of workbooks
        // Arrays and primitives come back as new values from the copier, so the fields are
        // reassigned; the base content is copied last.
        lastIndices = copier.copy(
            that.lastIndices, lastIndices,  cc);
        pageIndex = copier.copy(
            that.pageIndex, pageIndex,  cc);
        pageCount = copier.copy(
            that.pageCount, pageCount,  cc);
        super.copyContent(srcBase, cc, ch);
    }

    public void add(Workbook item) {items.add(item);}

    public void insert(Workbook item, int index, ContentSource file) {
        add(item);
    }

    void addView(SheetView sheet) {
        // Scans from the end for a free slot. When every slot is full, for example both of the two
        // initial slots, the array grows to 4, the sheet goes into index 2, and index 3 stays
        // free.
        for (int i=views.length;i-- > 0;)
            if (views[i] == null) {
                views[i] = sheet;
                return;
            }

        SheetView[] temp = new SheetView[views.length + 2];
        System.arraycopy(views, 0, temp, 0, views.length);
        temp[views.length] = sheet;
        views = temp;
    }

    void removeView(SheetView view) {
        // Nulls every slot that holds this view, leaving holes that addView fills later; the array
        // never shrinks.
        for (int i=views.length;i-- > 0;)
            if (views[i] == view)
                views[i] = null;
    }

    /**
     * Matches by identity, not by equals.
     */
    boolean contains(Workbook wb) {return items.containsIdentical(wb);}

    /** Removes a workbook from the list. */
    void remove(Workbook wb) {items.removeElement(wb);}

    /**
     * Refreshes the layers of all views.
     */
    void repaintAll() {
        for (int i=views.length;i-- > 0;)
            if (views[i] != null) {
                views[i].refreshLayers();
            }
    }
}
