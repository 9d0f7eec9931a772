/*
 * Holds the twelve theme colors as 24-bit RGB values, indexed by the order of SLOTS. The
 * constructor seeds every slot from ThemeColor's defaults. load then overwrites only the slots
 * whose clrScheme entry holds a parsable hex value, so a partial or broken theme leaves the rest
 * at their defaults. find walks child elements by local name and passes null through, so a missing
 * level just ends the lookup. getThemeColor and getColor read the array and wrap the value in an
 * opaque Color.
 */
package com.selnotia.spreadsheet;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.selnotia.format.ThemeColor;

/**
 * The color scheme of a workbook theme (xl/theme/theme1.xml), looked up by the theme index that
 * cell styles use: light 1, dark 1, light 2, dark 2, accents 1 to 6, hyperlink, followed hyperlink.
 * Until a theme is loaded the default theme's colors apply.
 */
public class StyleFormatter {
    /** Scheme element names in the order of the theme index. */
    private static final String[] SLOTS = {
        "lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
        "hlink", "folHlink" };

    /**
     * Values are stored with alpha stripped, as 0xRRGGBB.
     */
    private final int[] colors = new int[SLOTS.length];

    public StyleFormatter() {
        for(int i = 0; i < colors.length; i++) {
            colors[i] = ThemeColor.getThemeColor(i).getRGB() & 0xFFFFFF;
        }
    }

    /** Reads the clrScheme of a theme document's root element; slots it does not give keep their colors. */
    public void load(Element themeRoot) {
        // find accepts a null parent, so a missing themeElements falls through to scheme == null
        // and loading stops with the defaults intact.
        Element scheme = find(find(themeRoot, "themeElements"), "clrScheme");
        if(scheme == null) {
            return;
        }
        for(int i = 0; i < SLOTS.length; i++) {
            Element slot = find(scheme, SLOTS[i]);
            if(slot == null) {
                continue;
            }
            Element srgb = find(slot, "srgbClr");
            Element sys = find(slot, "sysClr");
            String value = null;
            // An srgbClr wins over a sysClr in the same slot; for a sysClr, the lastClr attribute
            // supplies the RGB.
            if(srgb != null) {
                value = srgb.getAttribute("val");
            }
            else if(sys != null) {
                value = sys.getAttribute("lastClr");
            }
            if(value != null && !value.isEmpty()) {
                try {
                    // For example, "4472C4" parses to 0x4472C4. The mask drops any higher bits,
                    // and an eight-digit value above 7FFFFFFF makes parseInt throw, so the slot
                    // keeps its color.
                    colors[i] = Integer.parseInt(value, 16) & 0xFFFFFF;
                }
                catch(NumberFormatException e) {
                    // a malformed value keeps the default color of the slot
                }
            }
        }
    }

    /** The first child element with the given local name, whatever its prefix. */
    private static Element find(Element parent, String localName) {
        if(parent == null) {
            return null;
        }
        for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                // getLocalName is null when the DOM was built without namespace awareness. The
                // qualified name is used instead, and the suffix test then matches any prefix such
                // as "a:".
                String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if(name.equals(localName) || name.endsWith(":" + localName)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /** The theme color at the given index; indexes outside the scheme give black. */
    public Color getThemeColor(int index) {
        // new Color(int) yields an opaque color from the low 24 bits.
        return new Color(index >= 0 && index < colors.length ? colors[index] : 0);
    }

    public Color getColor(int index) {
        return getThemeColor(index);
    }
}
