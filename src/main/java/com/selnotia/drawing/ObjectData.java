/*
 * Gives a shape's corner cells and sub-cell offsets. DrawingSerializer.writeRect combines them as
 * column * 1024 + offset and row * 256 + offset.
 */
package com.selnotia.drawing;

/**
 * Where a drawing object sits on its sheet: the cells of its top-left and bottom-right corners and
 * the offsets into them, in 1/1024 of the cell's width and 1/256 of its height.
 */
public interface ObjectData {

    int getFirstRow();

    int getFirstColumn();

    int getLastRow();

    int getLastColumn();

    int getFirstRowOffset();

    int getFirstColumnOffset();

    int getLastRowOffset();

    int getLastColumnOffset();
}
