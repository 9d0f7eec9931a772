/*
 * Describes the format of a cell or style in six parts: number format, font, alignment, border,
 * fill and protection. Each part has a Used flag that says whether it is set here or taken from
 * parent. set copies a whole format, mergeFrom lays only the set parts of another format over this
 * one, and refresh and reset fill the unset parts from parent again. Copies made through a copy
 * context go through createInstance and then set. equals compares most parts by identity and a few
 * by value.
 */
package com.selnotia.ss;

import com.selnotia.font.Font2;
import com.selnotia.model.BorderStyle;
import com.selnotia.model.ColorRef;
import com.selnotia.util.CellFormatter;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FormatStyle;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumFormat;

/**
 * The format of a cell or of a named cell style: number format, font, alignment, borders, fill
 * and protection. Each of the six parts has a flag telling whether this format sets it or takes
 * it from its parent style.
 */
public class CellFormat extends IndexedObject
{
	/** Horizontal alignments. */
	public static final short ALIGN_GENERAL = 0, ALIGN_LEFT = 1, ALIGN_CENTER = 2, ALIGN_RIGHT = 3, ALIGN_FILL = 4,
			ALIGN_JUSTIFY = 5, ALIGN_CENTER_ACROSS = 6;

	/** The named style this format is based on; null for a style itself or a format without one. */
	public CellFormat parent;
	/** Whether this is a named cell style rather than the format of cells. */
	public boolean isStyle;
	public FormatStyle style;

	public NumFormat numberFormat;
	/** Shows values in numberFormat; kept for the number format it was made for (see getFormatter). */
	public CellFormatter formatter;
	public Font2 font;

	public short horizontalAlign;
	public short verticalAlign = 2;
	public boolean wrapped;
	public short rotation;
	public short indent;
	public boolean shrinkToFit;
	public int readingOrder;
	/** Text entered into the cell is kept as text, shown with a leading quote when edited. */
	public boolean textFlag;

	/**
	 * Owned by this format: set, mergeFrom and refresh each build a new BorderStyle instead of
	 * sharing one.
	 */
	public BorderStyle border = new BorderStyle();
	public byte pattern;
	public ColorRef foreground = new ColorRef(ColorRef.AUTO_FOREGROUND);
	public ColorRef background = new ColorRef(ColorRef.AUTO_BACKGROUND);
	public int gradientType;
	public int gradientStyle;
	public ColorRef gradientStart;
	public ColorRef gradientEnd;
	/** Extended properties read from a file and written back unchanged. */
	public byte[] extData;

	public boolean locked = true;
	public boolean formulaHidden;
	/** The validation part: the rule entries into cells of this format must meet. */
	public CellValidation validation = new CellValidation();

	/**
	 * One flag per part: true when this format sets the part itself, false when refresh takes it
	 * from parent. setFont and setNumberFormat turn their flag on.
	 */
	public boolean numberUsed, fontUsed, alignUsed, borderUsed, fillUsed, protectionUsed;
	/** The color of this format's font; setting it recolors that font. */
	public final FontColorRef fontColor = new FontColorRef();

	/** The cells of this format are part of a merged area. */
	public boolean merged;
	public boolean pivotButton;
	/** The format was set on the row or column it belongs to rather than left to the default. */
	public boolean applied;
	/** Held in the book's style table, so that cells may share it. */
	public boolean registered;
	/** Used by more than one cell, so it must be copied before it is changed. */
	public boolean shared;
	/** The formula the cells of this format share, as a file stores it once for a block of cells. */
	private SharedRef sharedRef;
	/**
	 * The dirty state is part of the format, so cells carry it through the format they point to
	 * (see Cell.setDirtyFlag).
	 */
	private boolean dirty;

	public CellFormat()
	{
	}

	@Override
	protected Mutable createInstance(CopyContext ctx)
	{
		return new CellFormat();
	}

	/**
	 * Clones are filled through set, so a clone starts unregistered and unshared whatever the
	 * source was.
	 */
	@Override
	protected void copyFrom(Const other, CopyContext ctx)
	{
		set((CellFormat) other);
	}

	/** A copy of this format for <code>ctx</code>. */
	public final CellFormat cloneInto(CopyContext ctx)
	{
		return (CellFormat) clone(ctx);
	}

	public final Const mapTo(CopyContext ctx)
	{
		return clone(ctx);
	}

	/** Takes over every part and flag of <code>other</code>; the new format is neither shared nor registered. */
	public final void set(CellFormat other)
	{
		parent = other.parent;
		isStyle = other.isStyle;
		style = other.style;
		numberFormat = other.numberFormat;
		font = other.font;
		setAlignment(other);
		setFill(other);
		// Everything else here is taken by reference, including the fill colors, validation and
		// extData, so a change made to one of those objects in place shows in both formats.
		border = new BorderStyle(other.border);
		locked = other.locked;
		formulaHidden = other.formulaHidden;
		validation = other.validation;
		textFlag = other.textFlag;
		extData = other.extData;
		numberUsed = other.numberUsed;
		fontUsed = other.fontUsed;
		alignUsed = other.alignUsed;
		borderUsed = other.borderUsed;
		fillUsed = other.fillUsed;
		protectionUsed = other.protectionUsed;
		merged = other.merged;
		pivotButton = other.pivotButton;
		applied = other.applied;
		// formatter is not copied; the new format builds its own on the first getFormatter call.
		dirty = other.dirty;
		sharedRef = other.sharedRef;
		registered = false;
		shared = false;
	}

	public final SharedRef getSharedRef()
	{
		return sharedRef;
	}

	public final void setSharedRef(SharedRef ref)
	{
		sharedRef = ref;
	}

	private void setAlignment(CellFormat other)
	{
		horizontalAlign = other.horizontalAlign;
		verticalAlign = other.verticalAlign;
		wrapped = other.wrapped;
		rotation = other.rotation;
		indent = other.indent;
		shrinkToFit = other.shrinkToFit;
		readingOrder = other.readingOrder;
	}

	/** Takes the fill of <code>other</code>: pattern, its colors and the gradient. */
	public final void setFill(CellFormat other)
	{
		pattern = other.pattern;
		// The colors are shared, not rebuilt; setFill(int, ColorRef, ColorRef) is the variant that
		// makes new ColorRef objects.
		foreground = other.foreground;
		background = other.background;
		gradientType = other.gradientType;
		gradientStyle = other.gradientStyle;
		gradientStart = other.gradientStart;
		gradientEnd = other.gradientEnd;
	}

	/**
	 * Takes from <code>other</code> each part that other sets itself, leaving the rest as it is;
	 * this is how a row format is laid over a column format.
	 */
	public final void mergeFrom(CellFormat other)
	{
		// Only the parts the other format sets move over, and each moved part is then marked as
		// set here. A row format that sets only the fill leaves this format's font, border and
		// other parts as they are.
		if (other.numberUsed) {
			numberFormat = other.numberFormat;
			numberUsed = true;
		}
		if (other.fontUsed) {
			font = other.font;
			fontUsed = true;
		}
		if (other.alignUsed) {
			setAlignment(other);
			alignUsed = true;
		}
		if (other.borderUsed) {
			border = new BorderStyle(other.border);
			borderUsed = true;
		}
		if (other.fillUsed) {
			setFill(other);
			fillUsed = true;
		}
		if (other.protectionUsed) {
			locked = other.locked;
			formulaHidden = other.formulaHidden;
			protectionUsed = true;
		}
	}

	public final void merge(CellFormat other)
	{
		mergeFrom(other);
	}

	/** Takes the parts this format does not set itself from its parent style again. */
	public final void refresh()
	{
		// Without a parent nothing changes, so the unset parts of a style, or of a format with a
		// null parent, keep whatever values they hold.
		CellFormat p = parent;
		if (p == null)
			return;
		if (!numberUsed)
			numberFormat = p.numberFormat;
		if (!fontUsed)
			font = p.font;
		if (!alignUsed)
			setAlignment(p);
		// The parent's border is copied, so this format can change its border without changing the
		// style.
		if (!borderUsed)
			border = new BorderStyle(p.border);
		if (!fillUsed)
			setFill(p);
		// Protection covers locked and formulaHidden together. textFlag and validation are never
		// taken from the parent here.
		if (!protectionUsed) {
			locked = p.locked;
			formulaHidden = p.formulaHidden;
		}
	}

	/** Makes every part come from the parent style again. */
	public final void reset()
	{
		numberUsed = fontUsed = alignUsed = borderUsed = fillUsed = protectionUsed = false;
		// Clearing the flags first makes refresh take all six parts from parent; with no parent,
		// only the flags change.
		refresh();
	}

	/** Whether this format sets any part itself. */
	public final boolean isDefined()
	{
		return numberUsed || fontUsed || alignUsed || borderUsed || fillUsed || protectionUsed;
	}

	/**
	 * Sets every part at once, as a book sets up its built-in styles. A style has no parent; its
	 * parent index is 4095.
	 */
	public final void init(Font2 font, NumFormat numberFormat, CellValidation validation, boolean locked, boolean formulaHidden,
			boolean isStyle, boolean textFlag, int parentIndex, CellFormat parent, short horizontalAlign, int readingOrder,
			boolean wrapped, short verticalAlign, short rotation, boolean shrinkToFit, short indent, boolean numberUsed,
			boolean fontUsed, boolean alignUsed, boolean borderUsed, boolean fillUsed, boolean protectionUsed, int pattern,
			int gradientType, int gradientStyle, boolean pivotButton)
	{
		this.font = font;
		this.numberFormat = numberFormat;
		this.validation = validation;
		this.locked = locked;
		this.formulaHidden = formulaHidden;
		this.isStyle = isStyle;
		this.textFlag = textFlag;
		// Either test is enough on its own. A format that is not a style but has index 4095 is
		// also left without a parent, and the parent argument is then ignored.
		this.parent = isStyle || parentIndex == 4095 ? null : parent;
		this.horizontalAlign = horizontalAlign;
		this.readingOrder = readingOrder;
		this.wrapped = wrapped;
		this.verticalAlign = verticalAlign;
		this.rotation = rotation;
		this.shrinkToFit = shrinkToFit;
		this.indent = indent;
		this.numberUsed = numberUsed;
		this.fontUsed = fontUsed;
		this.alignUsed = alignUsed;
		this.borderUsed = borderUsed;
		this.fillUsed = fillUsed;
		this.protectionUsed = protectionUsed;
		// pattern is narrowed to a byte, so values above 127 come out negative. The fill colors
		// and gradient colors are not set by init.
		this.pattern = (byte) pattern;
		this.gradientType = gradientType;
		this.gradientStyle = gradientStyle;
		this.pivotButton = pivotButton;
	}

	/** The validation part of the format. */
	public final CellValidation getValidation()
	{
		return validation;
	}

	public final Font2 getFont()
	{
		return font;
	}

	public final void setFont(Font2 font)
	{
		this.font = font;
		fontUsed = true;
	}

	/**
	 * Sets the fill as a file gives it: the pattern (0 none, 1 solid, 2 to 18 the hatches, 51 a
	 * gradient) with its foreground and background colors, which for a gradient are also its
	 * start and end. A missing color leaves the automatic one.
	 */
	public final void setFill(int pattern, ColorRef foreground, ColorRef background)
	{
		this.pattern = (byte) pattern;
		// New ColorRef objects are built from the given colors, unlike setFill(CellFormat), which
		// shares them.
		this.foreground = foreground != null ? new ColorRef(foreground) : new ColorRef(ColorRef.AUTO_FOREGROUND);
		this.background = background != null ? new ColorRef(background) : new ColorRef(ColorRef.AUTO_BACKGROUND);
		// For a gradient, the start and end are the same objects as foreground and background. For
		// any other pattern, earlier gradient colors stay as they were.
		if (pattern == 51) {
			gradientStart = this.foreground;
			gradientEnd = this.background;
		}
	}

	/** The formatter that shows values in this format's number format. */
	public final CellFormatter getFormatter()
	{
		// The formatter is compared with numberFormat by identity. When setNumberFormat, set or
		// mergeFrom puts in another NumFormat object, the next call builds a fresh formatter.
		if (formatter == null || formatter.getFormat() != numberFormat)
			formatter = new CellFormatter(numberFormat);
		return formatter;
	}

	public final NumFormat getNumberFormat()
	{
		return numberFormat;
	}

	public final void setNumberFormat(NumFormat format)
	{
		numberFormat = format;
		numberUsed = true;
	}

	public final short getHorizontalAlign()
	{
		return horizontalAlign;
	}

	public final short getAlignment()
	{
		return horizontalAlign;
	}

	/** The horizontal alignment, 0 (general) to 6 (center across selection). */
	public final int getFormatIndex()
	{
		return horizontalAlign;
	}

	/** Sets the horizontal alignment, one of the ALIGN_ constants (7: distributed). */
	public final void setHorizontalAlign(short align)
	{
		horizontalAlign = align;
	}

	/** Sets the indent level of the text, in steps of the width of three characters. */
	public final void setIndent(int level)
	{
		indent = (short) level;
	}

	public final short getRotation()
	{
		return rotation;
	}

	public final short getIndent()
	{
		return indent;
	}

	public final boolean isWrapped()
	{
		return wrapped;
	}

	public final boolean isLocked()
	{
		return locked;
	}

	public final boolean isMerged()
	{
		return merged;
	}

	public final boolean hasQuotePrefix()
	{
		return textFlag;
	}

	public final boolean hasPrefix()
	{
		return textFlag;
	}

	public final boolean hasGradient()
	{
		return gradientType != 0;
	}

	public final ColorRef getGradientStart()
	{
		// Without its own gradient start, the foreground color serves; getGradientEnd falls back
		// to background the same way.
		return gradientStart != null ? gradientStart : foreground;
	}

	public final ColorRef getGradientEnd()
	{
		return gradientEnd != null ? gradientEnd : background;
	}

	/** Whether cells of this format wait to be recalculated. */
	public final boolean isDirty()
	{
		return dirty;
	}

	public final void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	@Override
	public boolean equals(Const other)
	{
		if (!(other instanceof CellFormat))
			return false;
		CellFormat f = (CellFormat) other;
		// Number format, font, parent, style and validation must be the very same objects; border
		// and colors are compared with equals, and extData by content. formatter, sharedRef,
		// registered, shared, applied and the gradient colors are left out, so formats that differ
		// only in those count as equal.
		return parent == f.parent && isStyle == f.isStyle && style == f.style && numberFormat == f.numberFormat
				&& font == f.font && horizontalAlign == f.horizontalAlign && verticalAlign == f.verticalAlign
				&& wrapped == f.wrapped && rotation == f.rotation && indent == f.indent && shrinkToFit == f.shrinkToFit
				&& readingOrder == f.readingOrder && textFlag == f.textFlag && border.equals(f.border)
				&& pattern == f.pattern && foreground.equals(f.foreground) && background.equals(f.background)
				&& gradientType == f.gradientType && gradientStyle == f.gradientStyle && locked == f.locked
				&& formulaHidden == f.formulaHidden && validation == f.validation && numberUsed == f.numberUsed && fontUsed == f.fontUsed
				&& alignUsed == f.alignUsed && borderUsed == f.borderUsed && fillUsed == f.fillUsed
				&& protectionUsed == f.protectionUsed && merged == f.merged && pivotButton == f.pivotButton
				&& dirty == f.dirty && java.util.Arrays.equals(extData, f.extData);
	}

	/** The color of the font of the format that holds it. */
	public final class FontColorRef
	{
		/** Gives the format's font the color; a format without a font is left as it is. */
		public void setColor(ColorRef color)
		{
			// The font is recolored in place, so every format holding the same Font2 object sees
			// the new color. Only the low eight bits of the color index are kept.
			if (font != null && color != null)
				font.setColor(new com.selnotia.font.FontColor(color.getIndex() & 0xFF, color.getRgb()));
		}
	}
}
