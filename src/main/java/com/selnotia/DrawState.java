/*
 * Holds a painter reference until dispose clears it; after that, getPainter returns null.
 */
package com.selnotia;

/**
 * The drawing state of a sheet painter, bound to it until the painter is disposed.
 */
class DrawState
{
	private SheetPainter painter;

	DrawState(SheetPainter painter)
	{
		this.painter = painter;
	}

	SheetPainter getPainter()
	{
		return painter;
	}

	/** Lets go of the painter. */
	void dispose()
	{
		painter = null;
	}
}
