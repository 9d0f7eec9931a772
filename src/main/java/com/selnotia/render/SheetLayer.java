/*
 * Keeps, for one layer of a sheet view, a linked list of views built from the top-level drawing
 * objects the layer shows, and paints them. The order of use is sync to build the views, then
 * layout (directly or through prepare) to take their bounds, then setContext, paint and finish for
 * each paint. invalidate and reset only force a new layout, while release hands the views back to
 * the sheet's free lists and forces a new sync.
 */
package com.selnotia.render;

import com.selnotia.drawing.ObjectData;
import com.selnotia.format.Rect;
import com.selnotia.format.ShapeStyle;

/**
 * One of the four layers a sheet view paints its drawing in, each showing the top-level objects of
 * one kind in the order of the drawing: 0 pictures, 1 shapes, 2 groups, 3 charts. A layer made for a
 * printed page shows them all.
 */
public class SheetLayer {

    /** maps the anchor of a top-level object to its place on the sheet, in pixels */
    public interface AnchorMapper {
        void map(ObjectData anchor, Rect output);
    }

    final SheetView sheet;
    /** the layer's index, or -1 for a layer of a printed page */
    final int index;
    final SheetPage page;
    /** the surface the layer paints on while it is painted */
    CanvasContext context;
    /** the view of the top group of the drawing, the owner of the top-level views */
    final GroupView root = new GroupView();
    /** the top-level views of the layer, in the order they are painted */
    private CellView head;
    /**
     * The union of the expanded bounds of the top-level views, as of the last layout.
     */
    private final ShapeStyle bounds = new ShapeStyle();
    /**
     * synced means the views match the drawing and laidOut means their layout and bounds are
     * current; sync clears laidOut, release clears both.
     */
    private boolean synced;
    private boolean laidOut;

    public SheetLayer(SheetView sheet, int index) {
        this.sheet = sheet;
        this.index = index;
        this.page = null;
    }

    public SheetLayer(SheetView sheet, SheetPage page) {
        this.sheet = sheet;
        this.index = -1;
        this.page = page;
    }

    /** the layer that an object of the drawing is shown on */
    static int layerOf(CellModel cell) {
        // Maps the cell's type to a layer index; any type not listed goes to layer 1.
        switch (cell.type) {
            case 3: return 0;
            case 4: return 2;
            case 2: return 3;
            default: return 1;
        }
    }

    boolean shows(CellModel cell) {
        // A page layer, with index -1, shows every object.
        return index < 0 || layerOf(cell) == index;
    }

    public AnchorMapper getAnchorMapper() {
        return sheet.model;
    }

    public void setContext(CanvasContext context) {
        this.context = context;
    }

    /** the rectangle of the sheet the views of the layer cover */
    public ShapeStyle getBounds() {
        return bounds;
    }

    /** brings the views of the layer in line with the objects of the drawing */
    public void sync() {
        // Rebuilds only when not yet synced or when the sheet asks for a refresh; release comes
        // first so the old views return to the free lists before new ones are made.
        if (synced && !sheet.needsRefresh)
            return;
        release();
        CellModel top = sheet.model.getContainer().getRootCell();
        if (top instanceof ShapeGroup) {
            ShapeGroup group = (ShapeGroup) top;
            CellView last = null;
            for (int i = 0; i < group.size(); i++) {
                CellModel cell = group.getChild(i);
                // Objects of other layers and incomplete objects get no view.
                if (!shows(cell) || !cell.isComplete())
                    continue;
                CellView node = build(cell, root);
                // insertAfter gives the new head of the list; passing the last node keeps the
                // views in the drawing's order.
                head = node.insertAfter(head, last);
                last = node;
            }
        }
        synced = true;
        laidOut = false;
    }

    /** a view bound to cell and, for a group, the views of its children */
    private CellView build(CellModel cell, GroupView owner) {
        CellView node = sheet.createNode(cell);
        node.attach(cell, false, this, owner);
        if (node instanceof GroupView && cell instanceof ShapeGroup) {
            ShapeGroup group = (ShapeGroup) cell;
            // Incomplete children are left out at every depth of nesting.
            for (int i = 0; i < group.size(); i++)
                if (group.getChild(i).isComplete())
                    ((GroupView) node).addChild(build(group.getChild(i), (GroupView) node));
        }
        return node;
    }

    /** lays out the views whose layout is obsolete */
    public void prepare() {
        if (!synced)
            sync();
        if (!laidOut)
            layout();
    }

    /** lays out the views of the layer and takes the rectangle they cover */
    public void layout() {
        // An empty layer keeps bounds of 0,0,0,0; the first view sets the bounds outright so that
        // the origin is not drawn into the union.
        bounds.setBounds(0, 0, 0, 0);
        boolean first = true;
        for (CellView n = head; n != null; n = n.getNextNode()) {
            n.layout();
            ShapeStyle b = n.expandBounds(new ShapeStyle());
            if (first)
                bounds.set(b);
            else
                bounds.setBounds(Math.min(bounds.left, b.left), Math.min(bounds.top, b.top),
                        Math.max(bounds.right, b.right), Math.max(bounds.bottom, b.bottom));
            first = false;
        }
        laidOut = true;
    }

    /** marks what the views show obsolete: they are laid out again before the next paint */
    public void invalidate() {
        for (CellView n = head; n != null; n = n.getNextNode())
            n.markDirty();
        laidOut = false;
    }

    /** lets go of the views of the layer, which go back to the free lists of the sheet */
    public void release() {
        CellView n = head;
        head = null;
        while (n != null) {
            // The next node is read before remove and reset, because the node's link is rewritten
            // when it goes onto a free list.
            CellView next = n.getNextNode();
            n.remove(n);
            n.reset();
            // Groups go onto the flagged list and views without a shape onto the plain list; views
            // with a shape are not pooled.
            if (n instanceof GroupView) {
                n.setNextNode(sheet.flaggedNodes);
                sheet.flaggedNodes = n;
            } else if (n.getShape() == null) {
                n.setNextNode(sheet.plainNodes);
                sheet.plainNodes = n;
            }
            n = next;
        }
        synced = false;
        laidOut = false;
    }

    /** resets the layout of the views of the layer */
    public void reset() {
        for (CellView n = head; n != null; n = n.getNextNode())
            n.markDirty();
        laidOut = false;
    }

    /** brings the views of a page layer up to date */
    public void update() {
        // Clearing synced forces a rebuild even when the sheet asks for no refresh, and the layout
        // runs whatever its state.
        synced = false;
        sync();
        layout();
    }

    /** paints the views of the layer that meet the rectangle given on the layer's surface */
    public void paint(int x, int y, int w, int h) {
        // Without a context, as after finish, painting does nothing.
        if (context == null)
            return;
        for (CellView n = head; n != null; n = n.getNextNode()) {
            ShapeStyle b = n.getHitBounds();
            // Only views with a painter whose hit bounds meet the rectangle from (x,y) to
            // (x+w,y+h) are painted, in list order.
            if (n.getPainter() != null && b.intersects(x, y, x + w, y + h))
                n.getPainter().paint(context, n);
        }
    }

    /** ends a paint of the layer: the surface is let go */
    public void finish() {
        context = null;
    }
}
