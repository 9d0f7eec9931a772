package com.selnotia.drawing;

import java.util.Map;
import java.util.TreeMap;

/**
 * Changes to the OfficeArt property table of a shape, held until they are applied to it; reads see
 * the changed values over the shape's own.
 */
public class ShapeProperties {

    private final Shape shape;
    private final TreeMap<Integer, Integer> changes = new TreeMap<Integer, Integer>();

    public ShapeProperties(Shape shape)
    {
        this.shape = shape;
    }

    /** the value of property id, or null when neither a change nor the shape sets it */
    public Integer get(int id)
    {
        Integer value = changes.get(id & 0x3FFF);
        return value != null ? value : shape.getProperty(id);
    }

    public void set(int id, int value)
    {
        changes.put(id & 0x3FFF, value);
    }

    /** writes the changes into the shape's property table */
    public void applyTo(Shape target)
    {
        for (Map.Entry<Integer, Integer> e : changes.entrySet())
            target.setProperty(e.getKey(), e.getValue());
        changes.clear();
    }

    public void apply()
    {
        applyTo(shape);
    }
}
