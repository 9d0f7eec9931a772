/*
 * A FillAttributes fill style that adds a pattern index and background, an enabled flag, a
 * transparent flag and a picture reference. readFill pushes the sticky parts of this state into a
 * FillFormat. writeFill pulls a FillFormat back and marks the keys it set. writeImage and
 * readImage keep the picture reference in buffer property 390 of a property record, behind an
 * 8-byte header. Enabling the style writes the pattern index and background into the foreground
 * and background colors first.
 */
package com.selnotia.chart;

import com.selnotia.format.Color2;
import com.selnotia.format.FillCatalog;
import com.selnotia.io.BufferUtil;
import com.selnotia.render.FillAttributes;
import com.selnotia.render.FillStyle;
import com.selnotia.render.LineFormatHost;
import com.selnotia.render.PropertyRecord;
import com.selnotia.render.ShapeItem;
import com.selnotia.util.ByteReader;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FlagSet;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;

import java.nio.ByteBuffer;

public class ShapeStyle extends FillAttributes implements FillStyle {
    public static final FillCatalog.Key sharedKey = new FillCatalog.Key();

    private ShapeItem imageRef;
    private boolean enabled;
    private boolean transparent;
    private int patternIndex;
    private int patternBack;

    public ShapeStyle(LineFormatHost host) {
        super(host);
    }

    @Override
    public void reset() {
        // Defaults: foreground index 1, background 0, enabled, not transparent and no automatic
        // color.
        super.reset();
        patternBack = 0;
        setBackground(new Color2(0));
        patternIndex = 1;
        setForeground(new Color2(1));
        enabled = true;
        transparent = false;
        setAutoColor(false);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Turning the style on applies the pattern colors before the flag is stored; turning it
        // off keeps the current colors.
        if (enabled) {
            applyPattern();
        }
        this.enabled = enabled;
        setFlagSticky(enabledKey, true);
    }

    @Override
    public void clearFill() {
        // Disables first, then resets only the background to the pattern background before the
        // superclass clears the rest.
        setEnabled(false);
        setBackground(new Color2(patternBack));
        super.clearFill();
    }

    @Override
    public void setPatternType(short flag) throws InvalidArgumentException {
        setEnabled(false);
        super.setPatternType(flag);
    }

    @Override
    public void setFilled(boolean flag) {
        if (!flag) {
            setEnabled(false);
        }
        super.setFilled(flag);
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        // Creates an empty style on the same host; copy then fills it and shares the picture
        // reference rather than copying it.
        return new ShapeStyle(formatHost);
    }

    @Override
    public void copy(Const source, CopyContext copyinfo) {
        super.copy(source, copyinfo);
        ShapeStyle other = (ShapeStyle) source;
        imageRef = other.imageRef;
        enabled = other.enabled;
        transparent = other.transparent;
        patternIndex = other.patternIndex;
        patternBack = other.patternBack;
    }

    @Override
    public void checkKey(FlagSet.Key key) throws InvalidArgumentException {
        // Accepts FillCatalog keys such as sharedKey even when the superclass rejects them; any
        // other rejected key still throws.
        try {
            super.checkKey(key);
        } catch (InvalidArgumentException iex) {
            if (!(key instanceof FillCatalog.Key)) {
                throw iex;
            }
        }
    }

    public void setPattern(int pattern, int background) {
        this.patternIndex = pattern;
        this.patternBack = background;

        // While the style is disabled, the values are only stored; they reach the colors on the
        // next setEnabled(true).
        if (isEnabled()) {
            applyPattern();
        }
    }

    void applyPattern() {
        setBackground(new Color2(patternBack));
        setForeground(new Color2(patternIndex));
    }

    public void readFill(FillFormat fill) {
        // Nothing happens unless some key is dirty. The first fixed state wins: enabled, then no
        // fill, then color. For color, a gradient copies the start and end colors. Otherwise the
        // picture record is created or reused and filled with this style's properties, plus the
        // pattern settings when a pattern exists.
        if (hasDirtyFlags()) {
            if (isEnabled() && testFixedFlag(enabledKey)) {
                fill.enableFill();
            } else if (!isFilled() && testFixedFlag(noFillKey)) {
                fill.disableFill();
            } else if (testFixedFlag(colorKey)) {
                if (usesGradient()) {
                    fill.setGradient(getStartColor(), getEndColor());
                } else {
                    fill.clearPicture();
                    writeProperties(fill.getPicture());
                    if (hasPattern()) {
                        fill.setPattern(2);

                        fill.setGradientStart(getGradientStartStyle());
                        fill.setTransparent(isTransparentPattern());
                        fill.setFillMode(getGradientMode());
                        fill.setAlphaValue(getAlphaLevel());
                        fill.setPattern(getPatternType());
                        fill.setGradientEnd(getGradientEndStyle());
                    }
                }
            }

            if (testFixedFlag(sharedKey)) {
                fill.setTransparent(transparent);
            }
            if (testFixedFlag(transparencyKey)) {
                // Transparency becomes opacity; for example, 0.3 gives 0.7.
                fill.setAlpha(1 - getTransparency());
            }
        }
    }

    public void writeFill(FillFormat fill) {
        // With a picture, the record's properties are read in. Without one, the color keys are
        // marked, and the gradient colors are copied only for a gradient fill that is not enabled.
        if (fill.hasImage()) {
            super.readProperties(fill.getPicture());
        } else {
            setFlagSticky(colorKey, true);
            setFlagSticky(foreColorKey, true);
            setFlagSticky(backColorKey, true);
            if (fill.isGradient() && !fill.isEnabled()) {
                setColors(new Color2(fill.getBackColor()), new Color2(fill.getForeColor()));
            }
        }

        setFlagSticky(enabledKey, true);
        setFlagSticky(sharedKey, true);
        setFlagSticky(noFillKey, true);
        enabled = fill.isEnabled();
        filled = !fill.isNoFill();
        transparent = fill.isTransparent();
        // An opacity of 0 leaves the stored transparency unchanged; an opacity of 0.25 gives 0.75.
        if (fill.getOpacity() != 0) {
            setTransparency(1.0 - fill.getOpacity());
        }
    }

    @Override
    protected void onTypeSelected(FillCatalog.Entry type) {
        // Matches by identity. The picture at the same index in the store becomes the reference,
        // and no match leaves the reference unchanged.
        for (int i = 0; i < fillTypes.length; i++) {
            if (type == fillTypes[i]) {
                imageRef = new ShapeItem(getPictureStore().get(i));
                break;
            }
        }
    }

    @Override
    protected void readImage(PropertyRecord asr) {
        // Skips the 8-byte header written by writeImage and resolves both the picture and the
        // selected fill type from the rest.
        if (asr.has((short) 390)) {
            byte[] data = asr.getBuffer((short) 390).array();
            ByteReader reader = new ByteReader(data, 8);
            imageRef = new ShapeItem(getPictureStore().find(reader));
            selectedType = fillTypes[getPictureStore().indexOf(reader)];
        } else {
            super.readImage(asr);
        }
    }

    @Override
    protected void writeImage(PropertyRecord asr) {
        int i = imageRef.getKind();

        short patternIndex = imageRef.getRecordType(i);
        short patternBackground = imageRef.getInstance(i);
        // The size is the 8-byte header plus the unique IDs, one extra byte when the reference is
        // not terminated, and the data.
        ByteBuffer buffer = asr.allocate((short) 390,
                8
                        + imageRef.getUid().bytes.length
                        + (imageRef.hasExtraUid() ? imageRef.getExtraUid().bytes.length : 0)
                        + (imageRef.isTerminated() ? 0 : 1)
                        + imageRef.getData().length);
        // The header holds the instance shifted left by four bits, then the record type, then a
        // four-byte length; for example, instance 3 gives 0x30.
        buffer.putShort((short) (patternBackground << 4));
        buffer.putShort(patternIndex);
        int pos = buffer.position();
        // reserve room for the length written below
        BufferUtil.skip(buffer, 4);
        imageRef.write(i, buffer);
        // The length is filled in at its reserved position and counts its own four bytes plus
        // everything imageRef.write emitted.
        buffer.putInt(pos, buffer.position() - pos);
        asr.setBuffer((short) 390, buffer);
    }
}
