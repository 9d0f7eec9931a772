/*
 * Base class for readers that load a workbook's styles and package parts from a zip package. Its
 * helpers fill FontFormat and Color2 values from XML elements and tint colors through a hue,
 * luminance and saturation model on a 0–255 scale. Other helpers resolve part and relationship
 * paths, map attribute strings to numeric codes, and load content types, relationships and the
 * VbaProject part into the shared workbook. The static create picks a concrete subclass, which
 * supplies read and overrides the null or zero defaults of getFormatter, getCellStyle,
 * getNumFormat and indexOf.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.DateRange;
import com.selnotia.format.Color2;
import com.selnotia.format.ColorUtil;
import com.selnotia.format.FontFormat;
import com.selnotia.format.ThemeColor;
import com.selnotia.xml.AttributeReader;
import com.selnotia.xml.XmlParseException;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;
import com.selnotia.ss.LayoutEntry;
import com.selnotia.ss.LayoutTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class StyleReader implements com.selnotia.ss.ObjectFactory {
    public HashMap styleMap;
    ZipPackage packageFile;
    Workbook workbook;
    ChartLoader helper;
    /**
     * Keyed by the numeric text inside square brackets, such as "1"; substituteParams reads it and
     * treats a null table as having no entries.
     */
    protected Hashtable substitutions;

    /**
     * this.workbook is assigned only after ChartLoader is built, so the field is still null at
     * that moment; the loader is handed the parameter instead.
     */
    public StyleReader(ZipPackage packageFile, Workbook workbook) {
        this.styleMap = new HashMap();
        this.packageFile = packageFile;
        this.helper = new ChartLoader(this, workbook);
        this.workbook = workbook;
    }

    public abstract void read() throws IOException, InvalidArgumentException;

    /**
     * readColor calls this for theme colors, so reading a theme attribute needs a subclass that
     * returns a formatter here.
     */
    public StyleFormatter getFormatter() {
        return null;
    }

    /**
     * A null element returns at once and leaves every field of fontFormat as it was.
     */
    protected void readFont(Element fontElement, FontFormat fontFormat) {
        if(fontElement == null) {
            return;
        }

        // A present child with no val attribute counts as on; a val attribute, when present,
        // decides the value instead.
        Element tagElement = XmlUtil.getChild(fontElement, "b");
        if(tagElement != null) {
            boolean flag = true;
            if(XmlUtil.hasAttribute(tagElement, "val")) {
                flag = XmlUtil.getBooleanAttribute(tagElement, "val");
            }

            fontFormat.bold = flag;
        }
        tagElement = XmlUtil.getChild(fontElement, "i");
        if(tagElement != null) {
            boolean flag = true;
            if(XmlUtil.hasAttribute(tagElement, "val")) {
                flag = XmlUtil.getBooleanAttribute(tagElement, "val");
            }

            fontFormat.italic = flag;
        }
        tagElement = XmlUtil.getChild(fontElement, "u");
        if(tagElement != null) {
            boolean flag = true;

            if(XmlUtil.hasAttribute(tagElement, "val")) {
                String value = XmlUtil.getAttribute(tagElement, "val");
                flag = value == null || !value.equalsIgnoreCase("none");
            }

            fontFormat.shadow = flag;

            fontFormat.escapement = 1;
        }

        tagElement = XmlUtil.getChild(fontElement, "strike");
        if(tagElement != null) {
            boolean flag = true;
            if(XmlUtil.hasAttribute(tagElement, "val")) {
                flag = XmlUtil.getBooleanAttribute(tagElement, "val");
            }

            fontFormat.outline = flag;
        }

        tagElement = XmlUtil.getChild(fontElement, "vertAlign");
        if(tagElement != null) {
            String s = null;
            if(XmlUtil.hasAttribute(tagElement, "val")) {
                s = XmlUtil.getAttribute(tagElement, "val");
            }

            fontFormat.superscript = s != null && s.equalsIgnoreCase("subscript");
            fontFormat.subscript = s != null && s.equalsIgnoreCase("superscript");
        }

        if(XmlUtil.getChild(fontElement, "shadow") != null) {
            fontFormat.underline = true;
        }
        // the font format keeps a font's outline as its strikeout
        if(XmlUtil.getChild(fontElement, "outline") != null) {
            fontFormat.strikeout = true;
        }

        // Sizes are stored in twentieths of a point, so val "11" gives 220 and "10.5" gives 210. A
        // missing sz sets 200, while an unparsable one leaves the old size.
        tagElement = XmlUtil.getChild(fontElement, "sz");
        if(tagElement != null) {
            String s1 = XmlUtil.getAttribute(tagElement, "val");
            try {
                fontFormat.fontSize = (int) (Double.parseDouble(s1) * 20D);
            }
            catch(NumberFormatException _ex) {
            }
        } else {
            fontFormat.fontSize = 200;
        }

        tagElement = XmlUtil.getChild(fontElement, "name");
        if(tagElement != null) {
            fontFormat.fontName = XmlUtil.getAttribute(tagElement, "val");
        }

        // Read after name, so when both children exist the rFont value wins.
        tagElement = XmlUtil.getChild(fontElement, "rFont");
        if(tagElement != null) {
             fontFormat.fontName = XmlUtil.getAttribute(tagElement, "val");
        }

        tagElement = XmlUtil.getChild(fontElement, "charset");
        if(tagElement != null) {
            String s2 = XmlUtil.getAttribute(tagElement, "val");
            try {
                fontFormat.fontWeight = Integer.parseInt(s2);
            }
            catch(NumberFormatException _ex) {
            }
        }

        // A parse failure is printed and the font color is left unchanged.
        tagElement = XmlUtil.getChild(fontElement, "color");
        if(tagElement != null) {
            try {
                fontFormat.setFontColor(readColor(tagElement));
            }
            catch(NumberFormatException numberformatexception) {
                numberformatexception.printStackTrace();
            }
        }
    }

    /**
     * Attributes are checked in a fixed order: auto wins outright, then indexed, then rgb and
     * theme, with tint applied last. The result pairs an RGB value with the nearest palette index;
     * the RGB stays -1 when neither rgb, theme nor tint is given.
     */
    Color2 readColor(Element colorElement) {
        int i = 0;
        String s = XmlUtil.getAttribute(colorElement, "auto");
        String s1 = XmlUtil.getAttribute(colorElement, "indexed");
        String s2 = XmlUtil.getAttribute(colorElement, "rgb");
        String s3 = XmlUtil.getAttribute(colorElement, "theme");
        String s4 = XmlUtil.getAttribute(colorElement, "tint");
        try {
            if(s != null) {
                // i is still 0 here, so any auto color becomes palette index 0.
                return new Color2(i);
            }
            if(s1 != null) {
                // decodeIndex with default 0 maps 64 to 0, 65 to 1 and 70 to 0.
                i = decodeIndex(Integer.parseInt(s1), 0);
                return new Color2(i);
            }
            int j = -1;
            if(s2 != null) {
                // The hex is parsed as a long and narrowed, so "FF0000FF" becomes the int
                // 0xFF0000FF with the alpha in the top byte.
                j = (int) Long.parseLong(s2, 16);
                i = workbook.getPalette().getColorIndex(j, 8);
            }
            // When both rgb and theme are present, the theme overwrites the rgb value and its
            // palette index.
            if(s3 != null) {
                j = getFormatter().getThemeColor(Integer.parseInt(s3)).getRGB();
                i = workbook.getPalette().getColorIndex(j, 8);
            }
            if(s4 != null) {
                double d = Double.parseDouble(s4);
                double d1 = 1.0D - d;
                workbook.getPalette().getRed(i);
                workbook.getPalette().getGreen(i);
                workbook.getPalette().getBlue(i);
                // Tint starts from the explicit rgb or theme value when one was read, and
                // otherwise from the palette color at index i.
                int k = workbook.getPalette().getRgb(i);
                if(j != -1) {
                    k = j;
                }
                Color color = new Color(k);
                color = applyTint(color, d);
                j = color.getRGB();
                i = workbook.getPalette().getColorIndex(j, 8);
                return new Color2(j, i);
            }
            else {
                return new Color2(j, i);
            }
        }
        catch(NumberFormatException numberformatexception) {
            numberformatexception.printStackTrace();
        }
        // Reached only after a number failed to parse; the result carries whatever index had been
        // set before the failure.
        return new Color2(i);
    }

    // replaces numeric "[n]" placeholders with their entries in substitutions; "[0]" is dropped
    String substituteParams(String s) {
        // start moves past each handled bracket so later searches never revisit it.
        int start = 0;
        do {
            int i = s.indexOf("[", start);
            // The closing bracket is searched from the opening one, so "]a[1" does not pair the
            // early "]" with the later "[".
            int j = s.indexOf("]", i != -1 ? i : start);
            String s1 = "";
            boolean flag = false;
            if(i != -1 && j != -1 && i <= j) {
                try {
                    s1 = s.substring(i + 1, j);
                    int k = Integer.parseInt(s1);
                    flag = true;
                }
                catch(NumberFormatException _ex) {
                }
            }
            // The loop stops at the first bracket pair that is missing or not a whole integer, and
            // returns the rest of the string unprocessed.
            if(!flag) {
                return s;
            }
            if(s1.equalsIgnoreCase("0")) {
                // "[0]" is removed together with the one character that follows it, so "a[0],b"
                // becomes "ab"; the search resumes at i.
                s = s.substring(0, i) + s.substring(j + 2);
                start = j - (j - i);
                continue;
            }
            if(substitutions == null) {
                return s;
            }
            String s2 = (String) substitutions.get(s1);
            if(s2 == null) {
                return s;
            }
            // The brackets are kept and only the number inside is swapped: with "1" mapped to "X",
            // "a[1]b" becomes "a[X]b", and start lands just past the new "]".
            s = s.substring(0, i + 1) + s2 + s.substring(j);
            start = j - (j - i) + s2.length() + 1;
            continue;
        } while(true);
    }

    public CellStyle getCellStyle(int i) {
        return null;
    }

    public NumFormat getNumFormat(int i){
        return null;
    }

    /**
     * Mode 0, or any mode when the StAX factory class cannot be loaded, gives XlsxWorkbookReader;
     * 1 gives WorkbookReader, 2 gives StaxStyleParser, and any other value returns null.
     */
    public static StyleReader create(ZipPackage zippackage, Workbook workbook1, int i) {
        StyleReader stylereader = null;
        boolean flag = isStaxAvailable();
        if(i == 0 || !flag) {
            stylereader = new XlsxWorkbookReader(zippackage, workbook1);
        }
        else if(i == 1) {
            stylereader = new WorkbookReader(zippackage, workbook1);
        }
        else if(i == 2) {
            stylereader = new StaxStyleParser(zippackage, workbook1);
        }
        return stylereader;
    }

    private static boolean isStaxAvailable() {
        boolean flag = true;
        try {
            // Only loads the class by name to test that it is present; no factory is created.
            Class.forName("javax.xml.stream.XMLInputFactory");
        }
        catch(Exception _ex) {
            flag = false;
        }
        return flag;
    }

    // palette indexes 64 and 65 map to 0 and 1; larger ones fall back to the given default
    public static int decodeIndex(int i, int j) {
        // Negative indexes also pass through unchanged, and 65 becomes 1.
        if(i <= 63) {
            return i;
        }
        if(i <= 65) {
            return i - 64;
        }
        else {
            return j;
        }
    }

    /**
     * The map is rebuilt on every call. Keys are case-sensitive and must match exactly, including
     * the "Diagonl" spelling used by setGradientFromAngle; an unknown name gives null to
     * Integer.parseInt, which throws NumberFormatException.
     */
    public static int parseGradientType(String s) {
        HashMap hashmap = new HashMap();
        hashmap.put("Horizontal", "0");
        hashmap.put("Vertical", "1");
        hashmap.put("Diagonl_Up", "2");
        hashmap.put("Diagonl_Down", "3");
        hashmap.put("From_Corner", "4");
        hashmap.put("From_Center", "5");
        return Integer.parseInt((String) hashmap.get(s));
    }

    public static int firstNonZero(int i, int j) {
        if(i == 0) {
            return j;
        }
        else {
            return i;
        }
    }

    /**
     * An indexed color whose index is 0 is rebuilt with index 64 before writing. Each branch opens
     * the attribute value and the final write closes it, so theme 4 with tint -0.25 gives <color
     * theme="4" tint="-0.25" />; a zero tint is omitted.
     */
    public static void writeColor(StringWriter stringwriter, String s, Color2 color2) {
        if(color2.isIndexed()) {
            color2 = new Color2(firstNonZero(color2.getIndex(), 64));
        }
        stringwriter.write("<" + s + " ");
        if(color2 instanceof ThemeColor) {
            ThemeColor themecolor = (ThemeColor) color2;
            stringwriter.write("theme=\"" + themecolor.getThemeIndex());
            if(themecolor.getTint() != 0.0D) {
                stringwriter.write("\" tint=\"" + themecolor.getTint());
            }
        }
        else if(color2.isAuto()) {
            stringwriter.write("auto=\"1");
        }
        else if(color2.isIndexed()) {
            stringwriter.write("indexed=\"" + color2.getIndex());
        }
        else {
            int i = color2.getRgb();
            stringwriter.write("rgb=\"" + ColorUtil.toHex(i));
        }
        stringwriter.write("\" />");
    }

    public static void writeRgbColor(StringWriter stringwriter, String s, int i) {
        stringwriter.write("<" + s + " rgb=\"" + ColorUtil.toHex(i) + "\" />");
    }

    /**
     * A negative tint scales luminance toward 0, so 200 with -0.25 gives 150. A positive tint
     * moves it toward 255, so 100 with 0.5 gives 100*0.5 + 127.5 = 177.5; a zero tint leaves it
     * unchanged.
     */
    public static Color applyTint(Color color, double d) {
        HslColor hslcolor = new HslColor();
        rgbToHsl(color, hslcolor);
        if(d < 0.0D) {
            hslcolor.luminance *= 1.0D + d;
        }
        if(d > 0.0D) {
            hslcolor.luminance = hslcolor.luminance * (1.0D - d) + (255D - 255D * (1.0D - d));
        }
        // hslToRgb takes hue, luminance and saturation in that order, not the order the fields are
        // named in the call's class.
        return hslToRgb(hslcolor.hue, hslcolor.luminance, hslcolor.saturation);
    }

    /**
     * Hue, luminance and saturation all use a 0–255 scale; hue thirds fall at 85 and 170, and 42
     * is roughly one sixth of a turn.
     */
    public static void rgbToHsl(Color color, HslColor hslcolor) {
        hslcolor.hue = 0.0D;
        hslcolor.luminance = 0.0D;
        hslcolor.saturation = 0.0D;
        int i = color.getRed();
        int j = color.getGreen();
        int k = color.getBlue();
        int l = Math.min(i, Math.min(j, k));
        int i1 = Math.max(i, Math.max(j, k));
        double d = i1 - l;
        double d1 = i1 + l;
        // Pure red has max 255 and min 0, so luminance is (255*255 + 255) / 510 = 128.
        hslcolor.luminance = (d1 * 255D + 255D) / 510D;
        if(i1 == l) {
            hslcolor.saturation = 0.0D;
            // Greys, where max equals min, get saturation 0 and hue 170.
            hslcolor.hue = 170D;
        }
        else {
            if(hslcolor.luminance <= 127D) {
                // The +d1/2 and +d/2 terms round the integer-scaled divisions. For pure red,
                // luminance 128 takes the else branch: (255*255 + 127.5) / 255 = 255.5, which the
                // clamp below lowers to 255.
                hslcolor.saturation = (d * 255D + d1 / 2D) / d1;
            }
            else {
                hslcolor.saturation = (d * 255D + (510D - d1) / 2D) / (510D - d1);
            }
            // Each value measures how far a channel sits below the max, scaled to a sixth of the
            // hue circle. For pure red the green and blue values are both 42.5, so the hue is 42.5
            // - 42.5 = 0.
            double d2 = ((double) ((i1 - i) * 42) + d / 2D) / d;
            double d3 = ((double) ((i1 - j) * 42) + d / 2D) / d;
            double d4 = ((double) ((i1 - k) * 42) + d / 2D) / d;
            if(i == i1) {
                hslcolor.hue = d4 - d3;
            }
            else if(j == i1) {
                hslcolor.hue = 85D + d2 - d4;
            }
            else {
                hslcolor.hue = 170D + d3 - d2;
            }
            if(hslcolor.hue < 0.0D) {
                hslcolor.hue += 255D;
            }
            if(hslcolor.hue > 255D) {
                hslcolor.hue -= 255D;
            }
        }
        if(hslcolor.saturation < 0.0D) {
            hslcolor.saturation = 0.0D;
        }
        if(hslcolor.saturation > 255D) {
            hslcolor.saturation = 255D;
        }
        if(hslcolor.luminance < 0.0D) {
            hslcolor.luminance = 0.0D;
        }
        if(hslcolor.luminance > 255D) {
            hslcolor.luminance = 255D;
        }
    }

    /**
     * With saturation 0 all three channels equal the truncated luminance, giving a grey.
     */
    public static Color hslToRgb(double d, double d1, double d2) {
        int l;
        int i1;
        int j;
        if(d2 == 0.0D) {
            j = (int) ((d1 * 255D) / 255D);
            l = j;
            i1 = j;
        }
        else {
            double d4;
            if(d1 <= 127D) {
                // d4 is the upper bound and d6 = 2*luminance - d4 the lower bound; each channel is
                // interpolated between them by hue, offset by +85 for the first channel and -85
                // for the third.
                d4 = (d1 * (255D + d2) + 127D) / 255D;
            }
            else {
                d4 = (d1 + d2) - ((d1 * d2 + 127D) / 255D);
            }
            double d6 = (2D * d1) - d4;
            j = (int) ((hueToRgbComponent(d6, d4, d + 85D) * 255D + 127D) / 255D);
            l = (int) ((hueToRgbComponent(d6, d4, d) * 255D + 127D) / 255D);
            i1 = (int) ((hueToRgbComponent(d6, d4, d - 85D) * 255D + 127D) / 255D);
        }
        // Negative channels are raised to 0 before the Color is built.
        if(j < 0) {
            j = 0;
        }
        if(l < 0) {
            l = 0;
        }
        if(i1 < 0) {
            i1 = 0;
        }
        if(l > 255) {
            j = 255;
        }
        if(l > 255) {
            l = 255;
        }
        if(i1 > 255) {
            i1 = 255;
        }
        return new Color(j, l, i1);
    }

    /**
     * Hue wraps once into 0–255, then rises linearly below 42, holds at d1 until 127, and falls
     * linearly until 170. For example hueToRgbComponent(0, 200, 21) returns (200*21 + 21) / 42 =
     * 100.5.
     */
    public static double hueToRgbComponent(double d, double d1, double d2) {
        if(d2 < 0.0D) {
            d2 += 255D;
        }
        if(d2 > 255D) {
            d2 -= 255D;
        }
        if(d2 < 42D) {
            return d + ((d1 - d) * d2 + 21D) / 42D;
        }
        if(d2 < 127D) {
            return d1;
        }
        if(d2 < 170D) {
            return d + ((d1 - d) * (170D - d2) + 21D) / 42D;
        }
        else {
            return d;
        }
    }

    // zip package path utilities
    public static String resolveRelativePath(String s, String s1) {
        // The base is assumed non-empty; one trailing slash is removed. Base "xl/worksheets/" with
        // "../drawings/d1.xml" gives "xl/drawings/d1.xml".
        if(s.charAt(s.length() - 1) == '/') {
            s = s.substring(0, s.length() - 1);
        }
        while(s1.startsWith("../")) {
            int i = s.lastIndexOf('/');
            if(i < 0) {
                // Once the base has no slash left, remaining "../" segments stay in the result.
                break;
            }
            s1 = s1.substring(3);
            s = s.substring(0, i);
        }
        if(!s1.startsWith("/")) {
            s1 = s + '/' + s1;
        }
        else {
            // An absolute target ignores the base and loses its leading slash, so
            // "/xl/media/a.png" becomes "xl/media/a.png".
            s1 = s1.substring(1, s1.length());
        }
        return s1;
    }

    /**
     * Relative paths are resolved against "/xl/", so "../docProps/app.xml" gives
     * "/docProps/app.xml"; paths starting with "/" are returned unchanged.
     */
    public static String resolvePartPath(String s) {
        String s1 = "/xl/";
        String s2 = "";
        while(s.startsWith("../")) {
            int i = s1.lastIndexOf('/');
            if(i < 0) {
                break;
            }
            s = s.substring(3);
            s1 = s1.substring(0, i);
        }
        if(!s.startsWith("/")) {
            s = s1 + '/' + s;
        }
        return s;
    }

    /**
     * The rels file sits in a "_rels" folder beside the part: "xl/workbook.xml" gives
     * "xl/_rels/workbook.xml.rels", and "a.xml" gives "_rels/a.xml.rels".
     */
    public static String getRelsPath(String s) {
        int i = s.lastIndexOf('/');
        String s1 = "";
        if(i >= 0) {
            s1 = s.substring(0, i + 1);
        }
        String s2 = s.substring(i + 1);
        String s3 = s1 + "_rels" + '/' + s2 + ".rels";
        return s3;
    }

    /**
     * Only exact multiples of 45 degrees match; any other angle, such as 90.5, leaves the fill
     * unchanged. Angles from 0 to 135 use variant 1 and 180 to 315 use variant 2, so 225 gives
     * type 2 with variant 2.
     */
    public void setGradientFromAngle(StyleReader.GradientFill gradientfill, double d) {
        if(d == 90D) {
            gradientfill.type = parseGradientType("Horizontal");
            gradientfill.variant = parseGradientVariant("ShadingVariants_1");
        }
        else if(d == 135D) {
            gradientfill.type = parseGradientType("Diagonl_Down");
            gradientfill.variant = parseGradientVariant("ShadingVariants_1");
        }
        else if(d == 0.0D) {
            gradientfill.type = parseGradientType("Vertical");
            gradientfill.variant = parseGradientVariant("ShadingVariants_1");
        }
        else if(d == 45D) {
            gradientfill.type = parseGradientType("Diagonl_Up");
            gradientfill.variant = parseGradientVariant("ShadingVariants_1");
        }
        else if(d == 180D) {
            gradientfill.type = parseGradientType("Vertical");
            gradientfill.variant = parseGradientVariant("ShadingVariants_2");
        }
        else if(d == 225D) {
            gradientfill.type = parseGradientType("Diagonl_Up");
            gradientfill.variant = parseGradientVariant("ShadingVariants_2");
        }
        else if(d == 270D) {
            gradientfill.type = parseGradientType("Horizontal");
            gradientfill.variant = parseGradientVariant("ShadingVariants_2");
        }
        else if(d == 315D) {
            gradientfill.type = parseGradientType("Diagonl_Down");
            gradientfill.variant = parseGradientVariant("ShadingVariants_2");
        }
    }

    /**
     * An unknown name passes null to Integer.parseInt and throws NumberFormatException.
     */
    public static int parseGradientVariant(String s) {
        HashMap hashmap = new HashMap();
        hashmap.put("ShadingVariants_1", "1");
        hashmap.put("ShadingVariants_2", "2");
        hashmap.put("ShadingVariants_3", "3");
        hashmap.put("ShadingVariants_4", "4");
        return Integer.parseInt((String) hashmap.get(s));
    }

    /**
     * Matching ignores case; an unrecognized operator returns 0.
     */
    public short parseComparisonOperator(String s) {
        if(s.equalsIgnoreCase("between")) {
            return 1;
        }
        if(s.equalsIgnoreCase("equal")) {
            return 3;
        }
        if(s.equalsIgnoreCase("greaterThan")) {
            return 5;
        }
        if(s.equalsIgnoreCase("greaterThanOrEqual")) {
            return 7;
        }
        if(s.equalsIgnoreCase("lessThan")) {
            return 6;
        }
        if(s.equalsIgnoreCase("lessThanOrEqual")) {
            return 8;
        }
        if(s.equalsIgnoreCase("notBetween")) {
            return 2;
        }
        if(s.equalsIgnoreCase("notEqual")) {
            return 4;
        }
        if(s.equalsIgnoreCase("notContains")) {
            return 12;
        }
        if(s.equalsIgnoreCase("beginsWith")) {
            return 9;
        }
        if(s.equalsIgnoreCase("containsText")) {
            return 10;
        }
        if(s.equalsIgnoreCase("endsWith")) {
            return 11;
        }
        else {
            return 0;
        }
    }

    /**
     * An unrecognized period falls back to Yesterday, the same result as "yesterday".
     */
    public DateRange parseTimePeriod(String s) {
        if(s.equalsIgnoreCase("yesterday")) {
            return DateRange.Yesterday;
        }
        if(s.equalsIgnoreCase("today")) {
            return DateRange.Today;
        }
        if(s.equalsIgnoreCase("tomorrow")) {
            return DateRange.Tomorrow;
        }
        if(s.equalsIgnoreCase("last7Days")) {
            return DateRange.Last7Days;
        }
        if(s.equalsIgnoreCase("lastWeek")) {
            return DateRange.LastWeek;
        }
        if(s.equalsIgnoreCase("thisWeek")) {
            return DateRange.ThisWeek;
        }
        if(s.equalsIgnoreCase("nextWeek")) {
            return DateRange.NextWeek;
        }
        if(s.equalsIgnoreCase("lastMonth")) {
            return DateRange.LastMonth;
        }
        if(s.equalsIgnoreCase("thisMonth")) {
            return DateRange.ThisMonth;
        }
        if(s.equalsIgnoreCase("nextMonth")) {
            return DateRange.NextMonth;
        }
        else {
            return DateRange.Yesterday;
        }
    }

    /**
     * Matching ignores case; an unrecognized type returns 0.
     */
    public short parseRuleType(String s) {
        if(s.equalsIgnoreCase("cellIs")) {
            return 1;
        }
        if(s.equalsIgnoreCase("beginsWith")) {
            return 19;
        }
        if(s.equalsIgnoreCase("expression")) {
            return 2;
        }
        if(s.equalsIgnoreCase("aboveAverage")) {
            return 7;
        }
        if(s.equalsIgnoreCase("colorScale")) {
            return 3;
        }
        if(s.equalsIgnoreCase("containsBlanks")) {
            return 8;
        }
        if(s.equalsIgnoreCase("containsErrors")) {
            return 9;
        }
        if(s.equalsIgnoreCase("containsText")) {
            return 10;
        }
        if(s.equalsIgnoreCase("dataBar")) {
            return 4;
        }
        if(s.equalsIgnoreCase("duplicateValues")) {
            return 11;
        }
        if(s.equalsIgnoreCase("endsWith")) {
            return 12;
        }
        if(s.equalsIgnoreCase("iconSet")) {
            return 6;
        }
        if(s.equalsIgnoreCase("notContainsBlanks")) {
            return 13;
        }
        if(s.equalsIgnoreCase("notContainsErrors")) {
            return 14;
        }
        if(s.equalsIgnoreCase("notContainsText")) {
            return 15;
        }
        if(s.equalsIgnoreCase("timePeriod")) {
            return 16;
        }
        if(s.equalsIgnoreCase("top10")) {
            return 17;
        }
        if(s.equalsIgnoreCase("uniqueValues")) {
            return 18;
        }
        else {
            return 0;
        }
    }

    /**
     * Null returns 0, but unlike the equalsIgnoreCase parsers these keys are case-sensitive, and
     * an unknown name throws NumberFormatException.
     */
    public int parsePatternType(String s) {
        if(s == null)
            return 0;
        HashMap hashmap = new HashMap();
        hashmap.put("none", "0");
        hashmap.put("solid", "1");
        hashmap.put("mediumGray", "2");
        hashmap.put("darkGray", "3");
        hashmap.put("lightGray", "4");
        hashmap.put("darkHorizontal", "5");
        hashmap.put("darkVertical", "6");
        hashmap.put("darkDown", "7");
        hashmap.put("darkUp", "8");
        hashmap.put("darkGrid", "9");
        hashmap.put("darkTrellis", "10");
        hashmap.put("lightHorizontal", "11");
        hashmap.put("lightVertical", "12");
        hashmap.put("lightDown", "13");
        hashmap.put("lightUp", "14");
        hashmap.put("lightGrid", "15");
        hashmap.put("lightTrellis", "16");
        hashmap.put("gray125", "17");
        hashmap.put("gray0625", "18");
        return Integer.parseInt((String) hashmap.get(s));
    }

    public int parseUnderline(String s) {
        if(s == null)
            return 0;
        HashMap hashmap = new HashMap();
        hashmap.put("none", "0");
        hashmap.put("single", "1");
        hashmap.put("double", "2");
        // The accounting variants are stored as negative codes.
        hashmap.put("singleAccounting", "-1");
        hashmap.put("doubleAccounting", "-2");
        return Integer.parseInt((String) hashmap.get(s));
    }

    public int parseFontScheme(String s) {
        if(s == null)
            return 0;
        HashMap hashmap = new HashMap();
        hashmap.put("none", "0");
        hashmap.put("major", "1");
        hashmap.put("minor", "2");
        return Integer.parseInt((String) hashmap.get(s));
    }

    /**
     * Fills rowtarget with the sheet's used bounds, then pushes its last row past any trailing
     * rows whose layout differs from the common one, so that those rows are still covered.
     */
    protected void applyRowFormat(WorksheetImpl worksheet, RowTarget rowtarget) {
        Workbook workbook1 = (Workbook) worksheet.getBook();
        worksheet.getUsedBounds(rowtarget);
        // Rows are scanned up to 1073741823, that is 2^30 - 1.
        int k1 = 1073741823;
        LayoutTable rowtable = worksheet.rowInfos;
        int i = rowtable.getDefaultSize();
        boolean flag = !rowtable.customFlag;
        int l1 = 0;
        // take the height of the longest run of rows as the common one
        for(LayoutEntry rowentry = rowtable.first; rowentry != null; rowentry = rowentry.next) {
            if((rowentry.getEnd() - rowentry.getStart()) > l1) {
                l1 = rowentry.getEnd() - rowentry.getStart();
                i = rowentry.size;
                flag = !rowentry.customSize;
            }
        }
        boolean flag1 = false;
        // flag1 marks a hidden run that covers the top row and starts no higher than 0x1fffffff.
        LayoutEntry rowentry1 = worksheet.rowInfos.get(1073741823);
        if(rowentry1.getStart() <= 0x1fffffff && rowentry1.isHidden()) {
            flag1 = true;
        }
        LayoutTable rowtable1 = worksheet.rowInfos;
        LayoutEntry rowentry2 = rowtable1.get(1073741823);
        int i2 = worksheet.getLastRow();
        if(i2 < 0) {
            i2 = 0;
        }
        int j = i2;
        LayoutEntry rowentry3;
        // Each step jumps to the row after the current run, so the loop visits runs rather than
        // single rows.
        for(int k2 = i2; k2 <= k1; k2 = rowentry3.getEnd() + 1) {
            rowentry3 = rowtable1.get(k2);
            // Low bits carry the outline level; 0x10 marks collapsed, 0x20 hidden and 0x80 a
            // format other than the active style.
            short i3 = (short) rowentry3.outlineLevel;
            if(rowentry3.collapsed) {
                i3 |= 0x10;
            }
            if(rowentry3.isHidden()) {
                i3 |= 0x20;
            }
            if(rowentry3.getFormat() != workbook1.getActiveStyle()) {
                i3 |= 0x80;
            }
            boolean flag2;
            // A run counts when its height differs from the common one, any flag is set, or it
            // lies before the hidden top run; that hidden run itself never counts.
            if((!(flag2 = sameStyle(flag, i, !rowentry3.customSize, rowentry3.size)) || i3 != 0 || k2 < rowentry2.getStart() && flag1) && (rowentry3 != rowentry2 || !flag1)) {
                if(rowentry3.customSize) {
                    i3 |= 0x40;
                }
                int k = k2;
                // Leaves j at the smaller of the run's end and the scan limit.
                while(k <= rowentry3.getEnd() && k <= k1) {
                    j = k++;
                }
            }
        }

        if(j > rowtarget.getLastRow()) {
            rowtarget.setLastRow(j);
        }
    }

    /**
     * Two heights that are both non-custom match whatever their sizes. When both are custom they
     * must be equal: a common custom 300 matches a run at 300 but not one at 400.
     */
    private boolean sameStyle(boolean flag, int i, boolean flag1, int j) {
        return flag1 == flag && (flag1 || j == i);
    }

    public int indexOf(CellStyle cellstyle) {
        return 0;
    }

    /** The index under which the differential format at index i is written. */
    public int remapIndex(int i) {
        return indexOf(getCellStyle(i));
    }

    /**
     * When the reader reports the requested attribute, its boolean is read; when it reports none,
     * the default flag is returned. Any other enum reported first raises AssertionError.
     */
    protected static boolean readFlag(AttributeReader attributereader, Enum enum1, boolean flag)
        throws XmlParseException {
        Iterator iterator = attributereader.getAttributes(enum1).iterator();
        if(iterator.hasNext()) {
            if((Enum) iterator.next() != enum1) {
                throw new AssertionError();
            }
            else {
                return attributereader.readBoolean();
            }
        }
        else {
            return flag;
        }
    }

    /**
     * A null or "stop" value gives STYLE_STOP; case is ignored, and an unrecognized level returns
     * -1.
     */
    protected int parseAlertLevel(String s) {
        int i;

        if(s == null)
            i = DataValidation.STYLE_STOP;
        else
        if(s.equalsIgnoreCase("stop"))
            i = DataValidation.STYLE_STOP;
        else
        if(s.equalsIgnoreCase("warning"))
            i = DataValidation.STYLE_WARNING;
        else
        if(s.equalsIgnoreCase("information"))
            i = DataValidation.STYLE_INFORMATION;
        else
            i = -1;
        return i;
    }

    /**
     * Each matching relationship is copied into the workbook's set under a fresh id from nextId,
     * so the original ids are not kept. A null source set or no matches changes nothing.
     */
    protected void copyRelationshipsToBook(RelationshipSet relationshipset, String s) {
        ArrayList arraylist = relationshipset == null ? null : relationshipset.getRelationships(s);
        if(arraylist != null && arraylist.size() > 0) {
            RelationshipSet relationshipset1 = workbook.getRelationships();
            int i = arraylist.size();
            Relationship relationship = null;
            for(int j = 0; j < i; j++) {
                relationship = (Relationship) arraylist.get(j);
                relationshipset1.put(relationshipset1.nextId(), new Relationship(relationship));
            }
        }
    }

    /**
     * Works like copyRelationshipsToBook but writes into the given target set.
     */
    protected void copyRelationships(RelationshipSet relationshipset, String s, RelationshipSet relationshipset1) {
        ArrayList arraylist = relationshipset == null ? null : relationshipset.getRelationships(s);
        if(arraylist != null && arraylist.size() > 0) {
            int i = arraylist.size();
            Relationship relationship = null;
            for(int j = 0; j < i; j++) {
                relationship = (Relationship) arraylist.get(j);
                relationshipset1.put(relationshipset1.nextId(), new Relationship(relationship));
            }
        }
    }

    /**
     * Each Override element becomes a Relationship whose target is the PartName and whose type is
     * the ContentType, under generated ids.
     */
    protected RelationshipSet readContentTypes() {
        RelationshipSet relationshipset = new RelationshipSet();
        try {
            Document document = XmlUtil.parse(packageFile.getInputStream("/[Content_Types].xml"));
            if(document != null) {
                NodeList nodelist = XmlUtil.getChildren(document.getDocumentElement(), "Override");
                for(int j = 0; j < nodelist.getLength(); j++) {
                    Element element1 = (Element) nodelist.item(j);
                    String s1 = XmlUtil.getAttribute(element1, "PartName");
                    String s = XmlUtil.getAttribute(element1, "ContentType");
                    String s3 = relationshipset.nextId();
                    relationshipset.put(s3, new Relationship(s1, s, s3, false));
                }
                return relationshipset;
            }
        }
        catch(Exception exception) {
            // On an exception the partly filled set is returned; a null parse result instead
            // returns null, so callers must handle both.
            exception.printStackTrace();
            return relationshipset;
        }
        return null;
    }

    /**
     * Unlike readContentTypes, entries keep the Id from the file as their key; a TargetMode of
     * "External", in any case, marks them external.
     */
    protected RelationshipSet readRelationships(String s) {
        RelationshipSet relationshipset = new RelationshipSet();
        try {
            Document document = XmlUtil.parse(packageFile.getInputStream(s));
            if(document != null) {
                NodeList nodelist = XmlUtil.getChildren(document.getDocumentElement(), "Relationship");
                for(int j = 0; j < nodelist.getLength(); j++) {
                    Element element1 = (Element) nodelist.item(j);
                    String s3 = XmlUtil.getAttribute(element1, "Type");
                    String s1 = XmlUtil.getAttribute(element1, "Id");
                    String s4 = XmlUtil.getAttribute(element1, "Target");
                    String s5 = XmlUtil.getAttribute(element1, "TargetMode");
                    boolean flag1 = s5 != null && s5.equalsIgnoreCase("External");
                    relationshipset.put(s1, new Relationship(s4, s3, s1, flag1));
                }
                return relationshipset;
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
            return relationshipset;
        }
        return null;
    }

    protected RelationshipSet readVbaProject(String s) {
        // The previous project is cleared and its storage released first, so a package without the
        // project relationship leaves the workbook with none.
        workbook.vbaProject = null;
        if(workbook.vbaStorage != null){
            workbook.vbaStorage.release();
            workbook.vbaStorage = null;
        }
        try {
            RelationshipSet relationshipset = readRelationships(s);
            Hashtable hashtable = relationshipset.getTable();
            String s1 = null;
            Enumeration enumeration = hashtable.keys();
            do {
                if(!enumeration.hasMoreElements())
                    break;
                // Hashtable order is unspecified, so when several relationships match, the one
                // visited last is kept.
                Relationship relationship = (Relationship) hashtable.get((String) enumeration.nextElement());
                if(relationship.getType().equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                    s1 = relationship.getTarget();
                    // Targets without the "/xl/" prefix are taken relative to it.
                    if(!s1.startsWith("/xl/"))
                        s1 = "/xl/" + s1;
                    ZipEntry zipentry = packageFile.getZipEntry(s1);
                    InputStream inputstream = packageFile.getInputStream(s1);
                    int i = inputstream.available();
                    byte abyte0[] = new byte[i];
                    int j = 0;
                    while(true) {
                        // The buffer is sized by available(); the loop stops when read returns 0
                        // or less, which includes a full buffer, where the requested length is 0.
                        int read = inputstream.read(abyte0, j, i - j);
                        if(read <= 0)
                            break;
                        j += read;
                    }
                    VbaProject vbaproject = new VbaProject(zipentry.getName(), abyte0);
                    workbook.vbaProject = vbaproject;
                }
            } while(true);
            RelationshipSet relationshipset1 = relationshipset;
            return relationshipset1;
        }
        catch(Exception exception) {
            // Any failure, including a null set from readRelationships, is printed and yields
            // null.
            exception.printStackTrace();
        }
        return null;
    }

    class CellBorder extends IndexedObject {

        /**
         * Returns only 0 for equal or 1 for different; it tests equality and does not order
         * borders. All five style and color slots and both diagonal flags must match.
         */
        @Override
        public int compare(Const const1) {
            CellBorder cellborder = (CellBorder) const1;
            if(styles[0] == cellborder.styles[0] && colors[0].isSameAs(cellborder.colors[0]) && styles[1] == cellborder.styles[1] && colors[1].isSameAs(cellborder.colors[1]) && styles[2] == cellborder.styles[2] && colors[2].isSameAs(cellborder.colors[2]) && styles[3] == cellborder.styles[3] && colors[3].isSameAs(cellborder.colors[3]) && styles[4] == cellborder.styles[4] && colors[4].isSameAs(cellborder.colors[4]) && diagonalUp == cellborder.diagonalUp && diagonalDown == cellborder.diagonalDown) {
                return 0;
            }
            else
                return 1;
        }

        public int styles[];
        public Color2 colors[];
        public boolean diagonalUp;
        public boolean diagonalDown;

        /**
         * Every slot starts with style 0 and a Color2 built from index 0.
         */
        CellBorder() {
            styles = new int[5];
            colors = new Color2[5];
            colors[0] = new Color2(0);
            colors[1] = new Color2(0);
            colors[2] = new Color2(0);
            colors[3] = new Color2(0);
            colors[4] = new Color2(0);
        }
    }

    class GradientFill extends IndexedObject {

        /**
         * Two fills that both have degree 0 compare equal whatever their colors, variant and type;
         * otherwise every field must match.
         */
        @Override
        public int compare(Const const1) {
            GradientFill gradientfill = (GradientFill) const1;
            if(gradientfill.degree == 0 && degree == 0)
                return 0;
            return degree != gradientfill.degree || !color1.isSameAs(gradientfill.color1) || !color2.isSameAs(gradientfill.color2) || variant != gradientfill.variant || type != gradientfill.type ? 1 : 0;
        }

        int degree;
        Color2 color1;
        Color2 color2;
        public int variant;
        public int type;

        /**
         * The default colors are replaced by the passed ones exactly as given.
         */
        GradientFill(int i, Color2 color3, Color2 color4) {
            color1 = new Color2(0);
            color2 = new Color2(0);
            degree = i;
            color1 = color3;
            color2 = color4;
        }

        GradientFill() {
            color1 = new Color2(0);
            color2 = new Color2(0);
        }
    }

    class VbaProject {

        String name;
        byte data[];

        /**
         * Holds the zip entry name and the raw bytes read for it.
         */
        VbaProject(String s, byte abyte0[]) {
            name = s;
            data = abyte0;
        }
    }

    class ExternalRef {

        int index;
        String target;
        String type;
        Relationship relationship;
        String id;
        String xml;

        ExternalRef() {
        }
    }

    // flushes the buffered text to the stream as UTF-8 every 1000 writes
    class StreamingWriter extends StringWriter {

        /**
         * The count must exceed 1000, so the 1001st write after the previous flush sends the
         * buffer. The length is taken before encoding so exactly the flushed text is deleted. Text
         * written after the last flush stays buffered until the caller takes it. A failure is
         * rethrown as a RuntimeException carrying only the message.
         */
        @Override
        public void write(String s) {
            super.write(s);
            writeCount++;
            if(writeCount > 1000){
                try{
                    writeCount = 0;
                    int pos = getBuffer().length() ;
                    out.write((java.lang.String.valueOf(this.toString())).getBytes("UTF-8"));
                    getBuffer().delete(0, pos);
                }
                catch(Exception ex){
                    throw new RuntimeException(ex.getMessage());
                }
            }
        }

        OutputStream out;
        int writeCount;

        StreamingWriter(OutputStream outputstream) {
            writeCount = 0;
            out = outputstream;
        }
    }

}
