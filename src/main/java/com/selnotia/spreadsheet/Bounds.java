/*
 * Gives the row and column limits of a cell rectangle through four getters and adds nothing to
 * SharedLink beyond them.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.SharedLink;

/** A copyable rectangle of cells given by its first and last row and column. */
public interface Bounds extends SharedLink {
    int getMinColumn();

    int getMaxColumn();

    int getMinRow();

    int getMaxRow();
}
