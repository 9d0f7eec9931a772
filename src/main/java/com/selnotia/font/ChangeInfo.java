/*
 * Records one change to a shape or anchor; its two bounds objects are filled in place.
 */
package com.selnotia.font;

/**
 * What changed on a shape or cell anchor: the kind of change and the old and new bounds.
 */
public class ChangeInfo
{
	public static final int MOVE = 1;
	public static final int RESIZE = 2;

	/**
	 * A bit set of MOVE and RESIZE: 3 makes both isMove and isResize true.
	 */
	public int kind;
	public final Bounds oldBounds = new Bounds();
	public final Bounds newBounds = new Bounds();

	public ChangeInfo(int kind)
	{
		this.kind = kind;
	}

	public final boolean isMove()
	{
		return (kind & MOVE) != 0;
	}

	public final boolean isResize()
	{
		return (kind & RESIZE) != 0;
	}
}
