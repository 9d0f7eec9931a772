package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * The sizes, visibility, outline levels and formats of a sheet's rows or columns, kept as a chain
 * of runs of lines that share them. Row sizes are in twips, column sizes in 1/256 of the width of
 * a character of the default font.
 */
public class LayoutTable extends com.selnotia.util.MutableConst
{
	/** Twips per character of the default font at 96 dpi, used until the sheet knows its metrics. */
	private static final double DEFAULT_CHAR_TWIPS = 105.0;

	final WorksheetImpl sheet;
	final boolean columns;
	/**
	 * Index of the last line. The chain always ends with a run whose last equals it.
	 */
	private int last;
	private int defaultSize;
	private int headerSize;

	/** The first run; the runs are chained through LayoutEntry.next. */
	public LayoutEntry first;
	/** New rows measure their height from their content. */
	public boolean autoSize;
	/** The sheet asks for the custom sizes to be kept when it is saved. */
	public boolean customFlag;
	/** The default size was set explicitly. */
	public boolean defaultFlag;
	/** Lines that are not shown start out collapsed. */
	public boolean collapsed;
	/** The highest outline level in use. */
	public int outlineLevel;
	/** Summary lines come before their detail lines (above rows, left of columns). */
	public boolean summaryBeforeDetail;

	/** The entry at the walk position; see rewind, next and getCurrent. */
	public LayoutEntry current;
	/** The line the walk stands on. */
	public int position;

	/** The line found by the last locate. */
	public int index;
	/** The distance from the start of that line to the located position. */
	public int offset;

	/**
	 * first stays null until init or clear runs, so init must be called before any lookup or
	 * change.
	 */
	public LayoutTable(WorksheetImpl sheet, boolean columns)
	{
		this.sheet = sheet;
		this.columns = columns;
	}

	/** Sets the last line, the default size and the header size, and makes every line default. */
	public void init(int lastIndex, int size, int header, boolean auto)
	{
		last = lastIndex;
		defaultSize = size;
		headerSize = header;
		autoSize = auto;
		clear();
	}

	@Override
	public void clear()
	{
		first = new LayoutEntry(this, 0, last);
		first.size = defaultSize;
		first.autoSize = autoSize;
		current = first;
		position = 0;
		outlineLevel = 0;
	}

	// ---- lookup

	/** The run that holds line i; indexes past the last line give the last run. */
	public LayoutEntry get(int i)
	{
		LayoutEntry e = first;
		// Walks linearly from the head. A negative i stops on the first run.
		while (e.next != null && e.last < i)
			e = e.next;
		return e;
	}

	public int getDefaultSize()
	{
		return defaultSize;
	}

	/**
	 * Changes the default size: the lines that have no size of their own take it at once; with
	 * update, so do the lines sized to their content.
	 */
	public void setDefaultSize(int size, boolean update)
	{
		int old = defaultSize;
		defaultSize = size;
		defaultFlag = true;
		for (LayoutEntry e = first; e != null; e = e.next)
		{
			// Example: when the default changes from 255 to 300, a non-custom run of 255 becomes
			// 300. A run sized 255 by its content keeps that size unless update is set. Runs of
			// any other size are untouched.
			if (!e.customSize && e.size == old && (update || !e.autoSize))
				e.size = size;
		}
		compact();
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public boolean hasCustomFlag()
	{
		return customFlag;
	}

	public int getSize(int i)
	{
		return get(i).size;
	}

	public int getOutlineLevel(int i)
	{
		return get(i).outlineLevel;
	}

	/**
	 * 0 for a line outside any outline, 1 for a detail line, 2 for the summary line that closes a
	 * group: the neighbour on the detail side has a higher level.
	 */
	public short getOutlineType(int i)
	{
		int level = getOutlineLevel(i);
		int neighbour = summaryBeforeDetail ? i + 1 : i - 1;
		if (neighbour >= 0 && neighbour <= last && getOutlineLevel(neighbour) > level)
			return 2;
		return (short) (level > 0 ? 1 : 0);
	}

	// ---- walk

	public void rewind()
	{
		current = first;
		position = 0;
	}

	/** Steps to the next run; false, and the walk stays on the last run, at the end. */
	public boolean next()
	{
		if (current == null || current.next == null)
			return false;
		current = current.next;
		// position jumps to the run's first line, so the walk visits runs rather than single
		// lines.
		position = current.first;
		return true;
	}

	/** Puts the walk on line i; with split, line i gets a run of its own. */
	public void moveTo(int i, boolean split)
	{
		position = i;
		current = split ? isolate(i, i) : get(i);
	}

	/** The run of the line at the walk position. */
	public LayoutEntry getCurrent()
	{
		// Finds the run again from position, because isolate may have split the run that current
		// pointed at so that position now lies in its tail.
		current = get(position);
		return current;
	}

	/** Joins runs that became alike, for example after their formats were pooled, and restarts the walk. */
	public void invalidate()
	{
		compact();
		rewind();
	}

	// ---- changes

	/**
	 * Splits runs so that lines from..to are covered by whole runs and returns the first of them.
	 * The caller changes those runs and then calls compact.
	 */
	LayoutEntry isolate(int from, int to)
	{
		// Out-of-range bounds are clamped to 0..last.
		if (from < 0)
			from = 0;
		if (to > last)
			to = last;
		// Splits at from first and then after to, so the returned run starts at from and the lines
		// past to form separate runs. When to is the last line there is nothing after it to split.
		LayoutEntry start = splitAt(from);
		if (to < last)
			splitAt(to + 1);
		return start;
	}

	/** Makes line i the first line of a run and returns that run. */
	private LayoutEntry splitAt(int i)
	{
		LayoutEntry e = get(i);
		// Line i already starts a run, so no copy is made.
		if (e.first == i)
			return e;
		// The tail copies every attribute, so a split never changes how any line looks.
		LayoutEntry tail = e.copy(this, i, e.last);
		tail.next = e.next;
		e.last = i - 1;
		e.next = tail;
		return tail;
	}

	/** Joins neighbouring runs with the same attributes. */
	void compact()
	{
		LayoutEntry e = first;
		while (e.next != null)
		{
			// e is not advanced after a merge, so several equal runs in a row collapse into one
			// during a single pass.
			if (e.sameAs(e.next))
			{
				// Keeps the walk on a live run when the run it stood on is absorbed into the run
				// before it.
				if (current == e.next)
					current = e;
				e.last = e.next.last;
				e.next = e.next.next;
			}
			else
				e = e.next;
		}
	}

	public void setFormat(int from, int to, CellFormat format)
	{
		// The loop stops at the first run that starts past to. Because isolate has split at to +
		// 1, the runs visited cover exactly from..to.
		for (LayoutEntry e = isolate(from, to); e != null && e.first <= to; e = e.next)
			e.format = format;
		compact();
	}

	public void setHidden(int from, int to, boolean hidden)
	{
		for (LayoutEntry e = isolate(from, to); e != null && e.first <= to; e = e.next)
			e.hidden = hidden;
		compact();
	}

	/**
	 * Sizes lines from..to. With asDefault they go back to the default size and lose any size of
	 * their own; custom marks a size set by the user, which content no longer changes.
	 */
	public void setSize(int from, int to, int size, boolean asDefault, boolean custom)
	{
		for (LayoutEntry e = isolate(from, to); e != null && e.first <= to; e = e.next)
		{
			// With asDefault the lines also lose their custom mark. autoSize is set only for rows
			// whose size is not custom, so columns never auto-size.
			e.size = asDefault ? defaultSize : size;
			e.customSize = !asDefault && custom;
			e.autoSize = !columns && !e.customSize;
		}
		compact();
	}

	/** Sets every attribute of lines from..to at once, as a row or column record gives them. */
	public void setAttributes(int from, int to, boolean hidden, boolean outlined, int level, CellFormat format, int size,
			boolean custom, boolean asDefault, boolean collapse)
	{
		for (LayoutEntry e = isolate(from, to); e != null && e.first <= to; e = e.next)
		{
			e.hidden = hidden;
			// A level is stored only when outlined is set; otherwise the lines leave any outline.
			e.outlineLevel = outlined ? level : 0;
			e.format = format;
			e.size = asDefault ? defaultSize : size;
			e.customSize = custom;
			// Unlike setSize, custom is stored as given, even together with asDefault.
			e.autoSize = !columns && !custom;
			e.collapsed = collapse;
		}
		// The table-wide highest level only rises here. Lowering it takes setOutlineLevel(level,
		// update).
		if (outlined && level > outlineLevel)
			outlineLevel = level;
		compact();
	}

	/**
	 * Sets the attributes of lines from..to that the flags select: the size with setSize, the
	 * visibility with setHidden, the format when one is given, and the number format numFormat of
	 * the book with setNumFormat.
	 */
	public void setAttributes(int from, int to, boolean setSize, boolean setHidden, int size, CellFormat format, int numFormat,
			boolean setNumFormat, boolean hidden)
	{
		for (LayoutEntry e = isolate(from, to); e != null && e.first <= to; e = e.next)
		{
			if (setSize)
			{
				e.size = size;
				e.customSize = true;
				e.autoSize = false;
			}
			if (setHidden)
				e.hidden = hidden;
			// Without a new format each run keeps its own, so runs with different formats end with
			// different number-format results.
			CellFormat base = format != null ? format : e.format;
			if (setNumFormat)
			{
				CellFormat f = new CellFormat();
				// A run without its own format starts from the book's active style, through
				// getFormat.
				f.set(base != null ? base : e.getFormat());
				f.setNumberFormat(sheet.book.getFormatAt(numFormat));
				// Each run holds the object that findCellStyle returns. compact joins runs only
				// when those objects are identical.
				base = sheet.book.findCellStyle(f);
			}
			e.format = base;
		}
		compact();
	}

	/**
	 * Sets the outline level of lines from..to; collapse hides them and marks the summary line
	 * beside the group collapsed.
	 */
	public void setOutlineLevel(int from, int to, int level, boolean collapse)
	{
		// The level is clamped to 0..7, the range that the three level bits of getOptions hold.
		level = Math.max(0, Math.min(7, level));
		for (LayoutEntry e = isolate(from, to); e != null && e.first <= to; e = e.next)
		{
			e.outlineLevel = level;
			if (collapse)
				e.hidden = true;
		}
		// The summary line sits just before from or just after to, depending on
		// summaryBeforeDetail. It is marked only when it lies inside 0..last.
		int summary = summaryBeforeDetail ? from - 1 : to + 1;
		if (collapse && summary >= 0 && summary <= last)
			isolate(summary, summary).collapsed = true;
		if (level > outlineLevel)
			outlineLevel = level;
		compact();
	}

	/** Sets the highest outline level; with update, no lower than the highest level any line has. */
	public void setOutlineLevel(int level, boolean update)
	{
		if (update)
		{
			for (LayoutEntry e = first; e != null; e = e.next)
				level = Math.max(level, e.outlineLevel);
		}
		outlineLevel = level;
	}

	/** Collapses or expands the group whose summary line is i: its detail lines are hidden or shown. */
	public void setCollapsed(int i, boolean collapse)
	{
		int level = getOutlineLevel(i);
		int step = summaryBeforeDetail ? 1 : -1;
		int j = i + step;
		while (j >= 0 && j <= last && getOutlineLevel(j) > level)
			j += step;
		int a = Math.min(i + step, j - step), b = Math.max(i + step, j - step);
		// j == i + step means no detail line was found. In that case only the summary line's
		// collapsed mark changes.
		if (a <= b && j != i + step)
			setHidden(a, b, collapse);
		LayoutEntry e = isolate(i, i);
		e.collapsed = collapse;
		compact();
	}

	public void setSummaryFlag(boolean before)
	{
		summaryBeforeDetail = before;
	}

	/**
	 * Moves the attributes of count lines starting at from to the lines starting at to, as rows or
	 * columns are shifted; the lines left behind become default lines.
	 */
	public void move(int to, int from, int count)
	{
		if (count <= 0 || to == from)
			return;
		LayoutEntry saved = extract(from, from + count - 1, this);
		reset(from, from + count - 1);
		paste(saved, to - from, to, to + count - 1);
	}

	/**
	 * Fills count lines starting at to with the attributes of srcCount lines of source starting at
	 * srcFirst, repeating the source block as often as it fits. With valuesOnly the formats are
	 * left as they are. Formats from another book are copied through the context.
	 */
	public void copyFrom(int to, int count, int srcFirst, int srcCount, LayoutTable source, boolean valuesOnly, CopyContext context)
	{
		if (count <= 0 || srcCount <= 0)
			return;
		// Extracting first detaches the source runs. source may therefore be this table, and
		// overlapping blocks still read the original attributes.
		LayoutEntry saved = source.extract(srcFirst, srcFirst + srcCount - 1, this);
		if (source.sheet.book != sheet.book && !valuesOnly)
		{
			// When the source sheet is in another book, each format is cloned through the context
			// before anything is written.
			for (LayoutEntry e = saved; e != null; e = e.next)
			{
				if (e.format != null)
					e.format = e.format.cloneInto(context);
			}
		}
		int end = to + count - 1;
		for (int start = to; start <= end; start += srcCount)
		{
			// valuesOnly copies every attribute except the format, run by run, and leaves each
			// target format in place.
			if (valuesOnly)
			{
				for (LayoutEntry e = saved; e != null; e = e.next)
				{
					int a = e.first - srcFirst + start, b = Math.min(e.last - srcFirst + start, Math.min(end, last));
					if (a > b)
						continue;
					for (LayoutEntry d = isolate(a, b); d != null && d.first <= b; d = d.next)
					{
						d.size = e.size;
						d.hidden = e.hidden;
						d.customSize = e.customSize;
						d.autoSize = e.autoSize;
						d.collapsed = e.collapsed;
						d.outlineLevel = e.outlineLevel;
					}
				}
				compact();
			}
			else
				paste(saved, start - srcFirst, start, end);
		}
	}

	/** Copies of the runs over lines from..to, cut to that block, chained and owned by owner. */
	private LayoutEntry extract(int from, int to, LayoutTable owner)
	{
		// Copies start at the run that holds from and are trimmed to from..to, so the result
		// covers exactly that block. owner becomes their table, which getFormat and isDefault
		// consult.
		LayoutEntry head = null, tail = null;
		for (LayoutEntry e = get(from); e != null && e.first <= to; e = e.next)
		{
			LayoutEntry c = e.copy(owner, Math.max(e.first, from), Math.min(e.last, to));
			if (tail == null)
				head = c;
			else
				tail.next = c;
			tail = c;
		}
		return head;
	}

	/** Makes lines from..to default lines. */
	private void reset(int from, int to)
	{
		// Default here means the table's default size and autoSize, the same values isDefault
		// checks.
		for (LayoutEntry e = isolate(from, to); e != null && e.first <= to; e = e.next)
		{
			e.size = defaultSize;
			e.hidden = false;
			e.customSize = false;
			e.autoSize = autoSize;
			e.collapsed = false;
			e.outlineLevel = 0;
			e.format = null;
		}
		compact();
	}

	/** Writes saved runs moved by shift onto this table, only within lines lo..hi. */
	private void paste(LayoutEntry saved, int shift, int lo, int hi)
	{
		for (LayoutEntry s = saved; s != null; s = s.next)
		{
			// shift moves the saved runs into place. The result is clipped to lo..hi and to the
			// table's last line.
			int a = Math.max(s.first + shift, lo), b = Math.min(s.last + shift, Math.min(hi, last));
			if (a > b)
				continue;
			for (LayoutEntry d = isolate(a, b); d != null && d.first <= b; d = d.next)
			{
				d.size = s.size;
				d.hidden = s.hidden;
				d.customSize = s.customSize;
				d.autoSize = s.autoSize;
				d.collapsed = s.collapsed;
				d.outlineLevel = s.outlineLevel;
				d.format = s.format;
			}
		}
		compact();
	}

	// ---- positions

	/** Distance from the start of the sheet to a point within line i, hidden lines taking no room. */
	public long getOffset(int i, int within)
	{
		long pos = 0;
		// Adds up the whole runs before line i, plus the part of the run holding i up to i - 1,
		// using long arithmetic; hidden runs add nothing. Example: runs 0..4 of size 300, 5 hidden
		// and 6.. of size 240 give getOffset(8, 10) = 5*300 + 2*240 + 10 = 1990.
		for (LayoutEntry e = first; e != null && e.first < i; e = e.next)
		{
			if (!e.hidden)
				pos += (long) e.size * (Math.min(e.last, i - 1) - e.first + 1);
		}
		return pos + within;
	}

	/** The same distance in twips. */
	public long getTwips(int i, int within)
	{
		return toTwips(getOffset(i, within));
	}

	/** Finds the line at a distance from the start of the sheet; the result is left in index and offset. */
	public void locate(long pos)
	{
		long start = 0;
		for (LayoutEntry e = first; e != null; e = e.next)
		{
			// Hidden and zero-sized runs take no room. Skipping them also keeps the division below
			// away from zero.
			if (e.hidden || e.size <= 0)
				continue;
			long span = (long) e.size * (e.last - e.first + 1);
			// A position past the end falls into the last visible run. There the line is capped at
			// that run's last line, and offset takes the excess.
			if (pos < start + span || e.next == null)
			{
				long line = Math.min((pos - start) / e.size, e.last - e.first);
				index = e.first + (int) Math.max(0, line);
				offset = (int) (pos - start - line * e.size);
				return;
			}
			start += span;
		}
		// Reached only when no run is both visible and sized.
		index = last;
		offset = 0;
	}

	public void locateTwips(long twips)
	{
		locate(fromTwips(twips));
	}

	private long toTwips(long size)
	{
		// Row sizes are already in twips; only column sizes are converted.
		if (!columns)
			return size;
		// Once the sheet has xpi set, the conversion is left to sheet.toPixels.
		if (sheet.xpi > 0)
			return sheet.toPixels(size, true);
		// Example: 2560 units (ten characters) give 2560 * 105 / 256 = 1050 twips, rounded half
		// up.
		return (long) (size * DEFAULT_CHAR_TWIPS / 256.0 + 0.5);
	}

	private long fromTwips(long twips)
	{
		if (!columns)
			return twips;
		if (sheet.xpi > 0)
			return sheet.toPixels(twips, false);
		// This reverses the fixed factor of toTwips: 1050 twips give 2560 units.
		return (long) (twips * 256.0 / DEFAULT_CHAR_TWIPS + 0.5);
	}

	// ---- copying

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		// A copy made for another sheet points at the context's target sheet; otherwise it stays
		// on the same sheet.
		WorksheetImpl target = ctx instanceof com.selnotia.ss.CopyContext && ((com.selnotia.ss.CopyContext) ctx).hasTargetSheet()
				? ((com.selnotia.ss.CopyContext) ctx).getTargetSheet() : sheet;
		return new LayoutTable(target, columns);
	}

	@Override
	public void copy(Const src, CopyContext ctx)
	{
		LayoutTable s = (LayoutTable) src;
		last = s.last;
		defaultSize = s.defaultSize;
		headerSize = s.headerSize;
		autoSize = s.autoSize;
		customFlag = s.customFlag;
		defaultFlag = s.defaultFlag;
		collapsed = s.collapsed;
		outlineLevel = s.outlineLevel;
		summaryBeforeDetail = s.summaryBeforeDetail;
		// Runs are extracted with this table as owner, so their formats resolve through the new
		// sheet's book. Formats from another book are cloned through ctx.
		first = s.extract(0, s.last, this);
		for (LayoutEntry e = first; e != null; e = e.next)
		{
			if (e.format != null && s.sheet.book != sheet.book)
				e.format = e.format.cloneInto(ctx);
		}
		// current is not taken from the source, so the walk is reset onto the new chain.
		rewind();
	}
}
