/*
 * Keeps entries in an ArrayList, numbered by position and checked against type on every add and
 * insert. intern returns deduplicated indexes. clear, markAllUnused, setMark and removeUnused work
 * with the flag that Indexed entries carry: everything is flagged unused, entries still needed are
 * marked again elsewhere, and then setMark numbers the survivors or removeUnused drops the rest.
 * copy takes over another table and resolves shared entries through a copy context.
 */
package com.selnotia.util;

import java.util.ArrayList;

/**
 * A numbered list of shared objects of one kind, in which equal objects are kept once (intern).
 * Entries that can carry a used mark (Indexed) take part in mark and sweep: markAllUnused flags
 * them, something that still needs an entry marks it used again, and removeUnused drops the rest.
 */
public class IndexTable
{
	private final Class type;
	private final ArrayList<Object> entries = new ArrayList<Object>();
	/** Entries before the mark keep their position as index; the others were marked unused. */
	private int mark;

	public IndexTable(Class type)
	{
		this.type = type;
	}

	public final int size()
	{
		return entries.size();
	}

	public final Object get(int index)
	{
		return entries.get(index);
	}

	/** Appends entry and returns it. */
	public final Object add(Object entry)
	{
		// Class.cast throws ClassCastException for an entry of another kind; null passes through.
		entries.add(type.cast(entry));
		return entry;
	}

	public final void insert(Object entry, int index)
	{
		entries.add(index, type.cast(entry));
	}

	public final boolean remove(Object entry)
	{
		// Entries are matched by reference, and only the first match is removed.
		for (int i = 0; i < entries.size(); i++)
			if (entries.get(i) == entry) {
				entries.remove(i);
				return true;
			}
		return false;
	}

	/**
	 * The index of the entry equal to entry (compared as Const values), which is added when
	 * there is none.
	 */
	public final int intern(Object entry)
	{
		for (int i = 0; i < entries.size(); i++) {
			Object e = entries.get(i);
			// An identical object matches first; otherwise only two Const values are compared with
			// equals, so a non-Const entry matches only itself.
			if (e == entry || (e instanceof Const && entry instanceof Const && ((Const) e).equals((Const) entry)))
				return i;
		}
		add(entry);
		// A new entry always lands at the end, so its index is the last position.
		return entries.size() - 1;
	}

	/** Clears the used marks: every entry counts as unused until something marks it used again. */
	public final void clear()
	{
		markAllUnused();
		mark = 0;
	}

	/** Flags every entry that carries a used mark as unused. */
	public final void markAllUnused()
	{
		for (Object e : entries)
			if (e instanceof Indexed)
				((Indexed) e).setUnusedIndexFlag();
	}

	/** Drops the entries from start on that are still flagged unused. */
	public final void removeUnused(int start)
	{
		// Walking from the end means each remove(i) shifts only entries already visited.
		for (int i = entries.size(); --i >= start;) {
			Object e = entries.get(i);
			if (e instanceof Indexed && ((Indexed) e).isUnusedIndexFlag())
				entries.remove(i);
		}
	}

	/**
	 * Numbers the entries that are in use (not flagged unused) from start on, in their order, as
	 * their legacy index; unused entries keep their flag, so a writer skips them.
	 */
	public final void setMark(int start)
	{
		// Example: with start 5 and entries A used, B unused and C used, A gets 5 and C gets 6,
		// and mark becomes 7; entries that are not Indexed take no number.
		int next = start;
		for (int i = 0; i < entries.size(); i++) {
			Object e = entries.get(i);
			if (e instanceof Indexed && !((Indexed) e).isUnusedIndexFlag())
				((Indexed) e).setLegacyNewIndex(next++);
		}
		this.mark = next;
	}

	public final int getMark()
	{
		return mark;
	}

	/** Takes over the entries of source; shared entries are used as they are. */
	public final void copy(IndexTable source, CopyContext ctx)
	{
		entries.clear();
		for (Object e : source.entries) {
			Object copied = e;
			// Without a context, or for entries that are not SharedIndexed, both tables hold the
			// same object.
			if (ctx != null && e instanceof SharedIndexed)
				copied = ((SharedIndexed) e).resolveCopy(ctx);
			entries.add(copied);
		}
		mark = source.mark;
	}
}
