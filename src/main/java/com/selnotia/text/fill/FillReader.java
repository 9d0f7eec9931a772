/*
 * Turns the colour child of a DrawingML fill element into a number. read tries srgbClr, sysClr,
 * prstClr and schemeClr in that order and returns the first it can resolve; readColor wraps that
 * number in a ColorInfo and adds the modifier elements found under the first child whose name ends
 * in Clr.
 */
package com.selnotia.text.fill;

import com.selnotia.ss.StyleContext;
import com.selnotia.ss.Workbook;
import com.selnotia.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Reads the colour of a DrawingML solid fill: an RGB colour, a system colour's last colour, a
 * preset colour name or a colour of the theme the style context has.
 */
public class FillReader {

    /**
     * Only these seven preset names are known; any other prstClr name falls through to the
     * schemeClr check.
     */
    private static final String[][] PRESETS = {{"black", "000000"}, {"white", "FFFFFF"}, {"red", "FF0000"}, {"green", "008000"},
            {"blue", "0000FF"}, {"yellow", "FFFF00"}, {"gray", "808080"}};

    /** the colour as 0xRRGGBB, or -1 when the fill names none this reader knows */
    public int read(Element solidFill, StyleContext context, Workbook workbook) {
        // A value must be exactly six hex digits: srgbClr val FF8000 gives 0xFF8000, that is
        // 16744448, while FF80 gives -1.
        Element color = XmlUtil.getChildByLocalName(solidFill, "srgbClr");
        if (color != null)
            return hex(color.getAttribute("val"));
        color = XmlUtil.getChildByLocalName(solidFill, "sysClr");
        if (color != null)
            return hex(color.getAttribute("lastClr"));
        color = XmlUtil.getChildByLocalName(solidFill, "prstClr");
        if (color != null)
            for (String[] preset : PRESETS)
                if (preset[0].equals(color.getAttribute("val")))
                    return hex(preset[1]);
        color = XmlUtil.getChildByLocalName(solidFill, "schemeClr");
        // Without a style context a scheme colour cannot be resolved, and the method ends with -1.
        if (color != null && context != null)
            return context.getSchemeColor(color.getAttribute("val"));
        return -1;
    }

    /**
     * The colour of an element that holds a colour element (a solidFill, a line's fill), with the
     * modifiers the colour element gives.
     */
    public com.selnotia.font.ColorInfo readColor(Element parent, StyleContext context, Workbook workbook) {
        com.selnotia.font.ColorInfo info = new com.selnotia.font.ColorInfo(read(parent, context, workbook));
        for (org.w3c.dom.Node color = parent.getFirstChild(); color != null; color = color.getNextSibling()) {
            if (!(color instanceof Element) || !color.getLocalName().endsWith("Clr"))
                continue;
            for (org.w3c.dom.Node m = color.getFirstChild(); m != null; m = m.getNextSibling()) {
                if (!(m instanceof Element))
                    continue;
                try {
                    // The catch also covers a val that is not an integer, since
                    // NumberFormatException is an IllegalArgumentException; such a modifier is
                    // skipped.
                    info.modifiers.put(com.selnotia.font.ColorModifier.valueOf(m.getLocalName()), Integer.valueOf(((Element) m).getAttribute("val")));
                } catch (IllegalArgumentException e) {
                    // a modifier the colour model does not keep
                }
            }
            break;
        }
        return info;
    }

    private static int hex(String value) {
        try {
            return value == null || value.length() != 6 ? -1 : Integer.parseInt(value, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
