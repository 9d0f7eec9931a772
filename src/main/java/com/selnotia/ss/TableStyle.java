/*
 * Holds a table style's differential formats, band sizes and format indexes for each element.
 * Elements come either from a file, one named element at a time through setElement, or from cell
 * formats through setElements. getElementAt numbers the elements present in TableElement order,
 * and styleIndexes records the written index at each of those positions.
 */
package com.selnotia.ss;

import java.util.HashMap;
import java.util.Map;

/**
 * A named table style: the cell format of each table element, such as the header row or banded
 * rows.
 */
public class TableStyle {

    private String name;
    /** differential formats by table element, as a workbook file gives them */
    private final Map<com.selnotia.enums.TableElement, com.selnotia.spreadsheet.CellStyle> elementStyles =
            new HashMap<com.selnotia.enums.TableElement, com.selnotia.spreadsheet.CellStyle>();
    /**
     * Only band sizes greater than zero are stored here; other elements fall back to 1.
     */
    private final Map<com.selnotia.enums.TableElement, Integer> stripeSizes = new HashMap<com.selnotia.enums.TableElement, Integer>();
    private int builtinId = -1;
    private boolean pivot;
    /** the number of elements the file declares for the style, -1 when it gives none */
    private int count = -1;
    /** the differential format index of each element, in element order, as the book is written */
    private int[] styleIndexes = new int[0];

    public TableStyle()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getStyleName()
    {
        // Returns the same name as getName.
        return name;
    }

    /** the number of elements with a differential format */
    public int getStyleCount()
    {
        return elementStyles.size();
    }

    /** the i-th element with a differential format, in the order of TableElement */
    public com.selnotia.enums.TableElement getElementAt(int i)
    {
        int n = 0;
        // Elements are walked in declaration order and only those present are counted; n++
        // compares before counting, so with two elements present i = 1 returns the later one.
        for (com.selnotia.enums.TableElement e : com.selnotia.enums.TableElement.values())
            if (elementStyles.containsKey(e) && n++ == i)
                return e;
        throw new IndexOutOfBoundsException(String.valueOf(i));
    }

    /** the differential format index of the i-th element; -1 until one is given */
    public int getStyleAt(int i)
    {
        // Indexes past the array give -1, which covers every index before setStyleAt is first
        // called.
        return i < styleIndexes.length ? styleIndexes[i] : -1;
    }

    public void setStyleAt(int i, int index)
    {
        if (i >= styleIndexes.length)
        {
            int old = styleIndexes.length;
            // The array grows to at least i + 1 and to at least the element count, with new slots
            // set to -1; with three elements, setStyleAt(0, 7) on an empty array gives [7, -1,
            // -1].
            styleIndexes = java.util.Arrays.copyOf(styleIndexes, Math.max(i + 1, getStyleCount()));
            java.util.Arrays.fill(styleIndexes, old, styleIndexes.length, -1);
        }
        styleIndexes[i] = index;
    }

    /**
     * the formats by element: each cell format's own parts become the element's differential format
     */
    public void setElements(Map elements)
    {
        // Earlier formats are dropped first, so a null map leaves the style with no elements.
        elementStyles.clear();
        if (elements == null)
            return;
        for (Object o : elements.entrySet())
        {
            Map.Entry entry = (Map.Entry) o;
            com.selnotia.spreadsheet.CellStyle style = new com.selnotia.spreadsheet.CellStyle(null);
            // Keys must be TableElement and values CellFormat, or the casts throw
            // ClassCastException; each value is copied into a fresh CellStyle.
            style.setFrom((CellFormat) entry.getValue());
            elementStyles.put((com.selnotia.enums.TableElement) entry.getKey(), style);
        }
    }

    public int getElementCount()
    {
        return elementStyles.size();
    }

    public int getBuiltinId()
    {
        return builtinId;
    }

    public void setBuiltinId(int builtinId)
    {
        this.builtinId = builtinId;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /** whether the style is for pivot tables */
    public boolean isPivot()
    {
        return pivot;
    }

    public void setPivot(boolean pivot)
    {
        this.pivot = pivot;
    }

    /**
     * Sets the differential format of the element named <code>type</code> (the index-th element
     * read); size is the band size of a stripe element, -1 when not given. Unknown names are skipped.
     */
    public void setElement(int index, String type, com.selnotia.spreadsheet.CellStyle style, int size)
    {
        com.selnotia.enums.TableElement e = com.selnotia.enums.TableElement.forName(type);
        if (e == null || style == null)
            return;
        elementStyles.put(e, style);
        // A size of zero or less leaves any earlier band size of the element in place.
        if (size > 0)
            stripeSizes.put(e, size);
    }

    /** the differential format of the element, or null */
    public com.selnotia.spreadsheet.CellStyle getElementStyle(com.selnotia.enums.TableElement element)
    {
        return elementStyles.get(element);
    }

    /** the band size of a stripe element, 1 when not given */
    public int getStripeSize(com.selnotia.enums.TableElement element)
    {
        Integer n = stripeSizes.get(element);
        return n == null ? 1 : n;
    }
}
