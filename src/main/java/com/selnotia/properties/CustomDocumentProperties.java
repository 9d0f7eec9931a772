package com.selnotia.properties;

import com.selnotia.property.DocumentSummary;

/**
 * The custom document properties of a book: values (text, numbers, booleans, dates) by name,
 * saved with it.
 */
public class CustomDocumentProperties extends DocumentSummary {

    /** Sets the property name; a null value removes it. */
    public void add(String name, Object value) {
        if (value == null) {
            customProperties.remove(name);
        } else {
            customProperties.put(name, value);
        }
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
