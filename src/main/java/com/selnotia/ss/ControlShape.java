/*
 * Ties a form control shape of a drawing to its worksheet, its OBJ control type and its settings,
 * and keeps placement as the cell range its anchor covers, recomputed whenever the anchor or sheet
 * may change. Controls are built from a binary shape record, whose subrecords readSettings decodes
 * into the settings, from object data, or fresh for a container; prepareAdd and bindItems then
 * ready them to join a drawing. Copying runs through a CopyContext: newInstance makes the empty
 * copy with createCopy and registers it under copyKey, copyFrom fills it in, and getCopy later
 * finds the counterpart, so models of copies point at the copied shapes.
 */
package com.selnotia.ss;

import com.selnotia.drawing.Drawing;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.ObjectRecord;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ShapeRecord;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import com.selnotia.view.ViewModel;

/**
 * A form control as its sheet keeps it: a control shape of the sheet's drawing with the sheet it
 * is on, the cells it covers, the type of control it is (an OBJ type: 7 button, 11 check box, 12
 * option button, 13 edit box, 14 label, 15 dialog, 16 spinner, 17 scroll bar, 18 list box, 19
 * group box, 20 drop-down) and its value model; copied through copy contexts like the sheet's
 * other models. A control made for a drawing takes its type when it joins it.
 */
public abstract class ControlShape extends com.selnotia.drawing.ControlShape implements Shared {

    /** the control type; the shape's OBJ type once it joins its drawing */
    public short controlType;
    /**
     * The sheet links and placement resolve against; bindItems replaces it with the drawing's
     * sheet.
     */
    public WorksheetImpl sheet;
    /** the cells the control covers, or null without an anchor */
    public LinkRange placement;
    /**
     * The group handed back by prepareAdd; null for the top level.
     */
    private ShapeGroup container;
    /**
     * Key of this control's copy in a copy context, set by applyShared.
     */
    private long copyKey;
    /**
     * Set only by setXml and given back unchanged by getXml.
     */
    private String xml;

    protected ControlShape(ControlShape from, CopyContext context)
    {
        // The copy gets its own EmbeddedObject built from the source's anchor, or no anchor.
        super(from.info.type, from.getAnchor() == null ? null : new EmbeddedObject(from.getAnchor()), new Settings());
        // The new settings are tied to this shape's formulas before any link is set.
        getSettings().keepIn(formulas);
        this.sheet = from.sheet;
        this.controlType = from.controlType;
        updatePlacement();
        // Registers this new control as the source's copy, so getCopy on the source finds it.
        from.applyShared(this, context);
    }

    /** a control to be placed in container with the OfficeArt shape id handle */
    public ControlShape(WorksheetImpl sheet, int handle, ShapeGroup container, short type) throws Exception
    {
        super(type, null, new Settings());
        getSettings().keepIn(formulas);
        // A negative shape id is refused before the sheet or type is set.
        if (handle < 0)
            throw new InvalidArgumentException("InvalidArgument");
        this.sheet = sheet;
        this.controlType = type;
        this.container = container;
        this.owner = sheet.getDrawingMain();
        setShapeId(handle);
    }

    /**
     * a control of base made from its shape record (OBJ type, anchor and control settings), or a
     * new one of type without a record; a basic control takes no settings from the record
     */
    public ControlShape(WorksheetImpl sheet, Drawing base, ShapeRecord record, short type, boolean basic)
    {
        super(typeOf(record, type), record == null ? null : record.getAnchor(), new Settings());
        getSettings().keepIn(formulas);
        this.sheet = sheet;
        // Takes the type the super call resolved: the record's when it carries object data.
        this.controlType = info.type;
        this.container = base.getContainer();
        // Only a DrawingContainer becomes the owner; other drawings leave owner unset.
        if (base instanceof DrawingContainer)
            this.owner = (DrawingContainer) base;
        // A basic control keeps default settings even when a record is given.
        if (record != null && !basic)
            readSettings(record.getObject());
        updatePlacement();
    }

    /** a control of the object data of an object record, without an anchor yet */
    protected ControlShape(WorksheetImpl sheet, ObjectRecord.Data data, short type)
    {
        super(data != null ? data.type : type, null, new Settings());
        getSettings().keepIn(formulas);
        this.sheet = sheet;
        this.controlType = info.type;
        this.owner = sheet.getDrawingMain();
        if (data != null) {
            // The object id and flags of the record are taken over; without data the defaults
            // stay.
            info.id = data.id;
            info.locked = data.isLocked();
            info.setPrintable(data.isPrintable());
            info.disabled = data.isDisabled();
        }
    }

    private static final String[] TYPE_NAMES = {"Button", null, null, null, "Checkbox", "Radio", "Edit", "Label", "Dialog", "Spin",
            "Scroll", "List", "GBox", "Drop"};

    /** the name a control type has in the client data of a VML drawing (Checkbox, List, ...), or null */
    public static String typeName(int type)
    {
        // Types 7 to 20 index the table from 7, e.g. 11 gives Checkbox and 18 List; 8 to 10 and
        // out-of-range types give null.
        return type >= 7 && type <= 20 ? TYPE_NAMES[type - 7] : null;
    }

    /** the control type of a name of typeName, or -1 */
    public static short typeOfName(String name)
    {
        // A linear search; a null name or one not in the table gives -1.
        for (int i = 0; i < TYPE_NAMES.length; i++)
            if (TYPE_NAMES[i] != null && TYPE_NAMES[i].equals(name))
                return (short) (i + 7);
        return -1;
    }

    private static short typeOf(ShapeRecord record, short type)
    {
        ObjectRecord object = record == null ? null : record.getObject();
        ObjectRecord.Data data = object == null ? null : object.getData();
        // The record's OBJ type wins over the given one when the record carries object data.
        return data != null ? data.type : type;
    }

    /** reads the checked state, scroll settings, list data and links of the object record */
    private void readSettings(ObjectRecord object)
    {
        if (object == null)
            return;
        TextProps s = getSettings();
        byte[] check = object.subrecord(ObjectRecord.FT_CHECK);
        // A subrecord shorter than the fields read is skipped whole, leaving the defaults.
        if (check != null && check.length >= 8) {
            s.setCheckedState(readShort(check, 0));
            // A clear low bit turns 3D shading on.
            s.setThreeD((readShort(check, 6) & 1) == 0);
        }
        byte[] scroll = object.subrecord(ObjectRecord.FT_SCROLL);
        if (scroll != null && scroll.length >= 18) {
            // Value, minimum and maximum go to horizontalAlign, verticalAlign and rotation, the
            // fields the value model reads as position, minimum and maximum.
            s.horizontalAlign = (short) readShort(scroll, 4);
            s.verticalAlign = (short) readShort(scroll, 6);
            s.rotation = (short) readShort(scroll, 8);
            s.indentLevel = readShort(scroll, 10);
            s.autoTitle = readShort(scroll, 12);
            s.autoObject = readShort(scroll, 14);
            s.mode = readShort(scroll, 16);
        }
        CellValue link = object.formula(ObjectRecord.FT_CHECK_LINK, sheet);
        // The check link is preferred; the scroll link is used only when there is none.
        s.setLinkFormula(link != null ? link : object.formula(ObjectRecord.FT_SCROLL_LINK, sheet));
        byte[] list = object.subrecord(ObjectRecord.FT_LIST);
        if (list != null && list.length >= 2) {
            // The list data opens with the byte length of its range formula, which follows at
            // offset 2; the fixed fields come after it.
            int cb = readShort(list, 0);
            if (cb > 0)
                s.setValueFormula(object.formulaAt(list, 2, sheet));
            int p = 2 + cb;
            // Fixed fields: item count at p, selected item at p + 2, flags at p + 4, 8 bytes in
            // all.
            if (p + 8 <= list.length) {
                int flags = readShort(list, p + 4);
                // Flag bit 3 clear means 3D; bits 4 and 5 give the selection type.
                s.setThreeD((flags & 8) == 0);
                s.selectionType = flags >> 4 & 3;
                s.setItemCount(readShort(list, p));
                s.setSelectedItem(readShort(list, p + 2));
                // Every constructor installs a Settings, which this cast relies on.
                Settings listSettings = (Settings) s;
                if ((flags & 1) != 0)
                    listSettings.getEditLink().setEditId(flags >> 8 & 0xFF);
                int next = p + 8;
                // Only a drop-down carries the drop block: style (bit 3 filtered), line count and
                // minimum width, read from 6 of its 10 bytes.
                if (info.type == 20 && next + 6 <= list.length) {
                    int drop = readShort(list, next);
                    listSettings.setDropStyle(drop);
                    listSettings.setFiltered((drop & 8) != 0);
                    listSettings.setDropLines(readShort(list, next + 2));
                    listSettings.setMinWidth(readShort(list, next + 4));
                    next += 10;
                }
                // With a multiple selection, one byte per item marks it selected, bounded by both
                // the array and the data.
                if (s.selectionType != 0 && s.selectedItems != null)
                    for (int i = 0; i < s.selectedItems.length && next + i < list.length; i++)
                        s.selectedItems[i] = list[next + i] != 0;
            }
        }
    }

    private static int readShort(byte[] data, int offset)
    {
        // Little-endian unsigned 16 bits, e.g. bytes 1 and 2 give 513.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /** places the control at anchor; a shape record given as the anchor places it at the anchor the record holds */
    @Override
    public void setAnchor(ObjectData anchor)
    {
        super.setAnchor(anchor instanceof ShapeRecord ? ((ShapeRecord) anchor).getAnchor() : anchor);
        updatePlacement();
    }

    private void updatePlacement()
    {
        ObjectData anchor = getAnchor();
        // Null without an anchor; otherwise the anchor's corner cells on the current sheet, so it
        // must be recomputed after sheet changes.
        placement = anchor == null ? null
                : new LinkRange(sheet, anchor.getFirstRow(), anchor.getFirstColumn(), anchor.getLastRow(), anchor.getLastColumn());
    }

    /** sets a control made from a drawing part up as a new one of its type: default settings and no links */
    public void initialize()
    {
        // clear resets the settings only; the type is then put back from controlType.
        clear();
        info.type = controlType;
    }

    /** keeps the source of the shape as the drawing part it was read from had it */
    public void setXml(String xml)
    {
        this.xml = xml;
    }

    /** the source of the shape as read, or null */
    public String getXml()
    {
        return xml;
    }

    /**
     * readies the control to join its drawing: it takes its control type as its OBJ type; gives the
     * group it goes in, null for the top level
     */
    public ShapeGroup prepareAdd()
    {
        // info.type may differ after reading a record; the join makes controlType the OBJ type.
        info.type = controlType;
        updatePlacement();
        return container;
    }

    /** a copy of the control in no drawing, with a value model and settings of its own */
    @Override
    public com.selnotia.drawing.Shape copyShape()
    {
        // A fresh context for each copy, ended even when cloning throws, so counterparts resolve
        // only within this copy.
        CopyContext context = new CopyContext();
        try {
            return (com.selnotia.drawing.Shape) clone(context);
        } finally {
            context.end();
        }
    }

    /** binds the items of the control's view to its model as it joins a drawing, on the drawing's sheet */
    public void bindItems()
    {
        // A SheetDrawing with a sheet replaces sheet, and placement is recomputed against it.
        if (owner instanceof SheetDrawing && ((SheetDrawing) owner).getSheet() != null)
            sheet = ((SheetDrawing) owner).getSheet();
        updatePlacement();
        ViewModel model = getControlData();
        if (model instanceof ControlModelBase)
            ((ControlModelBase) model).getModel().bind((ControlModelBase) model);
    }

    /** the text of line index of the control */
    public abstract String getText(int index);

    /** the dots per inch the control is shown at */
    public abstract int getDpi();

    /** whether the control stands for the cell (row, col) */
    public abstract boolean isAt(int row, int col);

    public abstract ViewModel getControlData();

    /** the formula of link index (see getLinkedCount) */
    public abstract CellValue getLinkedValue(int index);

    /** the cells of link index */
    public abstract LinkRange getLinkedRange(int index);

    /** the number of links of the control to cells */
    public abstract int getLinkedCount();

    public abstract boolean isFormControl();

    /** takes the control out of its drawing */
    public void detach()
    {
        if (owner != null)
            owner.removeShape(this);
    }

    /** makes the empty instance that becomes the copy of this control */
    protected abstract Mutable createCopy(CopyContext context);

    /** takes over the shape, settings and type of source */
    protected void copyFrom(Const source, CopyContext context)
    {
        ControlShape from = (ControlShape) source;
        // takeShape brings over the source's shape, formulas included, which the loop below trims.
        takeShape(from);
        // the copied formulas hold the source's links, which the settings add again as their own
        for (int i = from.formulas.getCount() - 1; i >= 0; i--)
            if (from.getSettings().isKept(from.formulas.getItem(i)))
                formulas.remove(formulas.getItem(i));
        // The loop walks from the end so the remaining indexes stay valid; keepIn then ties this
        // copy's own settings to the formulas.
        getSettings().keepIn(formulas);
        // Settings are copied field by field after keepIn, so the links set here belong to this
        // shape.
        copySettings(from.getSettings(), getSettings());
        controlType = from.controlType;
        info.type = from.info.type;
        sheet = from.sheet;
        // setAnchor recomputes placement, so sheet is set first.
        setAnchor(from.getAnchor() == null ? null : new EmbeddedObject(from.getAnchor()));
    }

    private static void copySettings(TextProps from, TextProps to)
    {
        to.setText(from.getText());
        to.setObjectRef(from.getObjectRef());
        to.setLinkFormula(from.getLinkFormula());
        to.setValueFormula(from.getValueFormula());
        to.horizontalAlign = from.horizontalAlign;
        to.verticalAlign = from.verticalAlign;
        to.rotation = from.rotation;
        to.indentLevel = from.indentLevel;
        to.autoTitle = from.autoTitle;
        to.autoObject = from.autoObject;
        to.mode = from.mode;
        to.setThreeD(from.isThreeD());
        to.setCheckedState(from.getCheckedState());
        to.selectionType = from.selectionType;
        to.setItemCount(from.getItemCount());
        to.setSelectedItem(from.getSelectedItem());
        // The selection flags get an array of their own, so the copy's selection can change apart
        // from the source's.
        to.selectedItems = from.selectedItems == null ? null : from.selectedItems.clone();
        // Drop-down fields exist only on Settings; other TextProps copy only the shared fields.
        if (from instanceof Settings && to instanceof Settings) {
            Settings f = (Settings) from, t = (Settings) to;
            t.setDropStyle(f.getDropStyle());
            t.setFiltered(f.isFiltered());
            t.setDropLines(f.getDropLines());
            t.setMinWidth(f.getMinWidth());
            t.getEditLink().setEditId(f.getEditLink().getEditId());
        }
    }

    /** the copy registered in the context, or this control when it has none there */
    public SharedConst getCopy(CopyContext context)
    {
        // Without a context a control is its own copy.
        return context == null ? this : context.lookup(copyKey, this);
    }

    /** registers copy as the counterpart of this control in the context */
    void applyShared(SharedConst copy, CopyContext context)
    {
        // Registers once per context, and never registers the control as its own copy.
        if (context != null && copy != this && !context.contains(copyKey))
            copyKey = context.register(this, copy);
    }

    @Override
    public Const clone(CopyContext context)
    {
        // The empty copy is registered in newInstance before copy fills it, so lookups through the
        // context find it from then on.
        Mutable copy = newInstance(context);
        copy.copy(this, context);
        return copy;
    }

    @Override
    public Mutable newInstance(CopyContext context)
    {
        Mutable copy = createCopy(context);
        if (copy instanceof SharedConst)
            applyShared((SharedConst) copy, context);
        return copy;
    }

    @Override
    public void copy(Const other, CopyContext context)
    {
        copyFrom(other, context);
    }

    /** orders controls by their object id */
    @Override
    public int compare(Const other)
    {
        // Ids compare numerically, so equal ids give 0 whatever the type.
        return Integer.compare(info.id, ((ControlShape) other).info.id);
    }

    @Override
    public int compare(Const other, CollateInfo collate)
    {
        // Collation plays no part for controls.
        return compare(other);
    }

    /** the same control: of the same type, with the same object id, over the same cells */
    @Override
    public boolean equals(Const other)
    {
        if (!(other instanceof ControlShape))
            return false;
        ControlShape c = (ControlShape) other;
        if (c.controlType != controlType || c.info.id != info.id)
            return false;
        ObjectData a = getAnchor(), b = c.getAnchor();
        // Anchors match by their four cell bounds, not by identity; two controls without anchors
        // are equal.
        return a == null ? b == null
                : b != null && a.getFirstRow() == b.getFirstRow() && a.getFirstColumn() == b.getFirstColumn()
                        && a.getLastRow() == b.getLastRow() && a.getLastColumn() == b.getLastColumn();
    }

    @Override
    public boolean equals(Const other, CopyContext context)
    {
        // The copy registered for this control counts as equal even when its fields differ.
        return other == getCopy(context) || equals(other);
    }

    /** a control without an anchor shows nowhere */
    @Override
    public boolean isEmpty()
    {
        return getAnchor() == null;
    }

    @Override
    public void dispose()
    {
        // Disposing takes the control out of its drawing.
        detach();
    }

    /** puts the settings back to those of a new control */
    @Override
    public void clear()
    {
        // Defaults from a new Settings are copied into the current settings object instead of
        // replacing it.
        copySettings(new Settings(), getSettings());
    }

    /** drops the item texts the views read; they are read again when shown */
    @Override
    public void shrink()
    {
        ViewModel model = getControlData();
        if (model instanceof ControlModelBase)
            ((ControlModelBase) model).getModel().clear();
    }
}
