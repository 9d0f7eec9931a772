/*
 * Keeps the shapes of its drawings in a map from shape id to shape, and register and unregister
 * keep that map in step with each shape's attached flag. It also counts calls to prepare and
 * invalidate for callers that watch for changes. createWorkbook passes this owner to each drawing
 * it makes, so those drawings share the one map; copy gives one owner per copy context.
 */
package com.selnotia.render;

import com.selnotia.util.CopyContext;
import com.selnotia.util.SharedBase;

import java.util.HashMap;

/**
 * The owner of the drawings read from records: it makes the drawing of each drawing record, finds
 * the objects of its drawings by their shape id, and counts the changes made to them.
 */
public class ObjectOptions extends SharedBase {

    /**
     * One shape per id: registering a second shape under a filed id replaces the first in the map
     * without clearing the first one's attached flag.
     */
    private final HashMap<Integer, CellModel> shapes = new HashMap<Integer, CellModel>();
    private int changes;
    private int edits;

    /** the drawing of a drawing record read by reader; id is the drawing id of the record */
    public Workbook createWorkbook(WorkbookView store, int id, RecordReader reader) {
        return new Workbook(this, store, id, reader);
    }

    /** begins a change of a drawing: an object is made or taken out */
    public void prepare() {
        edits++;
    }

    /** notes that a drawing changed */
    public void invalidate() {
        changes++;
    }

    /** the number of changes noted */
    public int getChanges() {
        return changes;
    }

    /** the number of changes begun */
    public int getEdits() {
        return edits;
    }

    /** files shape under its shape id */
    public void register(CellModel shape) {
        shapes.put(shape.getId(), shape);
        shape.attached = true;
    }

    public void unregister(CellModel shape) {
        // Removes the entry only when it still holds this very shape, so a shape whose id another
        // shape has since taken leaves that other one findable; the shape is marked detached
        // either way.
        if (shapes.get(shape.getId()) == shape)
            shapes.remove(shape.getId());
        shape.attached = false;
    }

    /** forgets a shape taken out of its drawing */
    public void removeShape(CellModel shape) {
        unregister(shape);
    }

    /** the shape filed under id, or null */
    public CellModel getShape(int id) {
        return shapes.get(id);
    }

    /** the owner in the copy context: the copy made there before, or a new one registered there */
    public ObjectOptions copy(CopyContext context) {
        // A second call in the same context returns the first copy, so every drawing copied
        // together shares one owner.
        if (hasCopy(context))
            return (ObjectOptions) getCopy(context);
        ObjectOptions copy = new ObjectOptions();
        applyShared(copy, context);
        return copy;
    }
}
