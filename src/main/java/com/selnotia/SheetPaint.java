/*
 * Adds nothing to Paint beyond a package-private constructor.
 */
package com.selnotia;

import com.selnotia.format.Paint;

/**
 * The transform of the draw targets a sheet painter hands out.
 */
class SheetPaint extends Paint
{
	SheetPaint()
	{
	}
}
