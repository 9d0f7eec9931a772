/*
 * Serializes a differential format: callers set the nullable public fields of the nested parts,
 * and write() emits a reserved short, the number of properties, then the bytes toBytes builds.
 * Each property is a type, a length that counts its own 4-byte header, and a payload; a null field
 * writes nothing and is not counted. toBytes resets the buffer and count on every call, so write()
 * can be called again.
 */
package com.selnotia.ss.dxf;

import com.selnotia.model.ColorRef;
import com.selnotia.ss.RecordWriter;
import com.selnotia.storage.ByteArrayWriter;
import com.selnotia.util.NumFormat;

/**
 * A differential format as a list of format properties (XFProps): only the attributes that are
 * set (not null) are written, each as a typed property.
 */
public class DxfBlock {

    public static class NumberFormatPart {
        public NumFormat format;
    }

    public static class Effects {
        public Boolean italic;
        public Boolean strikeout;
    }

    public static class Metrics {
        /** in twips */
        public Integer height;
        public final Effects effects = new Effects();
        public Boolean bold;
        public Integer underline;
        public Integer family;
        public Integer scheme;
    }

    public static class FontPart {
        public String typeface;
        public final Metrics metrics = new Metrics();
        public ColorRef color;
    }

    public static class AlignmentPart {
        public Short horizontal;
        public Short vertical;
        public Short rotation;
        public Short readingOrder;
        public Boolean wrapText;
        public Boolean shrinkToFit;
        public Boolean justifyLastLine;
        public Integer indent;
        public Integer relativeIndent;
    }

    public static class BorderPart {
        public Integer leftStyle;
        public ColorRef leftColor;
        public Integer rightStyle;
        public ColorRef rightColor;
        public Integer topStyle;
        public ColorRef topColor;
        public Integer bottomStyle;
        public ColorRef bottomColor;
        public Integer diagonalStyle;
        public ColorRef diagonalColor;
        public Boolean diagonalDown;
        public Boolean diagonalUp;
    }

    public static class FillPart {
        public Integer pattern;
        public ColorRef foreground;
        public ColorRef background;
    }

    public static class ProtectionPart {
        public Boolean locked;
        public Boolean hidden;
    }

    public final NumberFormatPart numberFormat = new NumberFormatPart();
    public final FontPart font = new FontPart();
    public final AlignmentPart alignment = new AlignmentPart();
    public final BorderPart border = new BorderPart();
    public final FillPart fill = new FillPart();
    public final ProtectionPart protection = new ProtectionPart();

    /**
     * Both are rebuilt by each toBytes call; count only means something after one.
     */
    private ByteArrayWriter props;
    private int count;

    /** writes the properties that are set: reserved, count, then each property */
    public void write(RecordWriter out) throws Exception
    {
        // toBytes must run before the header is written, because it is what sets count.
        byte[] data = toBytes();
        out.writeShort((short) 0);
        out.writeShort((short) count);
        out.writeBytes(data);
    }

    /** the properties that are set, in the order of their types */
    byte[] toBytes()
    {
        // Properties go out in ascending type order, and a fresh buffer and zero count keep
        // repeated calls from adding up.
        props = new ByteArrayWriter();
        count = 0;
        if (fill.pattern != null)
            putByte(0x00, fill.pattern);
        putColor(0x01, fill.foreground);
        putColor(0x02, fill.background);
        putColor(0x05, font.color);
        putBorder(0x06, border.topStyle, border.topColor);
        putBorder(0x07, border.bottomStyle, border.bottomColor);
        putBorder(0x08, border.leftStyle, border.leftColor);
        putBorder(0x09, border.rightStyle, border.rightColor);
        putBorder(0x0A, border.diagonalStyle, border.diagonalColor);
        putFlag(0x0D, border.diagonalUp);
        putFlag(0x0E, border.diagonalDown);
        if (alignment.horizontal != null)
            putByte(0x0F, alignment.horizontal);
        if (alignment.vertical != null)
            putByte(0x10, alignment.vertical);
        if (alignment.rotation != null)
            putByte(0x11, alignment.rotation);
        if (alignment.indent != null)
            putShort(0x12, alignment.indent);
        if (alignment.readingOrder != null)
            putByte(0x13, alignment.readingOrder);
        putFlag(0x14, alignment.wrapText);
        putFlag(0x15, alignment.justifyLastLine);
        putFlag(0x16, alignment.shrinkToFit);
        if (font.typeface != null) {
            // A character count then the characters, sized as two bytes each: "Arial" gives a
            // payload of 2 + 10 = 12 and a length field of 16.
            begin(0x18, 2 + 2 * font.typeface.length());
            props.writeShort(font.typeface.length());
            props.writeChars(font.typeface);
        }
        if (font.metrics.bold != null)
            putShort(0x19, font.metrics.bold ? 700 : 400);
        if (font.metrics.underline != null)
            putShort(0x1A, font.metrics.underline);
        putFlag(0x1C, font.metrics.effects.italic);
        putFlag(0x1D, font.metrics.effects.strikeout);
        if (font.metrics.family != null)
            putByte(0x23, font.metrics.family);
        if (font.metrics.height != null) {
            // The one four-byte payload, the height written as given.
            begin(0x24, 4);
            props.writeInt(font.metrics.height);
        }
        if (font.metrics.scheme != null)
            putByte(0x25, font.metrics.scheme);
        if (numberFormat.format != null)
            putShort(0x29, numberFormat.format.code);
        if (alignment.relativeIndent != null)
            putShort(0x2A, alignment.relativeIndent);
        putFlag(0x2B, protection.locked);
        putFlag(0x2C, protection.hidden);
        return props.getBytes();
    }

    int getCount()
    {
        return count;
    }

    private void begin(int type, int size)
    {
        props.writeShort(type);
        // The length includes the 4-byte header, so a one-byte property has length 5 and a color
        // 12.
        props.writeShort(size + 4);
        // Every property passes through here, so count always equals the number written.
        count++;
    }

    private void putByte(int type, int value)
    {
        begin(type, 1);
        props.writeByte(value);
    }

    private void putShort(int type, int value)
    {
        begin(type, 2);
        props.writeShort(value);
    }

    private void putFlag(int type, Boolean value)
    {
        // A flag is one byte, 1 or 0; a null Boolean writes nothing.
        if (value != null)
            putByte(type, value ? 1 : 0);
    }

    private void putColor(int type, ColorRef color)
    {
        if (color != null) {
            begin(type, 8);
            writeColor(color);
        }
    }

    private void putBorder(int type, Integer style, ColorRef color)
    {
        if (style != null) {
            // A border is a color (8 bytes) then its style (2 bytes), written only when the style
            // is set; a missing color falls back to AUTO_FOREGROUND.
            begin(type, 10);
            writeColor(color == null ? new ColorRef(ColorRef.AUTO_FOREGROUND) : color);
            props.writeShort(style);
        }
    }

    /** an indexed colour with its RGB value: valid-RGBA flag and type 1, index, no tint, R G B A */
    private void writeColor(ColorRef color)
    {
        // The shifts bring red, green and blue to the low byte in turn: for 0x336699 the low bytes
        // are 0x33, 0x66 and 0x99.
        int rgb = color.getRgb();
        props.writeByte(0x03);
        props.writeByte(color.getIndex() & 0xFF);
        props.writeShort(0);
        props.writeByte(rgb >> 16);
        props.writeByte(rgb >> 8);
        props.writeByte(rgb);
        props.writeByte(0xFF);
    }
}
