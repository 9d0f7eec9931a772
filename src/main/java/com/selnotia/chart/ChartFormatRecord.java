/*
 * Copies the format of one chart element into an editable record and writes it back. Each
 * constructor picks the element kind (frame with text, line, axis, series or point, data labels)
 * and loads its settings into the record's own objects. The matching applyTo overload writes them
 * back to the same kind of element. Colours cross between the model's RGB order and the API's
 * 0x00BBGGRR order through toApi and fromApi, and fromApi also picks the nearest palette index. A
 * copy of the loaded fill lets applyTo keep a gradient only when the fill comes back unchanged.
 */
package com.selnotia.chart;

import com.selnotia.format.Color2;
import com.selnotia.format.FontBasis;
import com.selnotia.format.FontFormat;
import com.selnotia.format.FontFormat2;
import com.selnotia.format.FormatRecord;
import com.selnotia.model.Palette;
import com.selnotia.util.InvalidArgumentException;

/**
 * The format of one chart element taken out for editing: its border line and fill, its font and
 * text format, its number format, its marker and its data labels. Changes are made on the record
 * and given back to an element with applyTo. The colours of the fill, line and font are held as
 * the chart formats give them, 0x00BBGGRR.
 */
public class ChartFormatRecord {

    /**
     * One default palette shared by every record, used only to find the nearest index for colours
     * coming back from the API.
     */
    private static final Palette PALETTE = new Palette();

    private final ChartState state = new ChartState();
    /**
     * The fill and line styles are built on this record's single ChartState.
     */
    private final ShapeStyle fill = new ShapeStyle(state);
    private final ShapeStyle2 line = new ShapeStyle2(state);
    private final FormatRecord textFormat = new FormatRecord();
    private final NumberFormat numberFormat = new NumberFormat();
    private final MarkerFormat marker = new MarkerFormat();
    private final LabelOptions labels = new LabelOptions();
    private FontFormat font;
    private FontFormat originalFont;
    /**
     * loadFrame replaces this with the area's foreground; applyFrame writes it as the foreground
     * only for patterned fills.
     */
    private Color2 patternForeground = new Color2(-1);
    /** The fill loaded, and its settings then: it keeps its gradient when given back as it was. */
    private AreaFormat loadedFrom;
    private final AreaFormat loadedArea = new AreaFormat();
    private boolean fillShadow;
    /**
     * applyText keeps the text linked to its source cells only while both this flag and
     * numberFormat.linked are true.
     */
    private boolean valueLinked = true;

    /** The format of an element with a border and fill and, when <code>text</code> is given, a text. */
    public ChartFormatRecord(ModelBase model, TextFrame text)
    {
        if (model != null)
            loadFrame(model.line, model.fill);
        if (text != null)
            loadText(text);
    }

    /** The format of a line, such as a gridline, drop line or trend line. */
    public ChartFormatRecord(FormatState lineFormat)
    {
        loadLine(lineFormat);
    }

    /** A model colour (RGB) as the chart formats give it (0x00BBGGRR), keeping its palette index. */
    static Color2 toApi(Color2 c)
    {
        return new Color2(swap(c.getRgb()), c.getIndex());
    }

    /** A colour given as 0x00BBGGRR as the model keeps it, in RGB with the nearest palette index. */
    static Color2 fromApi(Color2 c)
    {
        int rgb = swap(c.getRgb());
        // Unlike toApi, the incoming palette index is dropped and recomputed from the swapped RGB,
        // so an index set by the caller does not survive.
        return new Color2(rgb, PALETTE.getColorIndex(rgb, 8));
    }

    private static int swap(int v)
    {
        // Swaps the lowest and third bytes and keeps the other two: 0x00112233 becomes 0x00332211,
        // and applying it twice gives back the input.
        return v & 0xFF00FF00 | (v & 0xFF) << 16 | v >> 16 & 0xFF;
    }

    private void loadLine(FormatState lineFormat)
    {
        line.initDefaults();
        line.readFrom(lineFormat);
        if (!line.isFillNone() && !line.isFillSolid())
            line.setColor(toApi(line.getPoints()));
    }

    /** The format of an axis: its line and the text of its labels. */
    public ChartFormatRecord(FormatState lineFormat, TextFrame labels)
    {
        this(lineFormat);
        loadText(labels);
    }

    /** The format of a series or point: its border and fill, its marker and its data labels. */
    public ChartFormatRecord(ModelBase style, MarkerFormat marker, PointFormat point)
    {
        // The style supplies the border and fill, and the point's label frame serves as the text.
        this(style, point.getLabelFrame());
        // The marker is copied into the record's own marker, so edits reach the caller's marker
        // only through applyTo.
        this.marker.copy(marker);
        loadLabels(point.getLabelOptions());
    }

    /** The format of the data labels of a series or point. */
    public ChartFormatRecord(PointFormat point)
    {
        // The label frame is passed both as the model, for its border and fill, and as the text.
        this(point.getLabelFrame(), point.getLabelFrame());
        loadLabels(point.getLabelOptions());
    }

    void loadLabels(LabelOptions own)
    {
        // Only these three fields are taken, and applyLabels writes back the same three, so the
        // element's other LabelOptions fields are left alone.
        labels.showFlags = own.showFlags;
        labels.position = own.position;
        labels.separator = own.separator;
    }

    /** Gives what the data labels show, where and with which separator to <code>own</code>. */
    public void applyLabels(LabelOptions own)
    {
        own.showFlags = labels.showFlags;
        own.position = labels.position;
        own.separator = labels.separator;
    }

    private void loadFrame(FormatState lineFormat, AreaFormat area)
    {
        loadLine(lineFormat);
        // Keeps both the area object itself and a copy of its settings; applyFrame compares
        // against them to decide whether the gradient survives.
        loadedFrom = area;
        loadedArea.copy(area);
        fill.reset();
        fill.setForeColor(toApi(area.getForeground()));
        fill.setBackColor(toApi(area.getBackground()));
        patternForeground = toApi(area.getForeground());
        // Pattern 0 turns the fill off, and 1 leaves it as reset made it. Above 1, the value
        // becomes the pattern type, and if setPatternType rejects it the fill is just marked
        // filled.
        if (area.getPattern() == 0)
            fill.setFilled(false);
        else if (area.getPattern() > 1) {
            try {
                fill.setPatternType(area.getPattern());
            } catch (InvalidArgumentException e) {
                fill.setFilled(true);
            }
        }
        // The area's automatic flag is held as the style's enabled flag, which applyFrame reads
        // back before anything else.
        fill.setEnabled(area.isAuto());
    }

    private void loadText(TextFrame text)
    {
        originalFont = text.getFont();
        // The record edits a fresh copy so the original stays untouched; applyText compares the
        // two to see whether anything changed.
        font = new FontFormat(null);
        if (originalFont != null)
            font.copyFrom(originalFont);
        // The text's colour value is wrapped and swapped into 0x00BBGGRR order for the API font
        // colour.
        font.setFontColor(toApi(new Color2(text.getColor())));
        ChartState.copyText(text.format, textFormat);
        textFormat.setRotation(text.format.getRotation());
        numberFormat.code = text.numberFormat;
        numberFormat.linked = text.sourceLinked;
        // Both linked flags start from the text's sourceLinked.
        valueLinked = text.sourceLinked;
    }

    /** Gives the format to an element with a border and fill and, when <code>text</code> is given, a text. */
    public void applyTo(ModelBase model, TextFrame text)
    {
        if (model != null)
            applyFrame(model.line, model.fill);
        if (text != null)
            applyText(text);
    }

    /** Gives the line format to a line. */
    public void applyTo(FormatState lineFormat)
    {
        line.writeTo(lineFormat);
        if (!line.isFillNone() && !line.isFillSolid())
            lineFormat.setColor(fromApi(line.getPoints()));
    }

    /** Gives the format to a series or point, with its marker and data labels. */
    public void applyTo(ModelBase style, MarkerFormat marker, PointFormat point)
    {
        applyTo(style, point.getLabelFrame());
        marker.copy(this.marker);
        applyLabels(point.getLabelOptions());
    }

    /** Gives the format to the data labels of a series or point. */
    public void applyTo(PointFormat point)
    {
        applyTo(point.getLabelFrame(), point.getLabelFrame());
        applyLabels(point.getLabelOptions());
    }

    /** Gives the format to an axis line and the text of its labels. */
    public void applyTo(FormatState lineFormat, TextFrame labels)
    {
        applyTo(lineFormat);
        applyText(labels);
    }

    private void applyFrame(FormatState lineFormat, AreaFormat area)
    {
        applyTo(lineFormat);
        // An enabled (automatic) fill only marks the area automatic and returns, so the area's
        // colours, pattern and gradient stay as they were.
        if (fill.isEnabled()) {
            area.setAuto(true);
            return;
        }
        area.setForeground(fromApi(fill.getForeColor()));
        area.setBackground(fromApi(fill.getBackColor()));
        // Order matters: the pattern branch overwrites the foreground set just above with
        // patternForeground.
        if (!fill.isVisible())
            area.setNone();
        else if (fill.isSolid())
            area.setPattern(1);
        else {
            area.setPattern(fill.getPatternType());
            area.setForeground(fromApi(patternForeground));
        }
        // The gradient is kept only when writing back to the very area that was loaded. The
        // pattern must be unchanged, the area must not have been automatic when loaded, and the
        // fore and back colours must match in their low 24 bits. Changing the back colour from
        // 0x00FFFFFF to 0x00FFFF00, for example, clears both gradient fields.
        boolean same = area == loadedFrom && area.getPattern() == loadedArea.getPattern() && !loadedArea.isAuto()
                && ((area.getForeground().getRgb() ^ loadedArea.getForeground().getRgb()) & 0xFFFFFF) == 0
                && ((area.getBackground().getRgb() ^ loadedArea.getBackground().getRgb()) & 0xFFFFFF) == 0;
        if (!same) {
            area.setGradient(null);
            area.setGradientXml(null);
        }
    }

    private void applyText(TextFrame text)
    {
        // Needs a record loaded with a text, because font is only made by loadText. The font is
        // set on the text only when there was none before or compare finds it changed, so an
        // untouched font leaves the text's own in place.
        if (originalFont == null || font.compare(originalFont) != 0)
            text.setFont(font);
        // Only the palette index of the font colour reaches the text, so an RGB with no exact
        // palette entry comes back as its nearest palette colour.
        text.setColor(fromApi(font.getFontColor()).getIndex());
        ChartState.copyText(textFormat, text.format);
        text.format.setRotation(textFormat.getRotation());
        text.numberFormat = numberFormat.code;
        // Clearing either flag, through setFormatString or setValueFormatLinkedToDataSource,
        // unlinks the text.
        text.sourceLinked = numberFormat.linked && valueLinked;
    }

    public ShapeStyle getFill()
    {
        return fill;
    }

    public ShapeStyle2 getLine()
    {
        return line;
    }

    public FontFormat getFont()
    {
        return font;
    }

    public FormatRecord getTextFormat()
    {
        return textFormat;
    }

    public NumberFormat getNumberFormat()
    {
        return numberFormat;
    }

    /** The foreground colour of a patterned fill. */
    public Color2 getPatternForeground()
    {
        return patternForeground;
    }

    public void setPatternForeground(Color2 color)
    {
        patternForeground = color;
    }

    public boolean isFillShadow()
    {
        return fillShadow;
    }

    public void setFillShadow(boolean shadow)
    {
        fillShadow = shadow;
    }

    public boolean isValueFormatLinkedToDataSource()
    {
        return valueLinked;
    }

    public void setValueFormatLinkedToDataSource(boolean link)
    {
        valueLinked = link;
    }

    /** Underlines the text once or not at all. */
    public void setFontUnderline(FontFormat2.Alignment underline)
    {
        // Any non-zero value turns underlining on and is also kept as the underline style.
        font.underline = underline.getValue() != 0;
        font.underlineStyle = underline.getValue();
    }

    /** Scales the font with the chart, at the chart size its height is set for, or keeps it fixed. */
    public void setFontAutoScale(boolean autoscale)
    {
        // Auto-scaling records a basis of 7200 by 4320, the default ChartModel bounds, with the
        // current font size; turning it off removes the basis.
        font.setBasis(autoscale ? new FontBasis(7200, 4320, font.getFontSize(), 0) : null);
    }

    public void setFontSizeInPoints(double points) throws InvalidArgumentException
    {
        if (points < 1 || points > 409)
            throw new InvalidArgumentException("InvalidArgument");
        // Sizes are kept in twips: 10.5 points becomes 210, and 409 points, the top of the range,
        // becomes 8180, which fits a short.
        font.setFontSizeTwips((short) Math.round(points * 20));
    }

    /** The orientation of the text: 0 horizontal, 1 stacked, 2 upward, 3 downward. */
    public int getOrientation()
    {
        return textFormat.getOrientationCode();
    }

    public void setOrientation(short orientation) throws InvalidArgumentException
    {
        if (orientation < 0 || orientation > 3)
            throw new InvalidArgumentException("InvalidArgument");
        textFormat.setOrientationCode(orientation);
    }

    // ---- markers ----

    public short getMarkerStyle()
    {
        return marker.markerType;
    }

    public void setMarkerStyle(short style) throws InvalidArgumentException
    {
        if (style < 0 || style > 11)
            throw new InvalidArgumentException("InvalidArgument");
        marker.markerType = style;
        // Each marker setter clears the automatic flag, so the explicit value is used.
        marker.auto = false;
    }

    /** The marker size in points. */
    public int getMarkerSize()
    {
        // Sizes are held in twentieths of a point; integer division gives back what setMarkerSize
        // stored, e.g. 7 points kept as 140.
        return marker.size / 20;
    }

    public void setMarkerSize(int size) throws InvalidArgumentException
    {
        if (size < 2 || size > 72)
            throw new InvalidArgumentException("InvalidArgument");
        marker.size = size * 20;
        marker.auto = false;
    }

    public Color2 getMarkerForeground()
    {
        // Marker colours stay in model order and are converted on every get and set.
        return toApi(marker.foreground);
    }

    public void setMarkerForeground(Color2 color)
    {
        marker.foreground = fromApi(color);
        marker.auto = false;
    }

    public Color2 getMarkerBackground()
    {
        return toApi(marker.background);
    }

    public void setMarkerBackground(Color2 color)
    {
        marker.background = fromApi(color);
        marker.auto = false;
    }

    public boolean isMarkerAuto()
    {
        return marker.auto;
    }

    public void setMarkerAuto(boolean auto)
    {
        marker.auto = auto;
    }

    // ---- data labels ----

    /** The parts a data label shows, as ChartFormat's DataLabel*Mask flags. */
    public int getDataLabelTypes()
    {
        return labels.showFlags;
    }

    public void setDataLabelTypes(int types) throws InvalidArgumentException
    {
        // Only the five low bits are allowed; any value with 0x20 or higher set is rejected.
        if ((types & ~0x1F) != 0)
            throw new InvalidArgumentException("InvalidArgument");
        labels.showFlags = (short) types;
    }

    /** The data label as one of ChartFormat's DataLabel types: 0 none, 1 value, 2 percent, 3 category, 4 category and percent, 5 bubble size. */
    public short getDataLabelType()
    {
        // Only exact flag sets map to a type; combinations such as 6 (4 and 2) read back as 0.
        switch (labels.showFlags) {
            case 4:
                return 1;
            case 8:
                return 2;
            case 2:
                return 3;
            case 10:
                return 4;
            case 16:
                return 5;
            default:
                return 0;
        }
    }

    public void setDataLabelType(short type) throws InvalidArgumentException
    {
        // Indexed by type as the inverse of getDataLabelType: type 4 stores 10, which reads back
        // as 4.
        final short[] flags = {0, 4, 8, 2, 10, 16};
        if (type < 0 || type >= flags.length)
            throw new InvalidArgumentException("InvalidArgument");
        labels.showFlags = flags[type];
    }

    /** Where a data label stands by its point, as ChartFormat's DataLabelPosition values. */
    public short getDataLabelPosition()
    {
        return labels.position;
    }

    public void setDataLabelPosition(short position) throws InvalidArgumentException
    {
        if (position < 0 || position > 9)
            throw new InvalidArgumentException("InvalidArgument");
        labels.position = position;
    }

    public String getDataLabelSeparator()
    {
        return labels.separator;
    }

    public void setDataLabelSeparator(String separator)
    {
        labels.separator = separator;
    }

    /** The number format of a text: its format code, or the format of the cells it comes from. */
    public static class NumberFormat {

        String code;
        /**
         * Starts linked, so the text follows its source's format until a format string is set.
         */
        boolean linked = true;

        public boolean isLinkedToSource()
        {
            return linked;
        }

        public void setLinkedToSource(boolean linked)
        {
            this.linked = linked;
        }

        public String getFormatString()
        {
            // A stored null stands for General, so null and the string General read the same.
            return code == null ? "General" : code;
        }

        public void setFormatString(String code) throws InvalidArgumentException
        {
            if (code == null)
                throw new InvalidArgumentException("InvalidFormat");
            // General is stored as null, and setting any code unlinks the format from its source.
            this.code = code.equals("General") ? null : code;
            linked = false;
        }
    }
}
