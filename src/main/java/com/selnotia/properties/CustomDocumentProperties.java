/*
 * Keeps a book's custom properties by name in the insertion-ordered map inherited from
 * DocumentSummary, with null values never stored. Properties read from a file are wrapped in
 * CustomProperty objects that refer back to this collection.
 */
package com.selnotia.properties;

import com.selnotia.property.DocumentSummary;

/**
 * The custom document properties of a book: values (text, numbers, booleans, dates) by name,
 * saved with it.
 */
public class CustomDocumentProperties extends DocumentSummary {

    /** Sets the property name; a null value removes it. */
    public void add(String name, Object value) {
        // Removing on null keeps the map free of null values, matching the skipping of nulls in
        // DocumentSummary.populate.
        if (value == null) {
            customProperties.remove(name);
        } else {
            // Replacing an existing name keeps its place in the insertion order, so it keeps its
            // id when written.
            customProperties.put(name, value);
        }
    }

    /**
     * A property read from a file under name, format id and property id; it is stored once its
     * value is set.
     */
    public com.selnotia.props.CustomProperty add(String name, String formatId, String propertyId) {
        return new com.selnotia.props.CustomProperty(this, name, formatId, propertyId);
    }

    public Object get(String name) {
        return customProperties.get(name);
    }

    public void remove(String name) {
        customProperties.remove(name);
    }

    public int size() {
        return customProperties.size();
    }
}
