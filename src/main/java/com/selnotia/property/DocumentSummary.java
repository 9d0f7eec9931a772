/*
 * Holds custom properties by name in insertion order and writes them into a user-defined property
 * section, naming each id in the section's dictionary.
 */
package com.selnotia.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The custom document properties of a book, by name, written as the user-defined section of the
 * document summary information stream.
 */
public class DocumentSummary {
    public static final String CUSTOM_FORMAT = "D5CDD505-2E9C-101B-9397-08002B2CF9AE";

    public final Map<String, Object> customProperties = new LinkedHashMap<>();

    /** Fills the user-defined section: each property gets an id from 2 on and its name. */
    public void populate(PropertySection section) {
        section.setFormatId(CUSTOM_FORMAT);
        // Ids start at 2 because PropertySection uses 0 for the dictionary and 1 for the code
        // page.
        int id = 2;
        for (Map.Entry<String, Object> e : customProperties.entrySet()) {
            // A null value is skipped without using up an id, so ids stay consecutive: a, b
            // (null), c get 2 and 3.
            if (e.getValue() == null) {
                continue;
            }
            section.setName(id, e.getKey());
            section.put(id, e.getValue());
            id++;
        }
    }
}
