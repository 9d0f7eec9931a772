/*
 * Holds the four in-cell offsets of an anchor's corners as plain public fields, which clear resets
 * so the holder can be reused.
 */
package com.selnotia.font;

/**
 * The offsets of a drawing anchor's two corners within their cells, in EMU, as a drawing part's
 * from and to markers give them.
 */
public class AnchorOffsets
{
	public int fromColOffset;
	public int fromRowOffset;
	public int toColOffset;
	public int toRowOffset;

	/** sets all four offsets to 0 */
	public void clear()
	{
		fromColOffset = fromRowOffset = toColOffset = toRowOffset = 0;
	}
}
