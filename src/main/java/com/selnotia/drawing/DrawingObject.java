/*
 * Base of sheet shapes that carries the state a drawing part gives an object, kept between reading
 * and writing it: links, ids, the transform, the edit-as mode and the client anchor read. Every
 * instance is treated as a Shape through shape(). The inner Layout converts the shape's own
 * anchor, whose offsets are fractions of a cell, to and from cells plus EMU offsets using the
 * sheet's sizes; Absolute maps an EMU rectangle onto cells through Layout; setClientAnchor and
 * applyAnchor both end in place, which sets the shape's anchor. kindOf maps OBJ types to the KIND
 * constants.
 */
package com.selnotia.drawing;

import com.selnotia.font.AnchorOffsets;
import com.selnotia.font.Bounds;
import com.selnotia.font.Rect;
import com.selnotia.ss.ClientAnchor;
import com.selnotia.ss.EditAsSetting;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.SheetDrawing;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.RelationshipSet;

/**
 * A drawing object as a sheet's object list tells them apart: its kind, an auto shape, chart,
 * picture, comment or form control.
 */
public abstract class DrawingObject extends com.selnotia.render.CellModel {

    /**
     * Values compared with the inherited type field by label and isSkipped.
     */
    public static final short KIND_SHAPE = 1;
    public static final short KIND_CHART = 2;
    public static final short KIND_PICTURE = 3;
    public static final short KIND_COMMENT = 4;
    public static final short KIND_CONTROL = 5;


    /** the settings a drawing part gives the object, kept to be written back */
    public String macro;
    public String textLink;
    public String description;
    public Boolean hidden;
    /** the object's hyperlink: its target, its type (0 a place in the book, 1 a URL, 3 a file, 4 a relative file) and its tip */
    public String linkTarget;
    /**
     * -1 until a link type is set, which is none of the listed types.
     */
    public int linkType = -1;
    public String linkTooltip;
    /** set when the object is written from the model rather than from the XML kept when it was read */
    public Boolean pictureFlag;
    /** relationships that the XML kept with the object refers to */
    public RelationshipSet relations;
    /** places the object by the cells and offsets of a drawing part */
    public Layout layout = new Layout();
    /** the text body the text of a drawing part is read into */
    public Text textBody = new Text();
    /**
     * Created on the first call to idInfo(); while it is null, getId falls back to the object id.
     */
    private IdInfo idInfo;
    private Transform transform = new Transform();
    /**
     * Null until getEditAs or setEditAs; getClientAnchor takes null as no setting given.
     */
    private EditAsSetting editAs;
    /**
     * The anchor read from a drawing part, copied in by setClientAnchor; null for objects made in
     * the model.
     */
    private ClientAnchor clientAnchor;

    /** only shapes are drawing objects */
    DrawingObject()
    {
    }

    /** gives a copy made by clone settings of its own, bound to it; the copy gets an id of its own */
    void detachCopy()
    {
        // Layout and Text are inner classes bound to the object that made them, so a clone needs
        // its own or they would keep working on the original.
        layout = new Layout();
        textBody = new Text();
        // The copy gets a new Transform that holds the same Rect object.
        Rect rect = transform.getRect();
        transform = new Transform();
        transform.setRect(rect);
        // Only opacity is copied; the new IdInfo has id 0, so getId falls back to the copy's
        // object id plus one.
        if (idInfo != null) {
            IdInfo copy = new IdInfo();
            copy.opacity = idInfo.opacity;
            idInfo = copy;
        }
        if (editAs != null) {
            EditAsSetting copy = new EditAsSetting();
            copy.setMode(editAs.getMode());
            editAs = copy;
        }
        // Dropping the read anchor makes getClientAnchor build a fresh one from the edit-as mode.
        clientAnchor = null;
    }

    private Shape shape()
    {
        // Throws ClassCastException for any instance that is not a Shape.
        return (Shape) this;
    }

    public abstract String getName();

    public abstract void setName(String name);

    public abstract boolean hasText();

    /** the id a drawing part gives the object: the one read with it, else one after its object id */
    public int getId()
    {
        // Example: no IdInfo and object id 4 gives 5; a read id of 0 or below falls back the same
        // way.
        return idInfo != null && idInfo.id > 0 ? idInfo.id : shape().info.id + 1;
    }

    /**
     * the name of an object of its kind numbered index, as a sheet's objects are named: "Chart 2",
     * "Picture 3", "Group 4", a shape by its kind ("Rectangle 5", "Oval", "Line", "TextBox"), else
     * "AutoShape 6"
     */
    @Override
    public String label(int index)
    {
        // Chart and picture come before grouping, and grouping before the shape kind: a shape that
        // is not a group, of kind 1, numbered 2 gives "Oval 2", and kind 7 gives "AutoShape 2".
        String[] shapes = { "Rectangle", "Oval", "Line", "TextBox" };
        String name = type == KIND_CHART ? "Chart" : type == KIND_PICTURE ? "Picture" : shape().isGroup() ? "Group"
                : kind >= 0 && kind < shapes.length ? shapes[kind] : "AutoShape";
        return name + " " + index;
    }

    /** the transform (xfrm) a drawing part gives the object */
    public Transform getTransform()
    {
        return transform;
    }

    public IdInfo idInfo()
    {
        if (idInfo == null)
            idInfo = new IdInfo();
        return idInfo;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    /** whether a drawing part leaves the object out: a removed one, one without an anchor, comments and form controls (written as VML) */
    public boolean isSkipped()
    {
        Shape shape = shape();
        return shape.isDeleted() || shape.getAnchor() == null || type == KIND_COMMENT || type == KIND_CONTROL;
    }

    public void clearText()
    {
        // Leaves the shape with no text object at all, not with empty text.
        shape().text = null;
    }

    public EditAsSetting getEditAs()
    {
        // Made with default settings on first use, after which getClientAnchor treats the object
        // as having an edit-as setting.
        if (editAs == null)
            editAs = new EditAsSetting();
        return editAs;
    }

    public void setEditAs(EditAsSetting editAs)
    {
        this.editAs = editAs;
    }

    /**
     * The anchor as a drawing part writes it: the one read with the object, or a new one; an
     * edit-as setting given to the object makes it fixed in size unless the object moves and sizes
     * with its cells, and fixed in place when absolute.
     */
    public ClientAnchor getClientAnchor()
    {
        // With a read anchor and no edit-as setting, the stored anchor itself is returned
        // unchanged, so changes to the result alter it.
        ClientAnchor anchor = clientAnchor != null ? clientAnchor : getClientAnchorMutable();
        // Otherwise the flags follow the edit mode: two-cell leaves both false, absolute sets
        // both, any other mode fixes only the size; getEditAs creates a setting here when there is
        // none.
        if (editAs != null || clientAnchor == null) {
            EditAsSetting.EditAS mode = getEditAs().getMode();
            anchor.fixedSize = mode != EditAsSetting.TWO_CELL;
            anchor.fixedPosition = mode == EditAsSetting.ABSOLUTE;
        }
        return anchor;
    }

    /** a client anchor of the object's own, for layout.fillAnchor to fill */
    public ClientAnchor getClientAnchorMutable()
    {
        // Returns a new anchor on every call and keeps none.
        return new ClientAnchor();
    }

    /**
     * Takes the anchor read from a drawing part; with a fixed size the object ends where its size
     * takes it, counted from its top left cell.
     */
    public void setClientAnchor(ClientAnchor anchor)
    {
        // Copying keeps later changes to the caller's anchor away from the stored one.
        clientAnchor = new ClientAnchor();
        clientAnchor.setArea(anchor.getFromColumn(), anchor.getToColumn(), anchor.getFromRow(), anchor.getToRow());
        clientAnchor.width = anchor.width;
        clientAnchor.height = anchor.height;
        clientAnchor.fixedSize = anchor.fixedSize;
        clientAnchor.fixedPosition = anchor.fixedPosition;
        ObjectData data = shape().getAnchor();
        // An anchor that moves and sizes with its cells, or a shape without an anchor, keeps its
        // current placement.
        if (!anchor.fixedSize || data == null)
            return;
        WorksheetImpl sheet = layout.sheet();
        // The first cell and its offsets come from the shape's current anchor; only the end comes
        // from the read anchor.
        EmbeddedObject placed = new EmbeddedObject(data.getFirstRow(), data.getFirstColumn(), anchor.getToRow(), anchor.getToColumn());
        placed.firstColumnOffset = (short) data.getFirstColumnOffset();
        placed.firstRowOffset = (short) data.getFirstRowOffset();
        // End offsets come in pixels and are turned into EMU as long at 9525 each: 32 pixels in a
        // 64-pixel column is 304800 EMU, an offset of 512.
        placed.lastColumnOffset = layout.columnOffset(sheet, anchor.getToColumn(), anchor.toColumnPixels * 9525L);
        placed.lastRowOffset = layout.rowOffset(sheet, anchor.getToRow(), anchor.toRowPixels * 9525L);
        place(placed);
    }

    /** moves the object to placed; an anchor of its own of another kind (a chart's) is moved there, keeping its kind */
    private void place(EmbeddedObject placed)
    {
        ObjectData current = shape().getAnchor();
        // Only a proper subclass of EmbeddedObject is reset in place and set again; a plain
        // EmbeddedObject or any other anchor type is replaced by placed.
        if (current instanceof EmbeddedObject && current.getClass() != EmbeddedObject.class) {
            ((EmbeddedObject) current).reset(placed);
            shape().setAnchor(current);
        } else
            shape().setAnchor(placed);
    }

    /** the id, name and opacity a drawing part gives the object */
    public class IdInfo
    {
        /**
         * Package-private so getId can read it; 0 or below counts as unset.
         */
        int id;
        /**
         * Fully opaque until a drawing part gives another value.
         */
        private double opacity = 1;

        public void setId(int id)
        {
            this.id = id;
        }

        public void setName(String name)
        {
            // Names the outer object, not the IdInfo.
            DrawingObject.this.setName(name);
        }

        public double getOpacity()
        {
            return opacity;
        }

        public void setOpacity(double opacity)
        {
            this.opacity = opacity;
        }
    }

    /** the place and size (in EMU) a drawing part's transform gives the object, null when it gives none */
    public static class Transform
    {
        private Rect rect;

        public Rect getRect()
        {
            return rect;
        }

        public void setRect(Rect rect)
        {
            this.rect = rect;
        }
    }

    /** the text body of the object, as a text body of a drawing part is read into it */
    public class Text
    {
        public TextBox getBodyProps()
        {
            // Makes a new TextBox on the shape at every call.
            return new TextBox(shape());
        }
    }

    /**
     * Converts between the object's anchor, whose offsets are 1/1024 of a column's width and 1/256
     * of a row's height, and the cells and EMU offsets (9525 to a pixel) of a drawing part.
     */
    public class Layout
    {
        WorksheetImpl sheet()
        {
            // Sheet sizes are used only when the owning drawing is a SheetDrawing; otherwise the
            // result is null and default sizes apply.
            DrawingContainer owner = shape().owner;
            return owner instanceof SheetDrawing ? ((SheetDrawing) owner).getSheet() : null;
        }

        double columnPixels(WorksheetImpl sheet, int col)
        {
            // Without a sheet a column counts as 64 pixels; with one, its width over 256 times the
            // book's character width in pixels, at least 1 so offsets never divide by zero.
            return sheet == null ? 64 : Math.max(1.0, sheet.getColWidth(col) / 256.0 * sheet.book.getCharPixels());
        }

        double rowPixels(WorksheetImpl sheet, int row)
        {
            // Without a sheet a row counts as 20 pixels; with one, its height divided by 15, at
            // least 1.
            return sheet == null ? 20 : Math.max(1.0, sheet.getRowHeight(row) / 15.0);
        }

        short columnOffset(WorksheetImpl sheet, int col, long emu)
        {
            // EMU to pixels, then to 1/1024 of the column, clamped to 0..1023: 304800 EMU in a
            // 64-pixel column is 32 pixels and gives 512.
            return (short) Math.max(0, Math.min(1023, Math.round(emu / 9525.0 * 1024 / columnPixels(sheet, col))));
        }

        short rowOffset(WorksheetImpl sheet, int row, long emu)
        {
            // The same for rows in 1/256, clamped to 0..255: 95250 EMU, 10 pixels, in a 20-pixel
            // row gives 128.
            return (short) Math.max(0, Math.min(255, Math.round(emu / 9525.0 * 256 / rowPixels(sheet, row))));
        }

        /** anchors the object at the cells of anchor with the EMU offsets of offsets */
        public void applyAnchor(ClientAnchor anchor, AnchorOffsets offsets)
        {
            WorksheetImpl sheet = sheet();
            // Each offset is scaled by the size of the cell it lies in, so one EMU offset gives
            // different values in narrow and wide columns.
            EmbeddedObject placed = new EmbeddedObject(anchor.getFromRow(), anchor.getFromColumn(), anchor.getToRow(), anchor.getToColumn());
            placed.firstColumnOffset = columnOffset(sheet, anchor.getFromColumn(), offsets.fromColOffset);
            placed.firstRowOffset = rowOffset(sheet, anchor.getFromRow(), offsets.fromRowOffset);
            placed.lastColumnOffset = columnOffset(sheet, anchor.getToColumn(), offsets.toColOffset);
            placed.lastRowOffset = rowOffset(sheet, anchor.getToRow(), offsets.toRowOffset);
            place(placed);
        }

        /** gives anchor the object's cells and offsets its offsets in EMU */
        public void fillAnchor(ClientAnchor anchor, AnchorOffsets offsets)
        {
            ObjectData data = shape().getAnchor();
            // Without an anchor both arguments are left as they were.
            if (data == null)
                return;
            WorksheetImpl sheet = sheet();
            anchor.setArea(data.getFirstColumn(), data.getLastColumn(), data.getFirstRow(), data.getLastRow());
            // The inverse of columnOffset and rowOffset: 512 in a 64-pixel column gives 512 × 64 ×
            // 9525 / 1024 = 304800 EMU; rounding and clamping keep round trips from being exact.
            offsets.fromColOffset = (int) Math.round(data.getFirstColumnOffset() * columnPixels(sheet, data.getFirstColumn()) * 9525 / 1024);
            offsets.fromRowOffset = (int) Math.round(data.getFirstRowOffset() * rowPixels(sheet, data.getFirstRow()) * 9525 / 256);
            offsets.toColOffset = (int) Math.round(data.getLastColumnOffset() * columnPixels(sheet, data.getLastColumn()) * 9525 / 1024);
            offsets.toRowOffset = (int) Math.round(data.getLastRowOffset() * rowPixels(sheet, data.getLastRow()) * 9525 / 256);
        }

        /** the left, top, right and bottom edges of the object in EMU from the sheet's top left corner */
        long[] toEmu()
        {
            // Expects the shape to have an anchor; data is read without a null check.
            ObjectData data = shape().getAnchor();
            WorksheetImpl sheet = sheet();
            double left = 0, top = 0, right = 0, bottom = 0;
            // Left sums every column before the first plus its offset share, right every column
            // before the last plus its share: first column 1 at offset 512 with 64-pixel columns
            // gives left 96 pixels, 914400 EMU; the work grows with the last column index.
            for (int col = 0; col <= data.getLastColumn(); col++) {
                double w = columnPixels(sheet, col);
                if (col < data.getFirstColumn())
                    left += w;
                else if (col == data.getFirstColumn())
                    left += w * data.getFirstColumnOffset() / 1024;
                if (col < data.getLastColumn())
                    right += w;
                else
                    right += w * data.getLastColumnOffset() / 1024;
            }
            // Rows follow the same pattern with offsets in 1/256.
            for (int row = 0; row <= data.getLastRow(); row++) {
                double h = rowPixels(sheet, row);
                if (row < data.getFirstRow())
                    top += h;
                else if (row == data.getFirstRow())
                    top += h * data.getFirstRowOffset() / 256;
                if (row < data.getLastRow())
                    bottom += h;
                else
                    bottom += h * data.getLastRowOffset() / 256;
            }
            return new long[] { Math.round(left * 9525), Math.round(top * 9525), Math.round(right * 9525), Math.round(bottom * 9525) };
        }

        public Absolute getAbsolute()
        {
            // A new Absolute on every call, bound to this object.
            return new Absolute();
        }
    }

    /** places the object by a rectangle in EMU from the sheet's top left corner */
    public class Absolute
    {
        /** sets the cells of anchor to those the corners of bounds (in EMU) fall in */
        public void toAnchor(ClientAnchor anchor, Bounds bounds)
        {
            WorksheetImpl sheet = layout.sheet();
            // Each corner is split into its cell and the EMU remainder inside that cell.
            int[] left = column(sheet, bounds.left), right = column(sheet, bounds.right);
            int[] top = row(sheet, bounds.top), bottom = row(sheet, bounds.bottom);
            anchor.setArea(left[0], right[0], top[0], bottom[0]);
            AnchorOffsets offsets = new AnchorOffsets();
            offsets.fromColOffset = left[1];
            offsets.toColOffset = right[1];
            offsets.fromRowOffset = top[1];
            offsets.toRowOffset = bottom[1];
            // applyAnchor reads back the cells just set on anchor, converts the remainders and
            // moves the object.
            layout.applyAnchor(anchor, offsets);
        }

        private int[] column(WorksheetImpl sheet, long emu)
        {
            int col = 0;
            // Subtracts column widths while the rest still fills the current column, stopping at
            // 16383: 952500 EMU over 64-pixel columns of 609600 each gives column 1 with 342900
            // left; at the cap the rest may exceed the column and columnOffset clamps it to 1023,
            // and a negative position gives column 0 with offset 0.
            for (long w; emu >= (w = Math.round(layout.columnPixels(sheet, col) * 9525)) && col < 16383; col++)
                emu -= w;
            return new int[] { col, (int) emu };
        }

        private int[] row(WorksheetImpl sheet, long emu)
        {
            int row = 0;
            // Rows stop at 1048575 the same way, and rowOffset clamps the rest to 255.
            for (long h; emu >= (h = Math.round(layout.rowPixels(sheet, row) * 9525)) && row < 1048575; row++)
                emu -= h;
            return new int[] { row, (int) emu };
        }
    }

    /** the kind of an object of the OBJ type objectType */
    public static short kindOf(short objectType)
    {
        // OBJ types 7 and 11 to 20 count as controls, and 5, 8 and 25 as chart, picture and
        // comment; anything else is a shape.
        switch (objectType) {
            case 5:
                return KIND_CHART;
            case 8:
                return KIND_PICTURE;
            case 25:
                return KIND_COMMENT;
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return KIND_CONTROL;
            default:
                return KIND_SHAPE;
        }
    }
}
