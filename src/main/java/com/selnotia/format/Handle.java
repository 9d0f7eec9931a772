/*
 * A Rectangle with no members of its own; a new one is empty at 0, 0.
 */
package com.selnotia.format;

import java.awt.Rectangle;

/**
 * A selection handle of a drawing object: the small square drawn at a side or corner of its bounds.
 */
public class Handle extends Rectangle
{
	public Handle()
	{
	}
}
