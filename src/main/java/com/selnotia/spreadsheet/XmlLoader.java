/*
 * Loads a worksheet XML document into sheet 0 of the given book in three passes over the parsed
 * DOM. col elements set widths and hidden ranges; row elements set heights and hidden state and
 * then each cell; mergeCell elements merge ranges. Element lookups match local names in any
 * namespace and search all descendants. References are 1-based in the file and become 0-based for
 * the sheet.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a worksheet-only XML file, as BinaryWriter writes it, into the first sheet of a book: the
 * sheet's name, column widths and hidden columns, row heights and hidden rows, cell values and
 * formulas, and merged cells.
 */
public class XmlLoader {
    private final Workbook book;

    public XmlLoader(Workbook book) {
        this.book = book;
    }

    public void read(InputStream in) throws IOException, SAXException, InvalidArgumentException {
        Element root = com.selnotia.xml.XmlUtil.parse(in).getDocumentElement();
        // The local name is used when the parser is namespace aware, the node name otherwise.
        if (!"worksheet".equals(root.getLocalName() != null ? root.getLocalName() : root.getNodeName())) {
            throw new InvalidArgumentException("not a worksheet XML file");
        }
        WorksheetImpl sheet = book.getSheetAt(0);
        if (root.hasAttribute("name")) {
            sheet.setName(root.getAttribute("name"));
        }
        NodeList cols = root.getElementsByTagNameNS("*", "col");
        for (int i = 0; i < cols.getLength(); i++) {
            Element col = (Element) cols.item(i);
            int min = Integer.parseInt(col.getAttribute("min")) - 1;
            int max = Integer.parseInt(col.getAttribute("max")) - 1;
            if (col.hasAttribute("width")) {
                // Widths are scaled by 256 and rounded, so 8.43 gives 2158.
                sheet.setColWidth(min, max, (int) Math.round(Double.parseDouble(col.getAttribute("width")) * 256), false);
            }
            if ("1".equals(col.getAttribute("hidden"))) {
                sheet.setColHidden(min, max, true);
            }
        }
        NodeList rows = root.getElementsByTagNameNS("*", "row");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            int r = Integer.parseInt(row.getAttribute("r")) - 1;
            if (row.hasAttribute("ht")) {
                // Heights are scaled by 20, so 15 gives 300.
                sheet.setRowHeight(r, r, (int) Math.round(Double.parseDouble(row.getAttribute("ht")) * 20), false, true);
            }
            if ("1".equals(row.getAttribute("hidden"))) {
                sheet.setRowHidden(r, r, true);
            }
            NodeList cells = row.getElementsByTagNameNS("*", "c");
            for (int k = 0; k < cells.getLength(); k++) {
                readCell(sheet, (Element) cells.item(k));
            }
        }
        NodeList merges = root.getElementsByTagNameNS("*", "mergeCell");
        for (int i = 0; i < merges.getLength(); i++) {
            // A ref without a colon, such as "C3", merges from that cell to itself.
            String[] ref = ((Element) merges.item(i)).getAttribute("ref").split(":");
            int[] first = cellOf(ref[0]);
            int[] last = cellOf(ref.length > 1 ? ref[1] : ref[0]);
            sheet.mergeRange(first[0], first[1], last[0], last[1], false);
        }
    }

    private static void readCell(WorksheetImpl sheet, Element c) throws InvalidArgumentException {
        // A formula wins over any value, and a cell with no formula, no inline string and no v
        // element is left unchanged. Untyped values are parsed as numbers, so a non-numeric one
        // throws NumberFormatException.
        int[] at = cellOf(c.getAttribute("r"));
        String type = c.getAttribute("t");
        String formula = text(c, "f");
        String value = text(c, "v");
        if (formula != null) {
            sheet.setFormula(at[0], at[1], formula);
        } else if ("inlineStr".equals(type)) {
            String t = text(c, "t");
            // An inline string without t text is set as an empty string.
            sheet.setText(at[0], at[1], t == null ? "" : t);
        } else if (value == null) {
            return;
        } else if ("b".equals(type)) {
            sheet.setEntry(at[0], at[1], "1".equals(value) ? "TRUE" : "FALSE");
        } else if ("e".equals(type)) {
            sheet.setEntry(at[0], at[1], value);
        } else if ("str".equals(type)) {
            sheet.setText(at[0], at[1], value);
        } else {
            sheet.setNumber(at[0], at[1], Double.parseDouble(value));
        }
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        // Only the first match among all descendants is used, or null when there is none.
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** Row and column of a reference such as "B12". */
    static int[] cellOf(String ref) throws InvalidArgumentException {
        // Letters count in base 26 with A as 1. "B12" gives column 2 and row 12, returned 0-based
        // as {11, 1}; "AA1" gives column 1 * 26 + 1 = 27, so {0, 26}. A reference without letters
        // or without digits throws InvalidArgumentException, and non-digit text after the letters
        // makes parseInt throw.
        int i = 0;
        int col = 0;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == ref.length()) {
            throw new InvalidArgumentException("bad cell reference " + ref);
        }
        return new int[] {Integer.parseInt(ref.substring(i)) - 1, col - 1};
    }
}
