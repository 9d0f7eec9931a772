package com.selnotia.spreadsheet;

/**
 * The container holding a sheet node.
 */
public interface SheetBase
{
}
