/*
 * Holds four optional formula texts for a series' data; isLinked is true when any one of them is
 * set.
 */
package com.selnotia.model;

/**
 * Where the data of a series come from: the formula texts of its name, values, categories and
 * bubble sizes, each null when given literally.
 */
public class CellSource {
    public String nameRef;
    public String valuesRef;
    public String categoriesRef;
    public String sizesRef;

    public boolean isLinked() {
        return valuesRef != null || categoriesRef != null || nameRef != null || sizesRef != null;
    }

    /**
     * Overwrites all four fields, so a null in other clears the matching field here; the strings
     * themselves are shared, not copied.
     */
    void set(CellSource other) {
        nameRef = other.nameRef;
        valuesRef = other.valuesRef;
        categoriesRef = other.categoriesRef;
        sizesRef = other.sizesRef;
    }
}
