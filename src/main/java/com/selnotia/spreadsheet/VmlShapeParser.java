/*
 * Turns a VML shape into a form control in two calls. createShape records the target sheet in the
 * sheet field and builds an empty FormControl of the ClientData type. parseShape, which depends on
 * that field, fills it in order: initialize, anchor from style, fill color, text box caption, then
 * ClientData. Because ClientData comes last, its Anchor replaces the one derived from style. The
 * finished control is added to the sheet's drawing layer, which is then refreshed.
 */
package com.selnotia.spreadsheet;

import com.selnotia.render.CellModel;
import com.selnotia.ss.ControlModelBase;
import com.selnotia.ss.ControlShape;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.FormControl;
import com.selnotia.ss.LinkRange;
import com.selnotia.ss.TextProps;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads a form control of a VML drawing into the sheet: the control of the type its client data
 * names, placed by its style and by the anchor of its client data, with its fill, its text and the
 * links and values of its client data. Subclasses read the controls of one type their own way.
 */
public class VmlShapeParser {

    /** the sheet that receives the shapes */
    protected WorksheetImpl sheet;

    /** makes the control the client data of child names, for book */
    public CellModel createShape(Element child, WorksheetImpl book) throws InvalidArgumentException {
        // Every later parse method reads this field, so createShape must run before parseShape on
        // the same parser.
        this.sheet = book;
        Element data = XmlUtil.getChildByLocalName(child, "ClientData");
        // A missing ClientData and an unknown ObjectType both give a negative type, and no control
        // is created.
        short type = data == null ? -1 : ControlShape.typeOfName(data.getAttribute("ObjectType"));
        if(type < 0) {
            return null;
        }
        FormControl control;
        int id = getShapeId(child);
        try {
            // Without a numeric shape id the control gets a fresh ShapeAnchor instead of an id.
            control = id != -1 ? new FormControl(sheet, id) : new FormControl(sheet, new ShapeAnchor());
        }
        catch(Exception e) {
            // Any failure while constructing the control is rethrown carrying only its message.
            throw new InvalidArgumentException(e.getMessage());
        }
        control.controlType = type;
        return control;
    }

    /** reads the shape into aShape, made by createShape, and adds it to the sheet */
    public boolean parseShape(Element shape, CellModel aShape, RelationshipSet context, String drawDir)
            throws InvalidArgumentException {
        // Anything not made by createShape is refused without touching the sheet.
        if(!(aShape instanceof FormControl)) {
            return false;
        }
        FormControl control = (FormControl) aShape;
        control.initialize();
        if(XmlUtil.hasAttribute(shape, "style")) {
            parseStyle(shape, control);
        }
        if(XmlUtil.hasAttribute(shape, "fillcolor")) {
            parseFillColor(shape, control);
        }
        Element em = XmlUtil.getChildByLocalName(shape, "textbox");
        if(em != null) {
            parseTextBox(em, control);
        }
        em = XmlUtil.getChildByLocalName(shape, "ClientData");
        if(em != null) {
            parseClientData(em, control);
        }
        sheet.getDrawingLayer().add(control);
        sheet.getDrawingLayer().refresh();
        return true;
    }

    /** the number of a shape id such as _x0000_s1025, or -1 when it has none */
    protected int getShapeId(Element shape) {
        String id = shape.getAttribute("id");
        // For example, "_x0000_s1025" has "_s" at index 6, and the number parsed from index 8 is
        // 1025. An absent id attribute reads as an empty string and gives -1.
        int p = id.lastIndexOf("_s");
        if(p < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(id.substring(p + 2));
        }
        catch(NumberFormatException e) {
            return -1;
        }
    }

    /** places the shape by the position of its style: margin-left, margin-top, width and height in points */
    protected void parseStyle(Element shape, CellModel target) {
        Map<String, String> style = new HashMap<String, String>();
        // For "margin-left:12pt;width:48pt" this yields two entries. Parts with no colon, or a
        // colon first, are skipped.
        for(String part : shape.getAttribute("style").split(";")) {
            int colon = part.indexOf(':');
            if(colon > 0) {
                style.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
            }
        }
        double left = points(style.get("margin-left")), top = points(style.get("margin-top"));
        double width = points(style.get("width")), height = points(style.get("height"));
        // If any of the four lengths is missing or in an unsupported unit, the control keeps
        // whatever anchor it had.
        if(Double.isNaN(left) || Double.isNaN(top) || Double.isNaN(width) || Double.isNaN(height)) {
            return;
        }
        // points to pixels at 96 dots per inch
        double scale = 96 / 72.0;
        // Each result is {index, offset}. Columns and rows are located separately, for the left
        // and right edges and for the top and bottom edges.
        int[] from = cellAt(true, left * scale), to = cellAt(true, (left + width) * scale);
        int[] fromRow = cellAt(false, top * scale), toRow = cellAt(false, (top + height) * scale);
        EmbeddedObject anchor = new EmbeddedObject(fromRow[0], from[0], toRow[0], to[0]);
        anchor.firstColumnOffset = (short) from[1];
        anchor.lastColumnOffset = (short) to[1];
        anchor.firstRowOffset = (short) fromRow[1];
        anchor.lastRowOffset = (short) toRow[1];
        target.setAnchor(anchor);
    }

    /** a length in points (pt, in or px), NaN when it is missing or in another unit */
    private static double points(String value) {
        if(value == null) {
            return Double.NaN;
        }
        try {
            if(value.endsWith("pt")) {
                return Double.parseDouble(value.substring(0, value.length() - 2));
            }
            if(value.endsWith("in")) {
                // 72 points to the inch; for px, 0.75 points each.
                return Double.parseDouble(value.substring(0, value.length() - 2)) * 72;
            }
            if(value.endsWith("px")) {
                return Double.parseDouble(value.substring(0, value.length() - 2)) * 0.75;
            }
        }
        catch(NumberFormatException e) {
            return Double.NaN;
        }
        return Double.NaN;
    }

    /** the column (or row) a pixel position falls in and the offset into it, in 1/1024 (1/256) of its size */
    private int[] cellAt(boolean columns, double pixels) {
        int index = 0;
        while(true) {
            // Column width is in 1/256 of a character and is scaled by the book's character
            // pixels; row height is divided by 15 to get pixels.
            double size = columns ? sheet.getColWidth(index) / 256.0 * sheet.book.getCharPixels() : sheet.getRowHeight(index) / 15.0;
            // Stops inside the cell that holds the position, or at the last column 16383 or last
            // row 1048575. For example, with 56-pixel columns, 70 pixels skip column 0 and leave
            // 14 in column 1, giving an offset of 14 / 56 * 1024 = 256.
            if(pixels < size || index >= (columns ? 16383 : 1048575) || size <= 0 && index > 0 && pixels <= 0) {
                return new int[] {index, size <= 0 ? 0 : (int) (pixels / size * (columns ? 1024 : 256))};
            }
            pixels -= size;
            index++;
        }
    }

    /** fills the shape with the colour of its fillcolor attribute (#rrggbb), kept as the OfficeArt fill colour */
    protected void parseFillColor(Element shape, CellModel target) {
        String color = shape.getAttribute("fillcolor").trim();
        if(color.startsWith("#") && color.length() >= 7) {
            int rgb = Integer.parseInt(color.substring(1, 7), 16);
            // Reorders #rrggbb into 0xBBGGRR; for example, #FF8000 becomes 0x0080FF.
            target.setProperty(0x181, (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF);
        }
    }

    /** gives the shape the text of its text box; a control takes it as its caption */
    protected void parseTextBox(Element textbox, CellModel target) {
        String text = textbox.getTextContent().trim();
        // Blank text changes nothing; a FormControl takes the text as its caption, and any other
        // model takes it through setText.
        if(!text.isEmpty() && target instanceof FormControl) {
            ((FormControl) target).setCaption(text);
        }
        else if(!text.isEmpty()) {
            target.setText(text);
        }
    }

    /** reads the anchor of the client data, then the state, links and values of the control */
    protected void parseClientData(Element data, CellModel target) {
        Element anchor = XmlUtil.getChildByLocalName(data, "Anchor");
        if(anchor != null) {
            // The anchor text is passed with zero extra offsets; a null result leaves the anchor
            // from style in place.
            EmbeddedObject read = ChartLoader.readVmlAnchor(sheet, XmlUtil.getText(anchor), 0, 0);
            if(read != null) {
                target.setAnchor(read);
            }
        }
        if(target instanceof FormControl) {
            parseCheckBox(data, target);
        }
    }

    /** names the shape by the text of objects */
    protected void parseName(Element objects, CellModel vmlShape) {
        vmlShape.setName(XmlUtil.getText(objects));
    }

    /**
     * reads the client data of a control: its checked state and 3-D look, the cell it is linked
     * to, the range a list takes its items from and the item selected, the lines of a drop-down,
     * and the position and steps of a spinner or scroll bar
     */
    protected void parseCheckBox(Element child, CellModel vmlShape) {
        FormControl control = (FormControl) vmlShape;
        TextProps settings = control.getSettings();
        String checked = text(child, "Checked");
        // A missing or empty Checked element counts as state 0.
        settings.setCheckedState(checked == null || checked.isEmpty() ? 0 : Integer.parseInt(checked));
        // The 3-D look stays on unless a NoThreeD element is present, whatever its content.
        settings.setThreeD(XmlUtil.getChildByLocalName(child, "NoThreeD") == null);
        settings.horizontalAlign = intChild(child, "Val", 0);
        settings.verticalAlign = intChild(child, "Min", 0);
        settings.rotation = intChild(child, "Max", 0);
        settings.indentLevel = intChild(child, "Inc", 0);
        settings.autoTitle = intChild(child, "Page", 0);
        // Only the presence of Horiz matters; it maps to 1, its absence to 0.
        settings.autoObject = XmlUtil.getChildByLocalName(child, "Horiz") != null ? 1 : 0;
        settings.mode = intChild(child, "Dx", 0);
        // DropLines, defaulting to 8, is stored only when the settings are of the drawing
        // ControlShape.Settings type.
        if(settings instanceof com.selnotia.drawing.ControlShape.Settings) {
            ((com.selnotia.drawing.ControlShape.Settings) settings).setDropLines(intChild(child, "DropLines", 8));
        }
        String link = text(child, "FmlaLink");
        if(link != null && !link.isEmpty()) {
            // FmlaLink goes to setFormula and FmlaRange to setCachedFormula; empty values leave
            // the control's formulas untouched.
            control.setFormula(link);
        }
        String range = text(child, "FmlaRange");
        if(range != null && !range.isEmpty()) {
            control.setCachedFormula(range);
        }
        // Runs after both formulas are set. The item count comes from linked range 1 when more
        // than one range is linked, otherwise it is 0.
        LinkRange items = control.getLinkedCount() > 1 ? control.getLinkedRange(1) : null;
        settings.setItemCount(items == null ? 0 : items.size());
        settings.setSelectedItem(intChild(child, "Sel", 0));
        // Called once, after all settings are written, so the model sees the finished state.
        if(control.getControlData() instanceof ControlModelBase) {
            ((ControlModelBase) control.getControlData()).changed();
        }
    }

    private static String text(Element parent, String name) {
        Element e = XmlUtil.getChildByLocalName(parent, name);
        // Null means the element is absent, which callers keep apart from empty text.
        return e == null ? null : XmlUtil.getText(e).trim();
    }

    private static int intChild(Element data, String name, int otherwise) {
        String text = text(data, name);
        // A missing or blank element gives the default; text that is not an integer makes parseInt
        // throw NumberFormatException.
        return text == null || text.isEmpty() ? otherwise : Integer.parseInt(text);
    }
}
