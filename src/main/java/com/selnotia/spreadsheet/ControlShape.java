/*
 * Represents a drop-down form control shape tied to a worksheet. Copies go through createCopy,
 * keep the same sheet and start without a context. createRenderer hands out a surface whose only
 * job is to record the context it is given, and getContext then reports that context.
 */
package com.selnotia.spreadsheet;

import com.selnotia.h.PrintSurface;
import com.selnotia.render.Anchor;
import com.selnotia.render.ShapeObject;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;

/**
 * A drop-down list form control in the drawing of a sheet (an OBJ record of object type 20): a box
 * with a button that opens its list, placed at its anchor.
 */
public class ControlShape extends ShapeObject {

    private WorksheetImpl sheet;
    private LockingContext context;

    public ControlShape(WorksheetImpl sheet, Anchor anchor) {
        super(anchor);
        this.sheet = sheet;
    }

    protected ControlShape(ControlShape orig, CopyContext info) {
        super(orig, info);
        sheet = orig.sheet;
    }

    @Override
    protected Mutable createCopy(CopyContext info) {
        return new ControlShape(this, info);
    }

    public WorksheetImpl getSheet() {
        return sheet;
    }

    /** the surface the control is printed on: it keeps the session context the control is drawn in */
    @Override
    public PrintSurface createRenderer() {
        // Every print through the returned surface overwrites the field, so getContext gives the
        // most recent context, or null before any print.
        return c -> context = c;
    }

    public LockingContext getContext() {
        return context;
    }

    @Override
    public String label(int index) {
        return Messages.format("Drop Down %1", Integer.toString(index));
    }
}
