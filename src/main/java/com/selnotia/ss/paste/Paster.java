/*
 * Receives the sheet rows a paste selected, as a count with an array of row indexes, and exposes a
 * cursor position that callers read and set.
 */
package com.selnotia.ss.paste;

import com.selnotia.util.InvalidArgumentException;

/**
 * Receives the rows a paste selected, and keeps a cursor that the selection may move.
 */
public interface Paster
{
	/** Takes <code>count</code> selected rows, given by their sheet row indexes. */
	void pasteWithRowOffsets(int count, int[] rows) throws InvalidArgumentException;

	int getCursor();

	void setCursor(int cursor);
}
