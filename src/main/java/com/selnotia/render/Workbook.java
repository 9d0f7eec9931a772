/*
 * Keeps drawing shapes in a tree rooted at a ShapeGroup, plus a separate list of RegroupItem
 * records, and ties both to a WorkbookView store. The shape creation methods follow the same
 * steps: call prepare() on the options, build and initialize the shape, append it to the end of
 * the root group, then repaint through the store. Removal unlinks the shape, takes it out of the
 * root group, repaints, and then invalidates the options. Copies rebuild the store in the copy
 * constructor and take the state, options and root group in copyFields(). The second constructor
 * leaves the root group unset until attachTable() is called.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;
import com.selnotia.spreadsheet.ChartContext;
import com.selnotia.spreadsheet.ControlShape;
import com.selnotia.format.DrawTarget;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.ContentSource;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedBase;
import com.selnotia.util.SharedConst;

import java.io.InputStream;

/**
 * OfficeArt drawing container: shape tree, shared item storage, and
 * bookkeeping for loading / reconstruction of OfficeArt DG records.
 */
public class Workbook extends SharedBase {
    /**
     * Built with this workbook, copied in copyFields(), and reachable within the package through
     * getState().
     */
    private final DrawingState state = new DrawingState(this);
    private ObjectOptions context;
    /**
     * Holds only records passed to addRecord(); hasItems() reads this list, not the shapes in
     * table.
     */
    private final ObjectArray items;
    /**
     * Root of the shape tree; size(), insert(), getItem() and indexOf() all delegate to it.
     */
    private ShapeGroup table;
    public final WorkbookView store;
    boolean complete;

    public Workbook(ObjectOptions context, WorkbookView store) {
        complete = false;
        items = new ObjectArray(RegroupItem.class);
        this.store = store;
        this.context = context;
        // The root group has no parent group.
        table = new ShapeGroup(this, (ShapeGroup) null);
    }

    /**
     * table stays null here until attachTable() supplies it.
     */
    public Workbook(ObjectOptions context, WorkbookView store, int version, ContentSource input) {
        complete = false;
        items = new ObjectArray(RegroupItem.class);
        this.store = store;
        this.context = context;
    }

    protected Workbook(Workbook other, CopyContext context) {
        super(other, context);
        complete = false;
        items = new ObjectArray(RegroupItem.class);
        // Only the store is copied here; table and context are filled in by copyFields().
        this.store = (WorkbookView) other.store.copy(context);
    }

    void attachTable(ShapeGroup table, ContentSource input) {
        this.table = table;
    }

    @Override
    protected Mutable createMutable(CopyContext context) {
        return new Workbook(this, context);
    }

    public final SharedConst getOwner() {
        return context;
    }

    @Override
    protected Shared toShared(CopyContext context) {
        // The clone is registered with its own copied store before it is returned.
        Workbook workbook = (Workbook) clone(context);
        workbook.store.add(workbook);
        return workbook;
    }

    @Override
    protected void copyFrom(SharedConst shared, CopyContext context, boolean copyChildren) {
        super.copyFrom(shared, context, copyChildren);
        if (copyChildren) {
            Workbook workbook = (Workbook) shared;
            store.copyFrom(workbook.store, context);
        }
    }

    @Override
    protected void copyFields(Const shared, CopyContext context) {
        super.copyFields(shared, context);
        Workbook workbook = (Workbook) shared;
        state.copy(workbook.state, context);
        this.context = workbook.context.copy(context);
        table = (ShapeGroup) com.selnotia.util.CopyHelper.copyOf((Const) workbook.table, context);
    }

    public void append(CellModel model) {
        // The insert position is the current child count, so a group with 3 children receives the
        // model at index 3.
        insert(model, size());
    }

    public void insert(CellModel model, int index) {
        table.insert(model, index);
    }

    public CellModel createItem(short type, Anchor anchor) throws InvalidArgumentException {
        // Runs before the shape is built; release() afterwards repaints every view in the store.
        getContext().prepare();
        BasicShape model = new BasicShape(this, anchor, type);
        model.initialize();
        append(model);
        release();
        return model;
    }
    
    public CellModel createFromRecord(WorksheetImpl sheet, SheetPainter painter, short recordId, Anchor anchor) throws InvalidArgumentException {
        getContext().prepare();
        ShapeObject op =  createByType(sheet,painter,recordId,anchor);
        // createByType() builds a shape only for record ids 5 and 20, so any other id throws here.
        if (op == null) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        op.applyDefaults();
        append(op);
        release();
        return op;
    }
    
    private ShapeObject createByType(WorksheetImpl sheet, SheetPainter painter, short objType, Anchor anchor) {
    	ShapeObject op = null;
    	switch(objType) {
		case 5:
            // A chart is initialized and then given the painter's theme before it is returned.
            ChartContext chart = new ChartContext(sheet, anchor);
            chart.initChart();
            chart.setTheme(painter.getTheme());
            op = chart;
    			break;
		case 20:
		    op = new ControlShape(sheet,anchor);
			break;
		default:
			break;
    	}
    	return op;
    }
    
    public CellModel addNewItem(Anchor anchor) throws InvalidArgumentException {
        getContext().prepare();
        PictureShape model = new PictureShape(this, anchor);
        model.setImage(new ShapeItem(null, false));
        model.initPicture();
        append(model);
        release();
        return model;
    }

    
    static byte[] readAll(InputStream in) {
    	byte[] buffer = null;
    	try {
        	// Reads once into a buffer sized by available(); if read() returns a different count,
        	// for example 7 when 10 were reported, the result is null.
        	int size = in.available();
        	buffer = new byte[size];
        	if (in.read(buffer) != size) {
        		buffer = null;
        	}
		} catch (Exception e) {
			// read errors are ignored
		}
    	return buffer;
    }

    public boolean hasItems() {
        return items.size() > 0;
    }

    public void remove(CellModel model) throws InvalidArgumentException {
        // initItem() runs while the model is still a child, so indexOf() can still find its
        // position.
        initItem(model, true);
        table.children.removeRange(indexOf(model), 1);
        release();
        touch();
    }

    public CellModel findById(int id) {
        int size = size();
        // Scans from the last child back to the first, so the last child with a matching id is
        // returned; an empty group returns null at once.
        do {
            if (--size < 0) {
                return null;
            }
            CellModel model = getItem(size);
            if (id != model.getId()) {
                continue;
            }
            return model;
        } while (true);
    }

    public CellModel findByKey(int key) {
        // Compares against getId() just as findById() does, but returns null when no root group
        // has been attached.
        if (table == null) {
            return null;
        }
        int size = size();
        do {
            if (--size < 0) {
                return null;
            }
            CellModel model = getItem(size);
            if (key != model.getId()) {
                continue;
            }
            return model;
        } while (true);
    }

    public ObjectOptions getContext() {
        return context;
    }

    public ShapeGroup getTable() {
        return table;
    }

    public int size() {
        return table.size();
    }

    void initItem(CellModel model, boolean remove) {
        // Unlinks the model and flags it removed; the options drop the shape only when remove is
        // true.
        model.unlink();
        model.removed = true;
        if (remove) {
            getContext().removeShape(model);
        }
    }

    @Override
    public void dispose() {
        // Removal from the store happens only when the store still holds this workbook;
        // invalidation happens either way.
        if (store.contains(this)) {
            store.remove(this);
        }
        touch();
    }

    public int indexOf(CellModel model) throws InvalidArgumentException {
        return table.indexOfChild(model);
    }

    public void commit() {
        store.commit();
    }

    public CellModel getItem(int index) {
        return table.childAt(index);
    }

    public void refresh() {
        store.refresh();
    }

    public void touch() {
        getContext().invalidate();
    }

    public ObjectArray getItems() {
        return items;
    }

    void addRecord(RegroupItem record, ContentSource input) {
        items.add((Object) record);
    }

    public void linkTable() {
        table.link(store);
    }
    
    public void release() {
        store.repaintAll();
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isComplete() {
        // The flag set by setComplete(true) overrides the check; otherwise every child must be
        // complete, and an empty group counts as complete.
        if (complete) {
            return true;
        }
        for (int i = 0; i < size(); i++) {
            CellModel model = getItem(i);
            if (!model.isComplete()) {
                return false;
            }
        }

        return true;
    }

    public void paintBackground(DrawTarget context, ShapeStyle bounds) {
        
    }

    public void paintForeground(DrawTarget context, ShapeStyle bounds) {
        
    }
    
    DrawingState getState() {
        return state;
    }
    
}
