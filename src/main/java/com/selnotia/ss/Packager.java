/*
 * Shares per-book state among the drawing parts: the theme's scheme colours and the chart style
 * relationships met so far. The colour scheme is parsed from the book's theme XML on the first
 * getSchemeColor call and kept for later calls. normalize and resolve turn relationship targets
 * into part names by way of PathUtil.
 */
package com.selnotia.ss;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.selnotia.xml.XmlUtil;

/**
 * What the drawing parts of one book share while it is read or written: the colours of its theme,
 * which text and shape colours refer to, and the chart style parts found in it.
 */
public class Packager implements StyleContext {

    /** the chart colour-style and style relationships met so far, by the key of their chart */
    public HashMap structFormats = new HashMap();

    private final Workbook book;
    private HashMap<String, Integer> schemeColors;

    public Packager(Workbook book) {
        this.book = book;
    }

    /**
     * The part name of a target in a part of another folder of xl ("../charts/chart1.xml" gives
     * "/xl/charts/chart1.xml"); a name that starts with a slash stays as it is.
     */
    public static String normalize(String target) {
        if (target.startsWith("/"))
            return target;
        return "/" + PathUtil.join("xl/drawings/", target);
    }

    /** the part name of target taken from folder, without a leading slash */
    public static String resolve(String folder, String target) {
        return PathUtil.join(folder, target);
    }

    /**
     * The colour of the theme's colour scheme for a DrawingML scheme name; the text and background
     * names stand for the first two dark and light colours.
     */
    public int getSchemeColor(String name) {
        // Read once: a theme set on the book after the first call is not seen. A book without
        // theme XML gives an empty map, and every name then gives -1.
        if (schemeColors == null)
            schemeColors = readScheme(book == null ? null : book.themeXml);
        // The text and background aliases are mapped to the names the theme actually stores, for
        // example "bg1" is looked up as "lt1".
        switch (name) {
            case "tx1":
                name = "dk1";
                break;
            case "bg1":
                name = "lt1";
                break;
            case "tx2":
                name = "dk2";
                break;
            case "bg2":
                name = "lt2";
                break;
        }
        Integer rgb = schemeColors.get(name);
        // -1 marks a name the scheme lacks, a value that cannot be an RGB colour of six hex
        // digits.
        return rgb == null ? -1 : rgb;
    }

    private static HashMap<String, Integer> readScheme(String themeXml) {
        HashMap<String, Integer> colors = new HashMap<String, Integer>();
        if (themeXml == null)
            return colors;
        try {
            Element root = XmlUtil.parse(new java.io.ByteArrayInputStream(themeXml.getBytes("UTF-8"))).getDocumentElement();
            // Elements are matched by local name in any namespace, and only the first colour
            // scheme found is read.
            NodeList schemes = root.getElementsByTagNameNS("*", "clrScheme");
            if (schemes.getLength() == 0)
                return colors;
            NodeList entries = ((Element) schemes.item(0)).getChildNodes();
            for (int i = 0; i < entries.getLength(); i++) {
                if (!(entries.item(i) instanceof Element))
                    continue;
                Element entry = (Element) entries.item(i);
                Element srgb = XmlUtil.getChildByLocalName(entry, "srgbClr");
                Element sys = XmlUtil.getChildByLocalName(entry, "sysClr");
                // An explicit RGB value wins over a system colour, for which the last colour the
                // system had is used.
                String value = srgb != null ? srgb.getAttribute("val") : sys != null ? sys.getAttribute("lastClr") : "";
                // Only six-digit values are kept, so an empty or malformed value leaves the name
                // out. A six-character value that is not hex throws, which ends the reading but
                // keeps the colours already read.
                if (value.length() == 6)
                    colors.put(entry.getLocalName(), Integer.parseInt(value, 16));
            }
        } catch (Exception e) {
            // a theme that does not parse gives no scheme colours
        }
        return colors;
    }
}
