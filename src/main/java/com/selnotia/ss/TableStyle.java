package com.selnotia.ss;

import java.util.HashMap;
import java.util.Map;

/**
 * A named table style: the cell format of each table element, such as the header row or banded
 * rows.
 */
public class TableStyle {

    private String name;
    private Map<Object, Object> elements = new HashMap<Object, Object>();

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

    /**
     * the formats by element
     */
    public void setElements(Map elements)
    {
        this.elements = elements != null ? new HashMap<Object, Object>(elements) : new HashMap<Object, Object>();
    }

    public int getElementCount()
    {
        return elements.size();
    }

    /**
     * the format of the element, or null
     */
    public CellFormat getElement(Object element)
    {
        return (CellFormat)elements.get(element);
    }
}
