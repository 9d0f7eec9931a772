/*
 * Lists the value kinds a custom property's type may take.
 */
package com.selnotia.props;

/**
 * The kinds of value a custom document property holds, as a workbook file types them.
 */
public enum PropertyType {
    String,
    DateTime,
    Double,
    Int32,
    Int,
    Bool
}
