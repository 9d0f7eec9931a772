package com.selnotia.spreadsheet;

/**
 * A condition a sheet node is matched against when nodes are looked up.
 */
public interface Query
{
}
