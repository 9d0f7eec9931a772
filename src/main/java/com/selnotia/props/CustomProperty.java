/*
 * Carries one custom property read from a workbook file. The constructor records its owner, its
 * name and the ids it was stored under, and setType records its kind. Each typed setter boxes its
 * value and hands it to the owner under the name. The type is only stored, and no setter checks
 * the value against it.
 */
package com.selnotia.props;

import com.selnotia.properties.CustomDocumentProperties;

import java.util.Date;

/**
 * One custom document property of a book as a workbook file gives it: its name, the format id
 * and property id it was stored under, its type and its value. Setting the value stores it in the
 * book's custom properties under the name.
 */
public class CustomProperty {
    private final CustomDocumentProperties owner;
    private final String name;
    /** the format id and property id the file stored the property under */
    final String formatId, propertyId;
    PropertyType type;

    public CustomProperty(CustomDocumentProperties owner, String name, String formatId, String propertyId) {
        this.owner = owner;
        this.name = name;
        this.formatId = formatId;
        this.propertyId = propertyId;
    }

    public void setType(PropertyType type) {
        this.type = type;
    }

    private void setValue(Object value) {
        // A property without a name is never added, so its value is dropped.
        if (name != null) {
            owner.add(name, value);
        }
    }

    public void setStringValue(String value) {
        setValue(value);
    }

    public void setDateValue(Date value) {
        setValue(value);
    }

    public void setDoubleValue(double value) {
        setValue(Double.valueOf(value));
    }

    public void setInt32Value(int value) {
        setValue(Integer.valueOf(value));
    }

    /**
     * Stores an Integer just as setInt32Value does.
     */
    public void setIntValue(int value) {
        setValue(Integer.valueOf(value));
    }

    public void setBoolValue(boolean value) {
        setValue(Boolean.valueOf(value));
    }
}
