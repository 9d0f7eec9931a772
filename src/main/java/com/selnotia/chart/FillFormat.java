/*
 * Holds the fill settings of a chart element and turns them into a FillPaint for rendering. The
 * settings are a no-fill, gradient or pattern code, fore and back colors, opacity, an enabled flag
 * and an optional picture property record. getPaintFor builds the paint once through createPaint
 * and keeps it until setGradient, copy or copyFrom clears it. An enabled fill takes precedence
 * over a picture, and a picture takes precedence over the pattern code. enableFill and disableFill
 * both go through setGradient, so each drops the picture and resets the enabled flag before
 * applying its own change. The inner FillPaintAdapter exposes the same state through FillOptions
 * and writes pattern pictures into the property record, which needs a host set through the
 * constructor.
 */
package com.selnotia.chart;

import com.selnotia.enums.FillSpec;
import com.selnotia.enums.FillSpecBuilder;
import com.selnotia.format.FillType;
import com.selnotia.enums.GradientMode;
import com.selnotia.format.Color2;
import com.selnotia.format.ColorUtil;
import com.selnotia.format.FillCodes;
import com.selnotia.format.FillOptions;
import com.selnotia.format.FillPaint;
import com.selnotia.render.ColorMapper;
import com.selnotia.render.FillAttributes;
import com.selnotia.render.FillStyle;
import com.selnotia.drawing.PictureData;
import com.selnotia.render.PicturePaint;
import com.selnotia.render.PropertyRecord;
import com.selnotia.render.ShapeItem;
import com.selnotia.util.ByteReader;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.MutableConst;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

import java.awt.Color;
import java.util.Objects;

/**
 * Contains fill formatting information for an object or chart element.
 */
public class FillFormat extends MutableConst {
    /**
     * Shared static paints. defaultPaint is marked automatic and is returned for an enabled fill
     * without a series index; emptyPaint carries color 0 and is returned for pattern 0. Every
     * instance returns these same objects rather than copies.
     */
    private static final FillCodes defaultPaint = new FillCodes();
    private static final FillCodes emptyPaint = new FillCodes();

    static {
        defaultPaint.setAuto(true);

        emptyPaint.setColor(0);
    }

    private short pattern; // 0:no fill, 1:gradient fill, 2:pattern fill
    /**
     * Acts as the inverse of the alpha byte in buildPaint: 0 gives alpha 255 and 1 gives alpha 0.
     * It is written by setAlpha and by the adapter's setOpacityValue.
     */
    private double opacity;
    private boolean fillEnabled;
    private boolean transparent;
    private Color2 foreColor = new Color2(0);
    private Color2 backColor = new Color2(0);
    /**
     * Built lazily by getPaintFor; null means the next call rebuilds it.
     */
    private FillPaint cachedPaint;
    private PropertyRecord picture; // fill a picture
    private ChartHost owner; // render host, required for picture fills
    private String pictureUrl;
    private String pictureName;

    private boolean hasPicture = false;
    private ShapeItem colorScheme;
    /**
     * Gradient settings read by the adapter's createColorSpec. copy transfers them, while copyFrom
     * and equalsFill ignore them.
     */
    public GradientMode fillType;
    public FillStyle.GradientStart gradientStart;
    public FillStyle.GradientEnd gradientEnd;
    public int alpha;

    public FillFormat() {

    }

    public FillFormat(ChartHost host) {
        owner = host;
    }

    /**
     * Passes the copy context to the superclass constructor; this constructor assigns no fields of
     * its own.
     */
    protected FillFormat(FillFormat source, CopyContext copyinfo) {
        super(source, copyinfo);

    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        return new FillFormat(this, copyinfo);
    }

    @Override
    public void copy(Const source, CopyContext copyinfo) {
        // Colors are shared by reference, while the picture record goes through CopyHelper.copyOf
        // and the host through CopyHelper.resolve with the same context. The cache is cleared
        // last, so a paint this object cached before the copy is not reused.
        FillFormat fmt = (FillFormat) source;
        this.fillEnabled = fmt.fillEnabled;
        this.transparent = fmt.transparent;
        this.foreColor = fmt.foreColor;
        this.backColor = fmt.backColor;
        this.pattern = fmt.pattern;
        this.opacity = fmt.opacity;
        this.pictureUrl = fmt.pictureUrl;
        this.pictureName = fmt.pictureName;
        this.fillType = fmt.fillType;
        this.gradientStart = fmt.gradientStart;
        this.gradientEnd = fmt.gradientEnd;
        this.alpha = fmt.alpha;
        this.picture = (PropertyRecord) CopyHelper.copyOf(fmt.picture, copyinfo); // copy fill picture
        super.copy(source, copyinfo);
        // chart host
        this.owner = (ChartHost) CopyHelper.resolve(fmt.owner, copyinfo);
        // clear cached paint
        clearCache();
    }

    /**
     * Compares the fill property.
     */
    public boolean equalsFill(FillFormat md) {
        // Gradient mode, start, end, alpha value, picture URL and picture name are not part of
        // this comparison.
        return pattern == md.pattern
                && fillEnabled == md.fillEnabled
                && transparent == md.transparent
                && Objects.equals(foreColor, md.foreColor)
                && Objects.equals(backColor, md.backColor)
                && opacity == md.opacity
                && sameImage(md.picture);
    }

    private boolean sameImage(PropertyRecord image) {
        // A null on exactly one side counts as different. Two non-null records are compared by their properties.
        if (picture == null || image == null) {
            return picture == image;
        } // both not null
        return picture.equals(image);
    }

    /**
     * Get current paint options.
     */
    public FillPaint getPaint() {
        // -1 means no series index; with the fill enabled, this yields the shared automatic paint.
        return getPaintFor(-1);
    }

    /**
     * Get current paint options for the given series index.
     */
    public FillPaint getPaintFor(int seriesIndex) {
        // The first call decides which paint is used. A later call with another index only updates
        // the series index on the cached paint, and only while the fill is enabled. The color,
        // pattern and opacity setters do not clear the cache; setGradient, enableFill,
        // disableFill, copy and copyFrom do.
        if (cachedPaint == null) {
            cachedPaint = createPaint(seriesIndex);
        } else {
            if (seriesIndex != -1 && isEnabled()) {
                cachedPaint.setSeriesIndex(seriesIndex);
            }
        }
        return cachedPaint;
    }

    private FillPaint createPaint(int seriesIndex) {
        FillPaint paint;
        // create paint for specified series index
        if (isEnabled()) {
            if (seriesIndex != -1) {
                // With a series index, the index is passed in the fore-color slot of buildPaint
                // and 9 in the back-color slot.
                paint = buildPaint(seriesIndex, 9);
            } else {
                paint = defaultPaint;
            }
        } else if (hasImage()) {
            // Needs owner to be set, because the drawing group is reached through the owner's
            // workbook.
            paint = new PicturePaint();
            ((PicturePaint) paint).setPicture(owner.getWorkbook().getDrawingGroup(), picture);
        } else {
            // Pattern 0 maps to the shared empty paint; 1, 2 and any other code build a two-color
            // paint from the fore and back color values.
            switch (pattern) {
                case 0:// no fill
                    paint = emptyPaint;
                    break;
                default:
                    paint = buildPaint(foreColor.getValue(), backColor.getValue());
                    break;
            }
        }
        return paint;
    }

    private FillCodes buildPaint(int foreColorValue, int backColorValue) {
        // apply opacity to fore color
        int foreColorValue2 = foreColorValue;
        // Only a color without its own alpha gets one derived from opacity. Example: opacity 0.25
        // gives (int)(0.75 * 255) = 191, so 0xBF goes into the top byte; opacity 0 gives 255.
        if (!ColorUtil.hasAlpha(foreColorValue)) {
            foreColorValue2 |= (((int) ((1.0 - opacity) * 255))) << 24;
        }
        // create paint
        FillCodes paint = new FillCodes();
        paint.configure(1, foreColorValue2, backColorValue, false);
        return paint;
    }

    public Color2 getForeColor() {
        return backColor;
    }

    public void setBackColor(Color2 backColorValue) {
        backColor = backColorValue;
    }

    public Color2 getBackColor() {
        return foreColor;
    }

    public void setForeColor(Color2 foreColorValue) {
        foreColor = foreColorValue;
    }

    /**
     * Get picture.
     */
    public PropertyRecord getPicture() {
        return picture;
    }

    public short getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = (short) pattern;
    }

    /**
     * Get fill enable status.
     */
    public boolean isEnabled() {
        // True after enableFill, or when copied from an enabled source; setGradient and everything
        // that calls it reset the flag to false.
        return fillEnabled;
    }

    public boolean hasImage() {
        return picture != null;
    }

    public boolean isTransparent() {
        return transparent;
    }

    /**
     * Checks whether the fill pattern is no fill.
     */
    public boolean isNoFill() {
        return pattern == 0;
    }

    /**
     * @return whether the background to set gradient fill.
     */
    public boolean isGradient() {
        return pattern == 1;
    }

    public boolean isPatternFill() {
        return pattern == 2;
    }

    /**
     * Ends with pattern 1, fore Color2(1), back Color2(0), no picture, a cleared cache and the
     * enabled flag set.
     */
    public void enableFill() {
        resetToSolid();
        fillEnabled = true;
    }

    public void clearPicture() {
        ensurePicture();
    }

    public void disableFill() {
        // resetToSolid already sets the enabled flag to false and drops the picture; this line
        // then moves the pattern to 0.
        resetToSolid();
        pattern = 0; // no fill
    }

    public void setGradient(Color2 front, Color2 back) {
        // Replaces the colors by reference, turns the enabled flag off and discards the picture
        // record, so hasImage becomes false.
        pattern = 1;
        foreColor = front;
        backColor = back;
        fillEnabled = false;
        picture = null;
        clearCache();
    }

    public void setTransparent(boolean val) {
        transparent = val;
    }

    /**
     * clear other fill setting and sets the default gradient colors.
     */
    private void resetToSolid() {
        setGradient(new Color2(1), new Color2(0));
    }

    /**
     * clear cached paint for fill and pattern.
     */
    void clearCache() {
        cachedPaint = null;
    }

    /**
     * Internal method that enables the fill and clears the transparent flag.
     *
     * @param deleteImg also reset the pattern to no fill
     */
    void setEnabled(boolean deleteImg) {
        // With deleteImg true, the result is pattern 0, fillEnabled false and no picture; with
        // false, it is the enableFill state. In both cases transparent ends false.
        enableFill();
        if (deleteImg) {
            disableFill();
        }
        transparent = false;
    }

    /**
     * Copies the fill settings from another <code>FillFormat</code> object.
     */
    public void copyFrom(FillFormat source) {
        // Unlike copy, this leaves opacity, the picture URL and name, the gradient settings and
        // the host as they are.
        this.fillEnabled = source.fillEnabled;
        this.transparent = source.transparent;
        this.foreColor = source.foreColor;
        this.backColor = source.backColor;
        this.pattern = source.pattern;

        // The source picture's properties are copied into this object's own record, which is
        // created if needed, rather than sharing the source record.
        if (source.picture == null) {
            picture = null;
        } else {
            ensurePicture();
            picture.copyFrom(source.picture);
        }

        // clear cached paint
        clearCache();
    }

    /**
     * Creates the picture record if it is missing.
     */
    private void ensurePicture() {
        // An existing record is kept together with its properties.
        if (picture == null) {
            picture = new PropertyRecord();
        }
    }

    public double getOpacity() {
        return opacity;
    }

    /**
     * Writes the same field as the adapter's setOpacityValue; ShapeStyle.readFill passes 1 minus
     * its transparency here.
     */
    public void setAlpha(double alpha) {
        opacity = alpha;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public FillOptions createOptions() {
        // Each call returns a new adapter, but every adapter reads and writes this format's
        // fields.
        return new FillPaintAdapter();
    }

    public GradientMode getFillMode() {
        return fillType;
    }

    public void setFillMode(GradientMode fillMode) {
        this.fillType = fillMode;
    }

    public FillStyle.GradientStart getGradientStart() {
        return gradientStart;
    }

    public void setGradientStart(FillStyle.GradientStart gradientStart) {
        this.gradientStart = gradientStart;
    }

    public FillStyle.GradientEnd getGradientEnd() {
        return gradientEnd;
    }

    public void setGradientEnd(FillStyle.GradientEnd gradientEnd) {
        this.gradientEnd = gradientEnd;
    }

    public int getAlphaValue() {
        return alpha;
    }

    public void setAlphaValue(int alpha) {
        this.alpha = alpha;
    }

    /*
     * Fill options view of this format.
     */
    public class FillPaintAdapter implements FillOptions {
        /**
         * The option name is stored as the picture URL.
         */
        public void setName(String value) {
            setPictureUrl(value);
        }

        public String getName() {
            return getPictureUrl();
        }

        public FillSpec buildColor() {
            // Returns a spec only when a picture is present and the pattern code is 2; otherwise
            // it returns null.
            if (this.isPictureOnly()) {
                return this.createColorSpec();
            }
            return null;
        }

        FillSpec createColorSpec() {
            FillSpecBuilder builder = new FillSpecBuilder();
            builder.setType(FillType.Gradient);
            builder.setMode(getFillMode());
            // Colors are resolved through the host palette, so owner must be set. 65 and 64 are
            // the same fallback arguments that applyPattern uses for fore and back.
            builder.setForeground(new Color(ColorMapper.toRgb(owner.getPalette(), this.foreColorValue(), 65)));
            builder.setBackground(new Color(ColorMapper.toRgb(owner.getPalette(), this.backColorValue(), 64)));
            builder.setEndStyle(FillAttributes.toEndValue(getGradientEnd()));
            builder.setStartStyle(FillAttributes.toStartValue(getGradientStart()));
            builder.setAlpha(FillAttributes.toAlphaValue(getAlphaValue()));
            return builder.build();
        }

        public Color2 foreColorValue() {
            // When picture property 384 is 1, the color comes from property 385 (or 387 for the
            // back color) of the record instead of the field, paired with its palette index.
            if (this.hasPictureFill()) {
                int fore = ColorMapper.fromProperty(owner.getPalette(), picture.getInt((short) 385), 65);
                int transparent = owner.getPalette().getColorIndex(fore, 5);
                return new Color2(fore, transparent);
            } else {
                return foreColor;
            }
        }

        public Color2 backColorValue() {
            if (this.hasPictureFill()) {
                int back = ColorMapper.fromProperty(owner.getPalette(), picture.getInt((short) 387), 64);
                int transparent = owner.getPalette().getColorIndex(back, 5);
                return new Color2(back, transparent);
            } else {
                return backColor;
            }
        }

        public void setColorPair(Color2 value) {
            // Goes through setGradient, so it also switches the fill to pattern 1, clears the
            // enabled flag and drops the picture.
            setGradient(value, new Color2(64));
        }

        public boolean isLinkedOnly() {
            return !hasImage() && isGradient();
        }

        public boolean isPictureOnly() {
            return hasImage() && isPatternFill();
        }

        public boolean hasPictureFill() {
            // applyPattern sets property 384 to 1, so this holds after that call.
            return hasImage() && picture.getInt((short) 384) == 1;
        }

        public void applyPattern(int patternIndex, Color2 foreColor, Color2 backColor) {
            // Reuses an existing picture record or creates one, so earlier properties remain
            // unless they are overwritten below.
            clearPicture();

            PropertyRecord asr = getPicture();
            asr.setInt((short) 384, 0x0001);

            // The pattern index selects a picture from the workbook's drawing group; that picture
            // is registered before its description is applied to the record.
            PictureData value = owner.getWorkbook().getDrawingGroup().pictures.get(patternIndex);
            // register picture
            owner.getWorkbook().getDrawingGroup().pictures.register(value);
            // configure picture
            ShapeItem img = new ShapeItem(value);
            img.applyTo(asr);

            asr.setFlag((short) 443, true);

            {
                // Specifies the foreground color for the pattern.
                int fore = 0;
                // An automatic color uses its own value when it is nonzero and 65 otherwise; an
                // explicit color is converted from its RGB color. Example: an auto fore color with
                // value 0 stores the mapping of 65 into property 385.
                if (foreColor.isAuto()) {
                    fore = ColorMapper.toProperty(owner.getPalette(), foreColor.getValue() != 0 ? (int) foreColor.getValue() : 65);
                } else {
                    fore = ColorMapper.toProperty(owner.getPalette(), foreColor.getColor());
                }

                asr.setInt((short) 385, fore);
            }

            {
                // Specifies the background color for the pattern.
                int back = 0;
                if (backColor.isAuto()) {
                    // Same rule as for the foreground, with 64 as the fallback and property 387 as
                    // the target.
                    back = ColorMapper.toProperty(owner.getPalette(), backColor.getValue() != 0 ? (int) backColor.getValue() : 64);
                } else {
                    back = ColorMapper.toProperty(owner.getPalette(), backColor.getColor());
                }

                asr.setInt((short) 387, back);
            }
        }

        public int readPatternId() {
            // Needs a picture that has buffer property 390. The first 8 bytes are the header
            // written by ShapeStyle.writeImage, so reading starts at offset 8 and the rest is
            // looked up among the drawing group's pictures.
            byte[] data = picture.getBuffer((short) 390).array();
            ByteReader reader = new ByteReader(data, 8);
            int patternId = owner.getWorkbook().getDrawingGroup().pictures.indexOf(reader);
            return patternId;
        }

        public boolean isCustomPicture() {
            return isNoFill();
        }

        public void clearFill() {
            disableFill();
        }

        public double getOpacityValue() {
            return opacity;
        }

        public void setOpacityValue(double value) {
            opacity = value;
        }

        public void setPictureName(String value) {
            pictureName = value;
        }

        public String getPictureName() {
            return pictureName;
        }

        public void setImageRef(ShapeItem img) {
            colorScheme = img;
        }

        public boolean isSolidOnly() {
            // Example: an enabled fill whose picture has property 384 set to 0 and pattern 1
            // counts as solid; an enabled fill with a picture and pattern 2 does not.
            return isEnabled() && (!hasImage() || (!hasPictureFill() && !isPictureOnly()));
        }
    }
}
