/*
 * Holds one Shared object that get makes through create on first need; set replaces it, clear
 * drops it, and copy clones it through the copy context.
 */
package com.selnotia.util;

/**
 * Holds an object that is made the first time it is asked for. Copying the holder copies the
 * object only when it has been made.
 */
public abstract class LazyRef extends MutableConst
{
	private Shared value;

	/** Makes the object on first use. */
	protected abstract Shared create();

	/**
	 * The object that the held one belongs to, such as the drawing model of a sheet, or null when
	 * it belongs to none.
	 */
	protected SharedConst getOwner()
	{
		return null;
	}

	/** The object, made now if it was not made yet. */
	public final Shared get()
	{
		// After set(null) or clear, the next get calls create again.
		if (value == null)
			value = create();
		return value;
	}

	/** Holds value in place of the object made so far. */
	public final void set(Shared value)
	{
		this.value = value;
	}

	/** Whether the object has been made. */
	public final boolean isPresent()
	{
		return value != null;
	}

	/** Forgets the object; the next get makes a new one. */
	@Override
	public void clear()
	{
		value = null;
	}

	@Override
	public void copy(Const src, CopyContext ctx)
	{
		// src must be a LazyRef; an object not yet made stays unmade in the copy instead of being
		// created just to be cloned.
		Shared other = ((LazyRef) src).value;
		value = other != null ? (Shared) other.clone(ctx) : null;
	}
}
