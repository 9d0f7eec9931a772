/*
 * Adds shapes to a sheet's drawing. createAnchor turns column and row positions into an
 * EmbeddedObject, and addObject picks a class from the kind's object type: a note, a text box, a
 * form control or a generic shape. Form controls made as FORM_CONTROL are returned without being
 * added, and the caller adds them through add once their type is set. refresh reindexes every
 * shape of the drawing, and addChart hands chart creation to the drawing itself.
 */
package com.selnotia.ss;

import com.selnotia.drawing.AutoShapeType;
import com.selnotia.drawing.NoteShape;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.TextBoxShape;

/**
 * The drawing of a sheet as the book adds shapes to it: anchors placed by column and row positions,
 * and comments, auto shapes, pictures and form controls of the kinds AutoShapeType names.
 */
public class DrawingLayer {

    private final WorksheetImpl sheet;

    public DrawingLayer(WorksheetImpl sheet)
    {
        this.sheet = sheet;
    }

    public WorksheetImpl getSheet()
    {
        return sheet;
    }

    /**
     * an anchor whose corners are at column and row positions: the whole part is the cell, the
     * fraction the offset into it
     */
    public ShapeAnchor createAnchor(double left, double top, double right, double bottom)
    {
        EmbeddedObject anchor = new EmbeddedObject();
        // min and max put the corners in order, so reversed input still works: (3, 2, 1, 5)
        // becomes columns 1 to 3 and rows 2 to 5.
        anchor.setBounds(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
        return anchor;
    }

    /** adds a shape of the kind at anchor on top of the sheet's drawing */
    public Shape addObject(AutoShapeType kind, ShapeAnchor anchor)
    {
        // The object type, not the shape type, decides which class is built.
        short objectType = kind.getObjectType();
        Shape shape;
        switch (objectType) {
            case NoteShape.OBJECT_TYPE:
                // A note starts with empty text and sits at the anchor's first row and column.
                shape = new NoteShape(anchor.getFirstRow(), anchor.getFirstColumn(), "", anchor);
                break;
            case Shape.OBJ_PICTURE:
                shape = new TextBoxShape(anchor, null);
                break;
            default:
                // Control kinds become FormControls and return from inside this branch, so they
                // never reach addShape.
                if (com.selnotia.drawing.DrawingObject.kindOf(objectType) == com.selnotia.drawing.DrawingObject.KIND_CONTROL) {
                    FormControl control = new FormControl(sheet, (com.selnotia.drawing.ShapeRecord) null);
                    control.controlType = objectType;
                    control.setAnchor(anchor);
                    // a form control joins the drawing once its caller has given it its type
                    if (kind != ControlTypes.FORM_CONTROL)
                        sheet.getDrawingMain().add(control);
                    // A FORM_CONTROL control is returned unattached; the caller must set its type
                    // and then call add.
                    return control;
                }
                // Every other kind becomes a generic shape that carries both the object type and
                // the kind's shape type.
                shape = new com.selnotia.drawing.ShapeObject(objectType, kind.getShapeType(), anchor);
                break;
        }
        sheet.getDrawingMain().addShape(shape);
        return shape;
    }

    /** the drawing of the sheet */
    public com.selnotia.drawing.DrawingContainer getContainer()
    {
        return sheet.getDrawingMain();
    }

    /** adds a form control made for the sheet, once it has its type */
    public void add(FormControl control)
    {
        sheet.getDrawingMain().add(control);
    }

    /** files every shape of the drawing again under the cells it covers */
    public void refresh()
    {
        SheetDrawing drawing = sheet.getDrawingMain();
        for (int i = 0; i < drawing.getCount(); i++) {
            // Each shape is reindexed twice, first with true and then with false.
            drawing.reindex(drawing.getShape(i), true);
            drawing.reindex(drawing.getShape(i), false);
        }
    }

    /** adds a chart at anchor; the drawing of a chart sheet keeps only its latest chart */
    public ChartModel addChart(ShapeAnchor anchor)
    {
        return (ChartModel) sheet.getDrawingMain().addObjectVariant(ChartModel.OBJECT_TYPE, anchor);
    }
}
