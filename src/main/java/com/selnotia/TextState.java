/*
 * Keeps a reference to a sheet painter; after dispose, getPainter returns null.
 */
package com.selnotia;

/**
 * The text state of a sheet painter, bound to it until the painter is disposed.
 */
class TextState
{
	private SheetPainter painter;

	TextState(SheetPainter painter)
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
