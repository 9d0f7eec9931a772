/*
 * Holds the fill settings of a shape or chart element and maps them to and from OfficeArt fill
 * properties. The public setters change the state and set a sticky flag for each setting given;
 * the FlagSet methods read those flags back as specified or touched. writeProperties() writes
 * either a gradient or a solid or pattern fill, and readProperties() rebuilds the same state from
 * a property record. Subclasses supply how pattern pictures are written and read through
 * onTypeSelected(), writeImage() and readImage().
 */
package com.selnotia.render;

import com.selnotia.enums.ExcelGradientStyle;
import com.selnotia.enums.GradientMode;
import com.selnotia.format.BaseFormat;
import com.selnotia.format.Color2;
import com.selnotia.format.FillCatalog;
import com.selnotia.model.Palette;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FlagSet;
import com.selnotia.util.InvalidArgumentException;

/**
 * The fill of a shape or chart element as a shape's OfficeArt properties keep it: whether it is
 * filled, its foreground and background colours, a pattern of the pattern catalog, a two-colour
 * gradient and its transparency. Each setting keeps a flag telling whether it was given.
 */
public abstract class FillAttributes extends BaseFormat implements FlagSet {

    /** A flag of the settings of this fill. */
    protected static final class FillKey extends FillCatalog.Key {
    }

    /**
     * Each key is a distinct object, and flags are told apart by the instance.
     */
    public static final FillCatalog.Key enabledKey = new FillKey();
    public static final FillCatalog.Key noFillKey = new FillKey();
    public static final FillCatalog.Key colorKey = new FillKey();
    public static final FillCatalog.Key foreColorKey = new FillKey();
    public static final FillCatalog.Key backColorKey = new FillKey();
    /** the flag of the transparency */
    public static final FillCatalog.Key transparencyKey = new FillKey();

    /** the style of a gradient that ChartFormat.setGradient() gives */
    public static final int DEFAULT_GRADIENT = fromGradientStyle(ExcelGradientStyle.Horizontal);

    /**
     * These are the same fill property ids as CellStyle's, written in decimal: 384 is 0x180, 385
     * is 0x181, 387 is 0x183 and 443 is 0x1BB.
     */
    private static final short FILL_TYPE = 384, FILL_COLOR = 385, FILL_OPACITY = 386, FILL_BACK_COLOR = 387,
            FILL_BACK_OPACITY = 388, FILL_ANGLE = 395, FILL_FOCUS = 396, FILLED = 443;

    protected final LineFormatHost formatHost;
    /** the patterns a fill may show, in the order of their codes from 2 */
    protected final FillCatalog.Entry[] fillTypes = getPictureStore().entries();
    /** the pattern shown, null for a solid fill */
    protected FillCatalog.Entry selectedType;
    protected boolean filled;

    private Color2 foreground;
    private Color2 background;
    private boolean autoColor;
    private double transparency;
    private boolean transparentPattern;
    private boolean gradient;
    private Color2 startColor;
    private Color2 endColor;
    private GradientMode gradientMode;
    private FillStyle.GradientStart startStyle;
    private FillStyle.GradientEnd endStyle;

    /**
     * reset() runs after the base constructor, so every fill starts solid, filled and opaque, with
     * automatic colours.
     */
    protected FillAttributes(LineFormatHost host) {
        super(host);
        this.formatHost = host;
        reset();
    }

    /** the code of a gradient style, 1 for horizontal to 6 from the centre */
    public static int fromGradientStyle(ExcelGradientStyle style) {
        // For example, the first constant of the enum gives 1.
        return style.ordinal() + 1;
    }

    /** A solid fill of the automatic colours with nothing given. */
    public void reset() {
        // None of the assignments below sets a flag; flags change only through the setters that
        // call setFlagSticky().
        initDefaults();
        foreground = new Color2(Color2.AUTO_FOREGROUND);
        background = new Color2(Color2.AUTO_BACKGROUND);
        filled = true;
        autoColor = true;
        transparency = 0;
        transparentPattern = false;
        selectedType = null;
        gradient = false;
        startColor = endColor = null;
        gradientMode = null;
        startStyle = null;
        endStyle = null;
    }

    /** the catalog the patterns come from */
    public FillCatalog getPictureStore() {
        return FillCatalog.getPatterns();
    }

    //-- flags -----------------------------------------------------------//

    @Override
    public void checkKey(FlagSet.Key key) throws InvalidArgumentException {
        // Keys of other types are rejected with an exception, not ignored.
        if (!(key instanceof FillKey))
            throw new InvalidArgumentException("InvalidArgument");
    }

    @Override
    public void setFlagSticky(FlagSet.Key key, boolean state) {
        // The sticky flag of a key is its specified state. testFixedFlag reads that state, while
        // the dirty tests read the touched state.
        setSpecified(key, state);
    }

    @Override
    public boolean testFixedFlag(FlagSet.Key key) {
        return isSpecified(key);
    }

    @Override
    public boolean testDirtyFlag(FlagSet.Key key) {
        return isTouched(key);
    }

    @Override
    public boolean hasDirtyFlags() {
        return isDirty();
    }

    //-- colours ---------------------------------------------------------//

    protected void setForeground(Color2 color) {
        foreground = color;
    }

    protected void setBackground(Color2 color) {
        background = color;
    }

    /** with true the colours written to a shape are the automatic ones */
    public void setAutoColor(boolean auto) {
        // Unlike setForeColor(), this sets no flag.
        autoColor = auto;
    }

    public Color2 getForeColor() {
        return foreground;
    }

    public void setForeColor(Color2 color) {
        // Clearing autoColor makes writeProperties() write this colour. Both the fore colour flag
        // and the general colour flag are marked.
        foreground = color;
        autoColor = false;
        setFlagSticky(foreColorKey, true);
        setFlagSticky(colorKey, true);
    }

    public Color2 getBackColor() {
        return background;
    }

    public void setBackColor(Color2 color) {
        // This mirrors setForeColor(): it clears autoColor and marks backColorKey and colorKey.
        background = color;
        autoColor = false;
        setFlagSticky(backColorKey, true);
        setFlagSticky(colorKey, true);
    }

    //-- kind of fill ----------------------------------------------------//

    /** whether the element is filled at all */
    public boolean isFilled() {
        return filled;
    }

    public boolean isVisible() {
        return filled;
    }

    /** Fills the element (true) or leaves it unfilled (false). */
    public void setFilled(boolean flag) {
        // noFillKey is marked for either value, recording that the fill state was given.
        filled = flag;
        setFlagSticky(noFillKey, true);
    }

    /**
     * Sets the pattern by its code: 1 a solid fill, 2 to 18 the patterns of the catalog; any other
     * code throws.
     */
    public void setPatternType(short code) throws InvalidArgumentException {
        // Code 1 means a solid fill. For example, code 5 selects fillTypes[3], and code 2 plus the
        // array length throws.
        if (code == 1) {
            clearFill();
            return;
        }
        // Zero and negative codes fail the code < 2 test and throw.
        if (code < 2 || code - 2 >= fillTypes.length)
            throw new InvalidArgumentException("InvalidArgument");
        gradient = false;
        filled = true;
        selectedType = fillTypes[code - 2];
        // onTypeSelected() is called only after selectedType and filled are set.
        onTypeSelected(selectedType);
        setFlagSticky(colorKey, true);
    }

    /** Makes the fill a solid one of the foreground colour. */
    public void clearFill() {
        // Clearing both the gradient and the pattern makes isSolid() true.
        gradient = false;
        selectedType = null;
        filled = true;
        setFlagSticky(colorKey, true);
    }

    public boolean isSolid() {
        return !gradient && selectedType == null;
    }

    /** whether the fill shows a pattern */
    public boolean hasPattern() {
        return !gradient && selectedType != null;
    }

    /** the code of the pattern, 1 for a solid fill */
    public int getPatternType() {
        // With no pattern selected this returns 1; otherwise it returns the code the entry itself
        // reports.
        return selectedType == null ? 1 : selectedType.getCode();
    }

    /** whether the background of the pattern lets the element behind it show */
    public boolean isTransparentPattern() {
        return transparentPattern;
    }

    /** Makes the fill a linear gradient from <code>start</code> to <code>end</code>. */
    public void setColors(Color2 start, Color2 end) {
        // selectedType is left as it is, but hasPattern() reports false while gradient is true.
        gradient = true;
        startColor = start;
        endColor = end;
        // An existing mode, for example one read from a file, is kept; only a missing mode
        // defaults to Linear.
        if (gradientMode == null)
            gradientMode = GradientMode.Linear;
        setFlagSticky(colorKey, true);
    }

    public boolean usesGradient() {
        return gradient;
    }

    public Color2 getStartColor() {
        return startColor;
    }

    public Color2 getEndColor() {
        return endColor;
    }

    public GradientMode getGradientMode() {
        return gradientMode;
    }

    public FillStyle.GradientStart getGradientStartStyle() {
        return startStyle;
    }

    public FillStyle.GradientEnd getGradientEndStyle() {
        return endStyle;
    }

    //-- transparency ----------------------------------------------------//

    /** the transparency, 0 opaque to 1 invisible */
    public double getTransparency() {
        return transparency;
    }

    public void setTransparency(double value) {
        // Values are clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        transparency = Math.max(0, Math.min(1, value));
        setFlagSticky(transparencyKey, true);
    }

    /** the opacity, 1 minus the transparency */
    public double getAlpha() {
        return 1 - transparency;
    }

    public void setAlpha(double alpha) {
        // For example, alpha 0.25 sets transparency 0.75.
        setTransparency(1 - alpha);
    }

    /** the opacity from 0 to 255 */
    public int getAlphaLevel() {
        // For example, transparency 0.5 gives round(127.5) = 128.
        return (int) Math.round((1 - transparency) * 255);
    }

    //-- shape properties ------------------------------------------------//

    /** Called when a pattern of the catalog is chosen. */
    protected abstract void onTypeSelected(FillCatalog.Entry type);

    /** Writes the picture of the pattern as the fill's blip property. */
    protected abstract void writeImage(PropertyRecord asr);

    /** Takes the pattern from the fill's blip property; the base finds none and leaves a solid fill. */
    protected void readImage(PropertyRecord asr) {
        selectedType = null;
    }

    /** Writes the fill as the fill properties of a shape. */
    public void writeProperties(PropertyRecord asr) {
        asr.setFlag(FILLED, filled);
        // Opacity is written with 65536 as fully opaque. For example, transparency 0.25 gives
        // 49152.
        asr.setInt(FILL_OPACITY, (int) Math.round((1 - transparency) * 65536));
        // Back opacity is 0 for a transparent pattern and full otherwise.
        asr.setInt(FILL_BACK_OPACITY, transparentPattern ? 0 : 65536);
        if (gradient) {
            // gradientMode is never null here, because setColors() sets it whenever it turns
            // gradient on.
            asr.setInt(FILL_TYPE, gradientMode.getCode());
            asr.setInt(FILL_COLOR, ColorMapper.toProperty(startColor));
            asr.setInt(FILL_BACK_COLOR, ColorMapper.toProperty(endColor));
            // The angle goes into the upper 16 bits, so 90 is written as 5898240, and
            // readProperties() shifts it back.
            asr.setInt(FILL_ANGLE, startStyle == null ? 0 : startStyle.angle << 16);
            asr.setInt(FILL_FOCUS, endStyle == null ? 0 : endStyle.focus);
            // The early return means a gradient writes no pattern image and ignores the fore and
            // back colours.
            return;
        }
        // With autoColor set, the automatic colours are written, whatever foreground and
        // background hold.
        asr.setInt(FILL_COLOR, ColorMapper.toProperty(autoColor ? new Color2(Color2.AUTO_FOREGROUND) : foreground));
        asr.setInt(FILL_BACK_COLOR, ColorMapper.toProperty(autoColor ? new Color2(Color2.AUTO_BACKGROUND) : background));
        // FILL_TYPE is 0 without a pattern and 1 with one. writeImage() is then called to add the
        // pattern picture.
        asr.setInt(FILL_TYPE, selectedType == null ? 0 : 1);
        if (selectedType != null)
            writeImage(asr);
    }

    /** Takes the fill from the fill properties of a shape. */
    public void readProperties(PropertyRecord asr) {
        // A record without FILLED reads as filled.
        filled = !asr.has(FILLED) || asr.getBool(FILLED);
        // This undoes the write: 49152 gives 1 - 0.75 = 0.25, and a missing opacity reads as
        // opaque.
        transparency = asr.has(FILL_OPACITY) ? 1 - asr.getInt(FILL_OPACITY) / 65536.0 : 0;
        // Only an explicit back opacity of 0 marks a transparent pattern.
        transparentPattern = asr.has(FILL_BACK_OPACITY) && asr.getInt(FILL_BACK_OPACITY) == 0;
        // Missing colours read as the indexed automatic foreground and background.
        Color2 fore = fromProperty(asr.has(FILL_COLOR) ? asr.getInt(FILL_COLOR) : 0x08000000 | Color2.AUTO_FOREGROUND);
        Color2 back = fromProperty(asr.has(FILL_BACK_COLOR) ? asr.getInt(FILL_BACK_COLOR) : 0x08000000 | Color2.AUTO_BACKGROUND);
        int type = asr.getInt(FILL_TYPE);
        // forCode() returns a mode only for gradient types; any other type falls through to the
        // solid or pattern branch.
        GradientMode mode = GradientMode.forCode(type);
        // Colours read from a record are written back as read, not replaced by the automatic ones.
        autoColor = false;
        if (mode != null) {
            gradientMode = mode;
            startStyle = new FillStyle.GradientStart(asr.getInt(FILL_ANGLE) >> 16);
            endStyle = new FillStyle.GradientEnd(asr.getInt(FILL_FOCUS));
            // gradientMode is already set, so setColors() keeps it. This call also marks colorKey.
            setColors(fore, back);
            return;
        }
        gradient = false;
        foreground = fore;
        background = back;
        // A pattern is read only for type 1 when the blip is absent or found in the catalog. Any
        // other case leaves a solid fill.
        if (type == 1 && isCatalogPattern(asr))
            readImage(asr);
        else
            selectedType = null;
    }

    /** whether the blip of a pattern fill, if it has one, shows a pattern of the catalog */
    private boolean isCatalogPattern(PropertyRecord asr) {
        java.nio.ByteBuffer blip = asr.getBuffer((short) 390);
        // A missing blip counts as a catalog pattern, so readImage() still runs.
        return blip == null || getPictureStore().indexOf(new com.selnotia.util.ByteReader(blip.array(), 8)) >= 0;
    }

    private Color2 fromProperty(int value) {
        Palette palette = getPalette();
        // An indexed value keeps its palette index as is.
        if ((value & ColorMapper.INDEX_FLAG) != 0)
            return new Color2(value & 0xFF);
        // The index flag is clear here, so autoIndex 0 is never used.
        int rgb = ColorMapper.fromProperty(palette, value, 0);
        // The RGB is paired with the index getColorIndex() picks. Without a palette, a new Palette
        // is used for the lookup.
        return new Color2(rgb, (palette != null ? palette : new Palette()).getColorIndex(rgb, 8));
    }

    /** the focus of a gradient's end, in percent */
    public static int toEndValue(FillStyle.GradientEnd end) {
        return end == null ? 0 : end.focus;
    }

    /** the angle of a gradient's start, in degrees */
    public static int toStartValue(FillStyle.GradientStart start) {
        return start == null ? 0 : start.angle;
    }

    /** the opacity, 0 to 1, of an opacity level from 0 to 255 */
    public static double toAlphaValue(int level) {
        // The level is clamped before dividing, so 300 gives 1.0 and 128 gives about 0.502.
        return Math.max(0, Math.min(255, level)) / 255.0;
    }

    @Override
    public void copy(Const source, CopyContext copyinfo) {
        // The colours are copied through Color2.copyOf(). The pattern entry, the mode and the
        // gradient styles are shared, and the styles have only final fields. formatHost and
        // fillTypes stay this object's own.
        super.copy(source, copyinfo);
        FillAttributes other = (FillAttributes) source;
        foreground = Color2.copyOf(other.foreground);
        background = Color2.copyOf(other.background);
        filled = other.filled;
        autoColor = other.autoColor;
        transparency = other.transparency;
        transparentPattern = other.transparentPattern;
        selectedType = other.selectedType;
        gradient = other.gradient;
        startColor = Color2.copyOf(other.startColor);
        endColor = Color2.copyOf(other.endColor);
        gradientMode = other.gradientMode;
        startStyle = other.startStyle;
        endStyle = other.endStyle;
    }
}
