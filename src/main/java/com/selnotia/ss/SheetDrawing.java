/*
 * Keeps a sheet's drawing shapes and mirrors each change into the sheet's drawing host: adding a
 * shape registers it, removing one unregisters it, and reindex files it into or out of the host's
 * index. Copying takes two steps: newInstance makes an empty drawing on the host and drawing group
 * that the copy context maps to, and copy fills it with shape copies without registering them.
 * registerAll later files those shapes with the sheet in place of the source's shapes. A drawing
 * without a host keeps its shapes but files nothing.
 */
package com.selnotia.ss;

import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.DrawingGroup;
import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;

/**
 * The main drawing of a sheet: its pictures, shapes and charts. Shapes added or removed are
 * registered with the sheet's drawing host, which indexes them by object id; the drawing is
 * copied with its sheet.
 */
public class SheetDrawing extends DrawingContainer implements Shared {

    private final WorksheetImpl.RangeUpdate host;
    private final DrawingGroup group;
    /**
     * Set by setChartSheet, attach or copy; while true, a new chart from addObjectVariant is kept
     * as the first shape.
     */
    private boolean chartSheet;
    private Object chart;

    public SheetDrawing(WorksheetImpl.RangeUpdate host, DrawingGroup group) {
        // A null host is allowed: getSheet then returns null, and registering, unregistering and
        // indexing are skipped.
        this.host = host;
        this.group = group;
    }

    /** The sheet whose drawing this is, or null for a drawing without a sheet. */
    public WorksheetImpl getSheet() {
        return host == null ? null : host.getWorksheet();
    }

    /** a chart sheet's drawing holds its chart as the first shape */
    public void setChartSheet(boolean chartSheet) {
        this.chartSheet = chartSheet;
    }

    /**
     * Ties the drawing to the chart it is read or written with: its shapes then stand on that
     * chart, as the shapes of a chart sheet do.
     */
    public void attach(Object chart) {
        this.chart = chart;
        chartSheet = true;
    }

    /** Unties the drawing from <code>chart</code> again. */
    public void detach(Object chart, int flags) {
        // Only the chart the drawing is tied to is released; any other chart leaves it tied, and
        // the chart-sheet flag stays set either way.
        if (this.chart == chart)
            this.chart = null;
    }

    /** The chart the drawing is tied to, or null. */
    public Object getChart() {
        return chart;
    }

    @Override
    public void addShape(Shape shape, ShapeGroup group) {
        super.addShape(shape, group);
        // Registers only the shape passed in, not the members of a group; registerAll walks groups
        // itself.
        if (host != null)
            host.register(shape);
    }

    @Override
    public boolean removeShape(Shape shape) {
        // A shape of another drawing, or of none, is refused with false before the host is
        // touched.
        if (shape.owner != this)
            return false;
        if (host != null)
            host.unregister(shape);
        return super.removeShape(shape);
    }

    /**
     * files every shape of the drawing with its sheet, in place of the shapes of another drawing
     * that the sheet's object list and index took over (those of the sheet a copy was made from)
     */
    public void registerAll() {
        WorksheetImpl sheet = getSheet();
        if (host == null || sheet == null)
            return;
        // Slots holding shapes owned by another drawing are set to null rather than removed, so
        // the other listed objects keep their positions; indexed ones also leave the fragment
        // index.
        for (int i = 0; i < sheet.objectList.size(); i++) {
            Object listed = sheet.objectList.get(i);
            if (listed instanceof Shape && ((Shape) listed).owner != this) {
                sheet.objectList.set(i, null);
                if (((Shape) listed).isIndexed())
                    sheet.fragmentIndex.remove(((Shape) listed).info.getIndexEntry());
            }
        }
        // Every top-level shape is then registered, descending into groups so that nested shapes
        // are filed too.
        for (int i = 0; i < getCount(); i++)
            register(getShape(i));
    }

    private void register(Shape shape) {
        host.register(shape);
        if (shape.isGroup())
            for (int i = 0; i < ((ShapeGroup) shape).size(); i++)
                register(((ShapeGroup) shape).get(i));
    }

    /** takes shape out of (remove) or files it into the sheet's index under the cells it covers */
    public void reindex(Shape shape, boolean remove) {
        if (host == null)
            return;
        if (remove)
            host.removeFromIndex(shape);
        else
            host.addToIndex(shape);
    }

    /** removes shape from this drawing, wherever it is in the group tree */
    public boolean remove(Shape shape) {
        return removeShape(shape);
    }

    /** adds a shape of the OBJ type objectType at anchor on top of the drawing */
    public Shape addObject(short objectType, ObjectData anchor) {
        // A picture goes through addDefault; any other type gets a ShapeObject whose shape type is
        // derived from the object type.
        if (objectType == Shape.OBJ_PICTURE)
            return addDefault(anchor);
        Shape shape = new com.selnotia.drawing.ShapeObject(objectType, Shape.shapeTypeOf(objectType), anchor);
        addShape(shape);
        return shape;
    }

    /** adds a chart at anchor; a chart sheet's drawing takes only one, as its first shape */
    public Shape addObjectVariant(short objectType, ObjectData anchor) {
        Shape shape = objectType == ChartModel.OBJECT_TYPE ? new ChartModel(anchor) : new com.selnotia.drawing.ShapeObject(objectType, Shape.shapeTypeOf(objectType), anchor);
        // On a chart sheet a new chart replaces a chart already in front: the shapes present
        // before it are collected, the chart is added, then each collected shape is passed again
        // to the root's add so that it comes after the chart. Elsewhere the shape is simply added
        // on top.
        if (chartSheet && shape instanceof ChartModel) {
            if (getCount() > 0 && getShape(0) instanceof ChartModel)
                removeShape(getShape(0));
            Shape[] rest = new Shape[getCount()];
            for (int i = 0; i < rest.length; i++)
                rest[i] = getShape(i);
            addShape(shape);
            for (Shape s : rest)
                getRoot().add(s);
        } else
            addShape(shape);
        return shape;
    }

    /** adds a shape of a drawing part at the top level */
    public void add(com.selnotia.drawing.DrawingObject object) {
        addShape((Shape) object);
    }

    public Shape get(int index) {
        return getShape(index);
    }

    /** adds a picture at anchor */
    public Shape addDefault(ObjectData anchor) {
        Shape shape = new com.selnotia.drawing.TextBoxShape(anchor, null);
        addShape(shape);
        return shape;
    }

    public Const clone(CopyContext ctx) {
        // newInstance picks the target host and group, and copy then fills the new drawing.
        SheetDrawing copy = (SheetDrawing) newInstance(ctx);
        copy.copy(this, ctx);
        return copy;
    }

    public int compare(Const other) {
        // Returns 0 only for the very same object; other drawings are ordered by identity hash
        // code.
        return this == other ? 0 : System.identityHashCode(this) < System.identityHashCode(other) ? -1 : 1;
    }

    public int compare(Const other, CollateInfo collate) {
        return compare(other);
    }

    public boolean equals(Const other) {
        return this == other;
    }

    public boolean equals(Const other, CopyContext ctx) {
        return this == other;
    }

    public void dispose() {
        // The shapes are removed, and so unregistered from the host, before the drawing leaves its
        // group.
        clear();
        if (group != null)
            group.unregister(this);
    }

    /** removes every shape */
    public void clear() {
        // Removing from the last shape down keeps the indexes of the shapes still to be removed
        // valid.
        for (int i = getCount(); i-- > 0; )
            removeShape(getShape(i));
    }

    /**
     * a new empty drawing on the host the copy context maps this drawing's host to, in the matching
     * drawing group of that host's book
     */
    public Mutable newInstance(CopyContext ctx) {
        WorksheetImpl.RangeUpdate target = host;
        // The context's own copy of the host is used when it has one; otherwise a sheet copy whose
        // source is this host's sheet supplies the target sheet's model; otherwise the copy stays
        // on the same host, a null host included.
        if (host != null && host.hasCopy(ctx))
            target = (WorksheetImpl.RangeUpdate) host.getCopy(ctx);
        else if (host != null && ctx instanceof com.selnotia.ss.CopyContext
                && ((com.selnotia.ss.CopyContext) ctx).getSourceSheet() == host.getWorksheet() && ((com.selnotia.ss.CopyContext) ctx).hasTargetSheet())
            // a sheet being copied: its drawing goes to the copy the context maps the sheet to
            target = ((com.selnotia.ss.CopyContext) ctx).getTargetSheet().getModel();
        DrawingGroup targetGroup = group;
        // Only a copy into another book changes the group: a drawing in the source book's shared
        // group goes to the target book's shared group, and any other drawing goes to the target
        // book's drawing group.
        if (target != host) {
            Workbook from = host.getWorksheet().book;
            Workbook to = target.getWorksheet().book;
            if (from != to)
                targetGroup = from.hasSharedDrawingGroup() && group == from.getSharedDrawingGroup() ? to.getSharedDrawingGroup() : to.getDrawingGroup();
        }
        SheetDrawing copy = new SheetDrawing(target, targetGroup);
        // The copy joins its group at once, before it holds any shapes.
        if (targetGroup != null)
            targetGroup.register(copy);
        return copy;
    }

    /** replaces the shapes of this drawing with copies of the shapes of other */
    public void copy(Const other, CopyContext ctx) {
        SheetDrawing src = (SheetDrawing) other;
        // The old shapes are removed, and so unregistered, first; the chart-sheet flag is copied
        // but the attached chart is not.
        clear();
        chartSheet = src.chartSheet;
        // the copies are filed with the sheet by registerAll once the sheet holds this drawing
        for (int i = 0; i < src.getCount(); i++)
            super.addShape(src.getShape(i).copyShape(), null);
    }

    public void shrink() {
        getRoot().shrink();
    }
}
