package com.selnotia.spreadsheet;

import com.selnotia.format.FormatSource;

/**
 * The owner of a cell format part (such as the borders of a cell): the book's palette resolves
 * its colours.
 */
public interface FormatOwner extends FormatSource {
}
