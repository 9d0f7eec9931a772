/*
 * Declares the cell, layout and object operations a worksheet offers, with cells addressed as row
 * then column. Most operations that change the sheet declare the checked InvalidArgumentException,
 * which callers must handle; the plain reads declare none. Shapes come back as RowAccessor rows,
 * the form the shape wrappers such as AutoShape and PictureShape are built from.
 */
package com.selnotia;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.RowAccessor;
import com.selnotia.spreadsheet.WorkbookApi;
import com.selnotia.util.InvalidArgumentException;

/**
 * One worksheet of a book as the book and its views see it: cell values and text, row and column
 * layout and outline, page breaks, drawing objects, hyperlinks, sorting and protection.
 */
public interface Sheet {

    WorkbookApi getBook();

    String getName();

    void setName(String name) throws InvalidArgumentException;

    int getSheetNumber();

    void setSheetType(short type);

    Cell getCell(int row, int col);

    short getType(int row, int col);

    String getText(int row, int col);

    String getFormattedText(int row, int col) throws InvalidArgumentException;

    void setText(int row, int col, String text) throws InvalidArgumentException;

    void setEntry(int row, int col, String entry) throws InvalidArgumentException;

    void setNumber(int row, int col, double value) throws InvalidArgumentException;

    CellFormatImpl getCellFormat(int row0, int col0, int row1, int col1) throws InvalidArgumentException;

    int getLastRow();

    int getLastCol();

    int getLastColForRow(int row);

    int getRowHeight(int row);

    int getColWidth(int col);

    int getRowOutlineLevel(int row);

    int getColOutlineLevel(int col);

    void setRowOutlineLevel(int row, int actual, int relative, boolean flag) throws InvalidArgumentException;

    void setColOutlineLevel(int col, int actual, int relative, boolean flag) throws InvalidArgumentException;

    void addRowPageBreak(int row);

    void addColPageBreak(int col);

    /**
     * Takes the shape type and its left, top, right and bottom position; the returned row is what
     * ShapeObj subclasses are constructed with.
     */
    RowAccessor addGRObject(short type, double left, double top, double right, double bottom)
            throws InvalidArgumentException;

    RowAccessor getFirstGRObject();

    /**
     * Links come back wrapped in HyperLink, each exposing its LinkRecord.
     */
    HyperLink[] getHyperlinks();

    void sort(int r1, int c1, int r2, int c2, boolean byRow, int[] keys) throws InvalidArgumentException;

    boolean isProtected();

    void setProtection(boolean enable, String password, int flags) throws InvalidArgumentException;
}
