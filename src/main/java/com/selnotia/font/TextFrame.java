/*
 * Extends a rectangle with a scroll offset that moves where the text starts relative to the
 * frame's corner, and with a public change counter. textLeft and textTop give the scrolled origin
 * that Painter draws from.
 */
package com.selnotia.font;

/**
 * The frame a line of text is drawn in: the rectangle it is clipped to and how far its text is
 * scrolled in it; changeCount counts the changes a painter caching the layout has to follow.
 */
public class TextFrame extends Rect
{
	public int scrollX;
	public int scrollY;
	public int changeCount;

	public void setBounds(int left, int top, int width, int height)
	{
		set(left, top, width, height);
	}

	/**
	 * Scrolls the text by dx and dy: it is drawn that much left of and above the frame's corner,
	 * so negative values move it right and down into the frame.
	 */
	public void offset(int dx, int dy)
	{
		// Replaces the scroll rather than adding to it, so offset(5, 0) twice leaves scrollX at 5.
		scrollX = dx;
		scrollY = dy;
	}

	/** The left edge of the text. */
	public int textLeft()
	{
		// With left 10 and scrollX 4, the text starts at 6.
		return left - scrollX;
	}

	/** The top edge of the text. */
	public int textTop()
	{
		return top - scrollY;
	}
}
