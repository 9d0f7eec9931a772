package com.selnotia.chart;

import com.selnotia.format.FormatRecord;
import com.selnotia.graphics.Rect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Rect2;

/**
 * A chart element of a chart host: its frame (border, fill and place), the frame properties
 * as the file stores them, and its text font, colour and format. An element may take its
 * formats from another one (its group) until it is given its own.
 */
public class SheetModel extends TextFrame {

    /** The frame of a chart element as its FRAME record stores it. */
    public static class Properties {
        private int kind;
        private int style;
        private int pattern;
        private boolean autoSize = true;
        private boolean autoPosition = true;
        private boolean shown = true;
        private boolean shadowed;

        /** 0 a plain frame, 1 a frame around a group of entries, 4 a frame with a shadow */
        public int getKind()
        {
            return kind;
        }

        public void setKind(int kind)
        {
            this.kind = kind;
        }

        public int getStyle()
        {
            return style;
        }

        public void setStyle(int style)
        {
            this.style = style;
        }

        public int getPattern()
        {
            return pattern;
        }

        public void setPattern(int pattern)
        {
            this.pattern = pattern;
        }

        public boolean isAutoSize()
        {
            return autoSize;
        }

        public void setAutoSize(boolean autoSize)
        {
            this.autoSize = autoSize;
        }

        public boolean isAutoPosition()
        {
            return autoPosition;
        }

        public void setAutoPosition(boolean autoPosition)
        {
            this.autoPosition = autoPosition;
        }

        public boolean isShown()
        {
            return shown;
        }

        public void setShown(boolean shown)
        {
            this.shown = shown;
        }

        public boolean isShadowed()
        {
            return shadowed;
        }

        public void setShadowed(boolean shadowed)
        {
            this.shadowed = shadowed;
            if (shadowed)
                kind = 4;
            else if (kind == 4)
                kind = 0;
        }

        void copy(Properties src)
        {
            kind = src.kind;
            style = src.style;
            pattern = src.pattern;
            autoSize = src.autoSize;
            autoPosition = src.autoPosition;
            shown = src.shown;
            shadowed = src.shadowed;
        }
    }

    /** A handle on an element for the user interface; commit hands the edited element back. */
    public static class View {
        private final SheetModel target;
        private final ViewContext context;

        public View(SheetModel target, ViewContext context)
        {
            this.target = target;
            this.context = context;
        }

        public SheetModel getTarget()
        {
            return target;
        }

        public ViewContext getContext()
        {
            return context;
        }

        /** Tells the element, and the context the handle was made in, that it was changed. */
        public void commit()
        {
            target.update();
            if (context != null)
                context.modelChanged(target);
        }
    }

    public final ChartHost host;
    public final Properties properties = new Properties();
    /** the place of the element in chart units (1/4000 of the chart) */
    public final RenderOptions frame = options;
    private final short kind;
    private SheetModel parent;
    private boolean wrapAllowed = true;
    private boolean shrinkAllowed;
    private boolean modified;
    private ShapePainter owner;
    private int order;

    public SheetModel(ChartHost host)
    {
        this(host, (short)0);
    }

    /** @param kind 0 an element of the chart, 1 the own format of a part of a group */
    public SheetModel(ChartHost host, short kind)
    {
        super(host == null ? null : host.getDefaultFont());
        this.host = host;
        this.kind = kind;
    }

    public short getKind()
    {
        return kind;
    }

    public ChartConfig getConfig()
    {
        return host.getConfig();
    }

    /** The element whose formats this one starts from: the chart area. */
    SheetModel getBase()
    {
        return host.model;
    }

    public RenderOptions getRenderOptions()
    {
        return options;
    }

    public FormatRecord getTextFormat()
    {
        return format;
    }

    public FormatRecord getFormat()
    {
        return format;
    }

    /** The palette index of the text colour; 0 for the automatic colour. */
    public int getTextColor()
    {
        return getColor();
    }

    public boolean allowsWrap()
    {
        return wrapAllowed;
    }

    public boolean allowsShrink()
    {
        return shrinkAllowed;
    }

    public void setTextFit(boolean wrap, boolean shrink)
    {
        wrapAllowed = wrap;
        shrinkAllowed = shrink;
    }

    /**
     * Puts the element back to its automatic formats and place; <code>visible</code> shows it,
     * <code>framed</code> gives it a plain frame.
     */
    public void init(boolean visible, boolean framed)
    {
        line.setAutoLine();
        fill.setAuto(true);
        options.setAuto(true);
        properties.copy(new Properties());
        properties.setShown(framed);
        setVisible(visible);
        parent = null;
    }

    /** Takes the formats of <code>group</code>, the element this one belongs to. */
    public void inherit(SheetModel group)
    {
        parent = group;
        if (group == null)
            return;
        line.copyFrom(group.line);
        ChartState.copyFill(group.fill, fill);
        font = group.font;
        setColor(group.getColor());
        ChartState.copyText(group.format, format);
        properties.copy(group.properties);
    }

    /** The element whose painter gives this one its depth: the group it belongs to, else itself. */
    public SheetModel getLayer()
    {
        return parent != null ? parent : this;
    }

    /** The painter that draws the element, null while none does. */
    public ShapePainter getOwner()
    {
        return owner;
    }

    public void setOwner(ShapePainter owner)
    {
        this.owner = owner;
    }

    /** The place of the element in the order the chart's parts are drawn in. */
    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * The area of the element's content inside <code>area</code> (device units): the element's
     * place, given in 1/4000 of the chart, mapped into the area; the whole area while the element
     * is placed automatically.
     */
    public Rect2 layout(Rect area)
    {
        if (options.isAuto())
            return new Rect2(area.left, area.top, area.width, area.height);
        return new Rect2(area.left + (int)((long)options.left * area.width / 4000),
            area.top + (int)((long)options.top * area.height / 4000),
            (int)((long)options.width * area.width / 4000), (int)((long)options.height * area.height / 4000));
    }

    /** The element whose formats this one took, null once detached. */
    public SheetModel getParent()
    {
        return parent;
    }

    public void detach()
    {
        parent = null;
    }

    /** Gives up the own formats: the element shows its group's formats again. */
    public void release()
    {
        SheetModel group = parent;
        inherit(group == null ? getBase() : group);
        parent = null;
    }

    /** True when the element looks like <code>other</code>: the same line, fill, font and text colour. */
    public boolean sameAs(SheetModel other)
    {
        if (other == null)
            return false;
        return line.equalTo(other.line) && fill.isAuto() == other.fill.isAuto()
            && fill.getPattern() == other.fill.getPattern()
            && fill.getForeground().getRgb() == other.fill.getForeground().getRgb()
            && fill.getBackground().getRgb() == other.fill.getBackground().getRgb()
            && font == other.font && getColor() == other.getColor();
    }

    public void saveFormat(ChartState state)
    {
        state.saveFormat(this, font, getColor(), format);
    }

    public void loadFormat(ChartState state)
    {
        state.loadFormat(this, this);
        changed();
    }

    /** Saves the place and visibility of the element. */
    void saveBase(ChartState state)
    {
        state.position.setLocation(options.left, options.top);
        state.position.setSize(options.width, options.height);
        state.position.setAuto(options.isAuto());
        state.visible = isVisible();
    }

    void loadBase(ChartState state)
    {
        if (state.position.isAuto())
            options.setAuto(true);
        else
            options.setBounds(state.position.left, state.position.top, state.position.width, state.position.height);
        setVisible(state.visible);
    }

    void save(ChartState state)
    {
        saveBase(state);
        saveFormat(state);
    }

    void load(ChartState state)
    {
        loadBase(state);
        loadFormat(state);
    }

    /** Called after the element was changed. */
    void changed()
    {
        modified = true;
    }

    /** Marks the element as changed so that it is laid out and drawn anew. */
    public void update()
    {
        changed();
    }

    public boolean isModified()
    {
        return modified;
    }

    public Mutable duplicate(CopyContext copyinfo)
    {
        return new SheetModel(host, kind);
    }

    public void copyState(Const source, CopyContext copyinfo)
    {
        SheetModel src = (SheetModel)source;
        inherit(src);
        parent = src.parent;
        options.setLocation(src.options.left, src.options.top);
        options.setSize(src.options.width, src.options.height);
        options.setAuto(src.options.isAuto());
        setVisible(src.isVisible());
        setText(src.getText());
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo)
    {
        return duplicate(copyinfo);
    }

    @Override
    public void copy(Const source, CopyContext copyinfo)
    {
        copyState(source, copyinfo);
    }
}
