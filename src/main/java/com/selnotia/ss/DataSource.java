package com.selnotia.ss;

import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.util.InvalidArgumentException;

/**
 * Where the records of a pivot cache come from.
 */
public interface DataSource
{
	/** Binds the source to the cache that reads it. */
	void bind(SheetModel sheet) throws InvalidArgumentException;

	/** Marks what the source refers to as in use, so that it is kept when the book is saved. */
	void setUsed();
}
