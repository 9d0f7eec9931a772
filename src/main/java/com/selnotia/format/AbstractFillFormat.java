/*
 * Holds a format's fill settings (pattern type, fill mode, line and fill colors and a patterned
 * switch) and records in the base class flag set which of them were specified. Plain setters store
 * a value and mark its flag. The apply methods turn a numeric fill code into calls on these
 * setters: 0 switches the pattern off, 1 restores the default fill, and other codes select a
 * pattern type. applyFillCode and applyColors merge instead: once a flag is touched, later input
 * only keeps or clears the flag and leaves the stored value alone. Colors are resolved through
 * resolveColor when read, and several setters force full alpha on the color object they are given.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.FlagSet;

/**
 * <p>Implementation of FillFormat data</p>
 */
public class AbstractFillFormat extends BaseFormat implements FillFormat {

    /**
     * Null after resetFill; compare tests it by identity.
     */
    protected FillType fillType;
    /**
     * FILL_MODE_SET after setFillType, FILL_MODE_DEFAULT after initDefaults or resetFill;
     * isFillDefault and the merge in applyFillCode read it.
     */
    protected FillMode fillMode;
    protected Color2 lineColor = new Color2(0);
    protected Color2 fillColor = new Color2(0);
    /**
     * Switching this from false to true in setPatterned also refreshes the line color, so the
     * setters route through setPatterned and only copy assigns it directly.
     */
    protected boolean patterned;

    protected AbstractFillFormat(AbstractFillFormat format, CopyContext table) {
        super(format, table);
    }

    public AbstractFillFormat(FormatSource ownerInfo) {
        super(ownerInfo);
    }

    @Override
    public void initDefaults() {
        // Base defaults go first. Then the two colors keep their objects and only change palette
        // index, to 4 for line and 5 for fill; fillType is not touched here.
        super.initDefaults();
        patterned = false;
        fillMode = FILL_MODE_DEFAULT;
        lineColor.setIndex(4);
        fillColor.setIndex(5);
    }

    public Color2 getLineColor() {
        // resolveColor updates the stored object in place, and the same object is returned, so
        // callers see later changes; getLineColorChecked works the same way.
        resolveColor(lineColor);
        return lineColor;
    }

    public Color2 getLineColorChecked() {
        resolveColor(lineColor);
        return lineColor;
    }

    public Color2 getFillColor() {
        resolveColor(fillColor);
        return fillColor;
    }

    public Color2 getFillColorChecked() {
        resolveColor(fillColor);
        return fillColor;
    }

    public FillType getFillType() {
        return fillType;
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public boolean isFillTransparent() {
        // Only the index decides this: index 0, the one new Color2(0) carries, counts as
        // transparent whatever the rgb holds.
        return fillColor.getIndex() == 0;
    }

    public boolean isFillDefault() {
        return fillMode == FILL_MODE_DEFAULT;
    }

    public boolean isPatterned() {
        return patterned;
    }

    public void applyFillDefault(boolean isSingle) {
        // With isSingle the fill becomes a fresh index 0 color. Otherwise a transparent fill is
        // resolved and then passed to setFillColorOpaque, which sets full alpha on that same
        // stored object.
        setPatterned(true);
        if (isSingle) {
            setFillColorRaw(new Color2(0));
        } else if (isFillTransparent()) {
            setFillColorOpaque(getFillColorChecked());
        }
        setSpecified(FILL_DEFAULT_FLAG, true);
    }

    public void applyLineColor(Color2 color) {
        setPatterned(true);
        setLineColor(color);
    }

    public void applyFillColor(Color2 color) {
        setPatterned(true);
        setLineColorRaw(color);
    }

    public void setFillColorOpaque(Color2 color) {
        setPatterned(true);
        // This changes the caller's object. For example, rgb 0x00336699 becomes 0xFF336699, and a
        // color that already has full alpha stays as it is.
        color.setRgb(color.getRgb() | 0xFF000000);
        fillColor = color;
        setSpecified(FILL_COLOR_FLAG, true);
    }

    public void setFillColorRaw(Color2 color) {
        setPatterned(true);
        fillColor = color;
        setSpecified(FILL_COLOR_FLAG, true);
    }

    public void setFillType(FillType fillType) {
        // setPatterned runs before the type is stored, so turning the pattern on refreshes the
        // line color first.
        setPatterned(true);
        this.fillType = fillType;
        fillMode = FILL_MODE_SET;
        setSpecified(FILL_TYPE_FLAG, true);
    }

    public void resetFill() {
        setPatterned(true);
        this.fillType = null;
        fillMode = FILL_MODE_DEFAULT;
        setSpecified(FILL_TYPE_FLAG, true);
    }

    public void setPatterned(boolean patterned) {
        // Off replaces the line color with a new index 1 color without touching alpha. Going from
        // off to on looks the line color up in the palette; staying on changes nothing but the
        // flag.
        if (!patterned) {
            setLineColorRaw(new Color2(1));
        } else if (!this.patterned) {
            // Unless the index is reserved, the line color takes the palette color of its index
            byte code = getLineColorChecked().getIndex();
            if (!ColorCodes.isReserved(code)) {
                // The palette rgb for the same index goes through setLineColor, which forces full
                // alpha.
                setLineColor(new Color2(getPalette().getRgb(code), code));
            }
        }
        this.patterned = patterned;
        setSpecified(PATTERNED_FLAG, true);
    }

    private void applyFillTypeAndColors(FillType fillType, Color2 fill, Color2 line) {
        // If the type flag is already touched, both the type and patterned flags stay specified
        // only when the type was specified, the stored type is the same object and the pattern is
        // on. Otherwise the type is set outright. The colors are merged in either case.
        if (isTouched(FILL_TYPE_FLAG)) {
            boolean defined = isSpecified(FILL_TYPE_FLAG) && this.fillType == fillType && patterned;
            setSpecified(PATTERNED_FLAG, defined);
            setSpecified(FILL_TYPE_FLAG, defined);
        } else {
            setFillType(fillType);
        }
        applyColors(fill, line);
    }

    public FillType getFillTypeByCode(short fillPattern) throws InvalidArgumentException {
        // Validation comes first and throws for rejected codes. A code that passes but lies
        // outside 2 to 18 falls to default and yields null, which callers treat like code 1.
        if (!FillCodes.isValidCode(fillPattern)) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        FillType rc = null;
        switch (fillPattern) {
            case 2:
                rc = FILL_GRAY_50;
                break;
            case 3:
                rc = FILL_GRAY_75;
                break;
            case 4:
                rc = FILL_GRAY_25;
                break;
            case 5:
                rc = FILL_HORIZONTAL_STRIPE;
                break;
            case 6:
                rc = FILL_VERTICAL_STRIPE;
                break;
            case 7:
                rc = FILL_REVERSE_DIAGONAL_STRIPE;
                break;
            case 8:
                rc = FILL_DIAGONAL_STRIPE;
                break;
            case 9:
                rc = FILL_DIAGONAL_CROSSHATCH;
                break;
            case 10:
                rc = FILL_THICK_DIAGONAL_CROSSHATCH;
                break;
            case 11:
                rc = FILL_THIN_HORIZONTAL_STRIPE;
                break;
            case 12:
                rc = FILL_THIN_VERTICAL_STRIPE;
                break;
            case 13:
                rc = FILL_THIN_REVERSE_DIAGONAL_STRIPE;
                break;
            case 14:
                rc = FILL_THIN_DIAGONAL_STRIPE;
                break;
            case 15:
                rc = FILL_THIN_HORIZONTAL_CROSSHATCH;
                break;
            case 16:
                rc = FILL_THIN_DIAGONAL_CROSSHATCH;
                break;
            case 17:
                rc = FILL_GRAY_12_5;
                break;
            case 18:
                rc = FILL_GRAY_6_25;
                break;
            default:
                rc = null;
        }
        return rc;
    }

    public void setLineColor(Color2 lineCol) {
        // Like setFillColorOpaque, this writes full alpha into the argument object itself before
        // storing it.
        lineCol.setRgb(lineCol.getRgb() | 0xFF000000);
        lineColor = lineCol;
        setSpecified(LINE_COLOR_FLAG, true);
    }

    public void setLineColorRaw(Color2 lineCol) {
        lineColor = lineCol;
        setSpecified(LINE_COLOR_FLAG, true);
    }

    /**
     * Same effect as setFillColorOpaque, except that the patterned state is left unchanged.
     */
    public void setFillColorAlpha(Color2 fillCol) {
        fillCol.setRgb(fillCol.getRgb() | 0xFF000000);
        fillColor = fillCol;
        setSpecified(FILL_COLOR_FLAG, true);
    }

    // Colors whose flag is already known are merged into the flag, the others are set
    protected void applyColors(Color2 fill, Color2 line) {
        // For example, a touched, specified fill flag given an equal fill stays specified; a
        // different fill clears the flag, and the stored fillColor keeps its old value.
        if (isTouched(FILL_COLOR_FLAG)) {
            setSpecified(FILL_COLOR_FLAG, isSpecified(FILL_COLOR_FLAG) && fillColor.sameAs(fill));
        } else {
            setFillColorRaw(fill);
        }
        if (isTouched(LINE_COLOR_FLAG)) {
            setSpecified(LINE_COLOR_FLAG, isSpecified(LINE_COLOR_FLAG) && lineColor.sameAs(line));
        } else {
            this.applyFillColor(line);
        }
    }

    protected void setColors(Color2 fill, Color2 line) {
        // Unlike applyColors, this stores both colors whatever the flags already hold.
        setFillColorRaw(fill);
        applyFillColor(line);
    }

    public void applyFillCodeOnly(short code) throws InvalidArgumentException {
        // Code 0 turns the pattern off. Code 1 skips getFillTypeByCode, so it never throws. Any
        // other code is looked up: 5 gives FILL_HORIZONTAL_STRIPE, and a null result falls back to
        // resetFill.
        if (code == 0) {
            setPatterned(false);
            setSpecified(FILL_TYPE_FLAG, true);
        } else {
            FillType type = (code == 1) ? null : getFillTypeByCode(code);
            if (type == null) {
                resetFill();
            } else {
                setFillType(type);
            }
        }
    }

    public void applyFillCodeWithColors(short fillPattern, Color2 fillCol, Color2 lineCol) throws InvalidArgumentException {
        // Same code handling as applyFillCodeOnly, but the colors are stored outright together
        // with the type or pattern state.
        if (fillPattern == 0) {
            setPatternAndColors(false, fillCol, lineCol);
            setSpecified(FILL_TYPE_FLAG, true);
        } else {
            FillType type = (fillPattern == 1) ? null : getFillTypeByCode(fillPattern);
            if (type == null) {
                resetAndSetColors(fillCol, lineCol);
            } else {
                setFillTypeAndColors(type, fillCol, lineCol);
            }
        }
    }

    public void applyFillCode(short fillPattern, Color2 fillCol, Color2 lineCol) throws InvalidArgumentException {
        // Merging variant of applyFillCodeWithColors: a flag already touched is only kept or
        // cleared by comparison, while untouched flags are set.
        if (fillPattern == 0) {
            applyColors(fillCol, lineCol);
            if (isTouched(PATTERNED_FLAG)) {
                // Code 0 keeps the patterned and type flags specified only if patterned was
                // specified and the pattern is off.
                boolean defined = isSpecified(PATTERNED_FLAG) && !patterned;
                setSpecified(PATTERNED_FLAG, defined);
                setSpecified(FILL_TYPE_FLAG, defined);
            } else {
                setPatterned(false);
            }
        } else {
            FillType type = (fillPattern == 1) ? null : getFillTypeByCode(fillPattern);
            if (type == null) {
                if (isTouched(FILL_TYPE_FLAG)) {
                    // For code 1 or an unmapped code, both flags stay specified only if the type
                    // was specified, the mode is default and the pattern is on.
                    boolean defined = isSpecified(FILL_TYPE_FLAG) && fillMode == FILL_MODE_DEFAULT && patterned;
                    setSpecified(PATTERNED_FLAG, defined);
                    setSpecified(FILL_TYPE_FLAG, defined);
                } else {
                    resetFill();
                }
                applyColors(fillCol, lineCol);
            } else {
                applyFillTypeAndColors(type, fillCol, lineCol);
            }
        }
    }

    public void resetAndSetColors(Color2 fillCol, Color2 lineCol) {
        resetFill();
        setColors(fillCol, lineCol);
    }

    public void setPatternAndColors(boolean patterned, Color2 fillCol, Color2 lineCol) {
        // Colors are stored first. With patterned false, setPatterned then replaces the line color
        // just stored with an index 1 color.
        setColors(fillCol, lineCol);
        setPatterned(patterned);
    }

    public void setFillTypeAndColors(FillType fillType, Color2 fillCol, Color2 lineCol) {
        setFillType(fillType);
        setColors(fillCol, lineCol);
    }

    @Override
    public void checkKey(FlagSet.Key option) throws InvalidArgumentException {
        // Only FillOption keys belong to this format; any other key throws.
        if (!(option instanceof FillOption)) {
            throw new InvalidArgumentException("InvalidArgument");
        }
    }

    public void refreshColors() {
        resolveColor(fillColor);
        resolveColor(lineColor);
    }

    @Override
    public Mutable newInstance(CopyContext table) {
        return new AbstractFillFormat(this, table);
    }

    /**
     * Colors are duplicated through Color2.copyOf, so the two formats do not share them. The base
     * class copy runs after the fields.
     */
    @Override
    public void copy(Const from, CopyContext table) {
        AbstractFillFormat res = (AbstractFillFormat) from;
        fillMode = res.fillMode;
        fillColor = Color2.copyOf(res.fillColor);
        lineColor = Color2.copyOf(res.lineColor);
        // The type is shared by reference, which matches the identity test in compare.
        fillType = res.fillType;
        patterned = res.patterned;
        super.copy(from, table);
    }

    @Override
    public int compare(Const from, CopyContext table) {
        // A nonzero result from the base comparison is returned as it is, before any field here is
        // read.
        int rc = super.compare(from, table);
        if (rc != 0) {
            return rc;
        }
        AbstractFillFormat res = (AbstractFillFormat) from;
        // Colors are compared by value, the type by identity. The result only separates equal (0) from
        // different (1) and gives no ordering.
        return (fillMode != res.fillMode || !fillColor.sameAs(res.fillColor) || !lineColor.sameAs(res.lineColor) || fillType != res.fillType || patterned != res.patterned) ? 1 : 0;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
