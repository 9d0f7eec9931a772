/*
 * Wraps one Shape together with the sheet whose drawing owns it, giving it the interface a sheet
 * uses for its objects; several getters return that same shape. Format changes are gathered in a
 * ShapeProperties created on demand, and they reach the shape only when applyFormat is called.
 * next walks the sheet's objects by asking the sheet for the one after this shape's id.
 */
package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeProperties;
import com.selnotia.drawing.PictureObject;
import com.selnotia.util.InvalidArgumentException;

/**
 * A drawing object of a sheet as the sheet lists it: its shape, and the next object of the sheet
 * in id order.
 */
public class RowAccessor {

    private final WorksheetImpl sheet;
    private final Shape shape;
    /**
     * Created on the first getFormatRecord call; null until then.
     */
    private ShapeProperties format;

    public RowAccessor(WorksheetImpl sheet, Shape shape)
    {
        this.sheet = sheet;
        this.shape = shape;
    }

    /** the entry of object in the list of the sheet whose drawing holds it */
    public RowAccessor(DrawingObject object)
    {
        // Casts object to Shape, so any other kind of DrawingObject throws ClassCastException
        // here.
        this(sheetOf((Shape) object), (Shape) object);
    }

    private static WorksheetImpl sheetOf(Shape shape)
    {
        // A shape whose owner is not a SheetDrawing gets no sheet, and next then returns null.
        return shape.owner instanceof SheetDrawing ? ((SheetDrawing) shape.owner).getSheet() : null;
    }

    /** whether a sheet can add objects of the type, 0 to 7 */
    public static boolean isSupportedType(short type)
    {
        return type >= 0 && type <= 7;
    }

    public Shape getDrawing()
    {
        return shape;
    }

    public Shape getShape()
    {
        return shape;
    }

    /**
     * the type of the object in the numbering addGRObject takes (4 is a chart, 7 a picture), or -1
     * for objects of a kind addGRObject does not add
     */
    public short getObjectType()
    {
        // Maps the shape's own type codes to the addGRObject numbering; the values 3 and 6 of that
        // numbering are never returned.
        switch (shape.info.type) {
            case 2:
                return 0;
            case 0:
                return 1;
            case 1:
                return 2;
            case ChartModel.OBJECT_TYPE:
                return 4;
            case 3:
                return 5;
            case Shape.OBJ_PICTURE:
                return 7;
            default:
                return -1;
        }
    }

    /** the next object of the sheet that is not deleted, or null */
    public RowAccessor next()
    {
        return sheet == null ? null : sheet.getNextGRObject(shape.info.id);
    }

    public RowAccessor getNext()
    {
        return next();
    }

    /** the shape whose OfficeArt record holds the object's placement */
    public Shape getShapeRecord()
    {
        return shape;
    }

    /** the format changes of the shape, held until applyFormat */
    public ShapeProperties getFormatRecord()
    {
        // Later calls return the same object, so changes pile up until applyFormat writes them; if
        // this is never called, applyFormat does nothing.
        if (format == null)
            format = new ShapeProperties(shape);
        return format;
    }

    /** writes the format changes into the shape */
    public void applyFormat()
    {
        if (format != null)
            format.apply();
    }

    public String getName()
    {
        return shape.getName();
    }

    public void setName(String name)
    {
        shape.setName(name);
    }

    /** sets the picture file a picture object shows */
    public void setImage(byte[] image) throws InvalidArgumentException
    {
        // Only picture objects take an image; any other shape fails with InvalidArgumentException
        // before anything changes.
        if (!(shape instanceof PictureObject))
            throw new InvalidArgumentException("Not a picture");
        ((PictureObject) shape).setImage(image);
    }

    /** sets the text the object shows */
    public void setText(String text)
    {
        shape.setText(text);
    }
}
