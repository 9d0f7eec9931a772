package com.selnotia.spreadsheet;

/**
 * A change to the cells of a sheet that the sheet's nodes are told about.
 */
public interface Event
{
}
