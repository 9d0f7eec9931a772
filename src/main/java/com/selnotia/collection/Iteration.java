/*
 * Wraps a raw List in ListCursor, a forward-only Iterator that checks the size on every call, so a
 * null list yields nothing and calling next past the end throws NoSuchElementException.
 */
package com.selnotia.collection;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Cursors over the collections of the library.
 */
public final class Iteration
{
	private Iteration()
	{
	}

	/** A cursor over the elements of a list, first to last; a null list has none. */
	public static class ListCursor implements Iterator
	{
		private final List list;
		private int index;

		public ListCursor(List list)
		{
			this.list = list;
		}

		public boolean hasNext()
		{
			return list != null && index < list.size();
		}

		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			return list.get(index++);
		}
	}
}
