/*
 * Holds one worksheet cell: the value fields come from ComplexCell, and the cell adds its sheet, a
 * CellFormat that other cells may share, a short of flag bits and its alignments. setFont,
 * setDirtyFlag and setWrapFlag never edit the format in place. Each clones it, changes the clone
 * and takes the book's matching style from findCellStyle. Rich text is a StyledCharBuffer in text
 * with bit 0x800 set. A plain Cell has no aux value, so its formula tests are all false.
 */
package com.selnotia.ss;

import com.selnotia.font.Font2;
import com.selnotia.font.FontRuns;
import com.selnotia.font.StyledCharBuffer;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.FormatStyle;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * Worksheet cell.
 */
public class Cell extends ComplexCell
{

	/**
	 * The row and column passed to createCell are ignored here, and every cell this factory makes
	 * is a plain Cell.
	 */
	public static class Factory
	{
		protected Cell createCell(WorksheetImpl worksheetimpl, CellFormat cellformat, int i, int j)
		{
			return new Cell(worksheetimpl, cellformat);
		}

		protected boolean isPlain(Cell cell1)
		{
			return !cell1.hasCustomFlags();
		}
	}
	
	public final transient WorksheetImpl sheet;
	public CellFormat format;
	public short flags;
	public char horizontalAlignment;
	public char verticalAlignment;
	
	public Cell(WorksheetImpl worksheetimpl, CellFormat cellformat)
	{
		sheet = worksheetimpl;
		format = cellformat;
		verticalAlignment = '\uffff';
	}
	
	public void reset()
	{
		text = null;
		type = 0;
		value = 0;
		flags &= -2049; // clear the shared-font flag
	}
	
	public final int getBorderBits()
	{
		return flags & 3;
	}
	
	public final void setBorderBits(int bits)
	{
		// bits must be 0 to 3, because the or is not masked and a larger value would also set
		// higher flag bits.
		flags = (short)(flags & ~3 | bits);
	}
	
	public final int getHorizontalAlignment() {
		return horizontalAlignment;
	}
	
	public final void setHorizontalAlignment(int align) {
		horizontalAlignment = (char)align;
	}
	
	final public int getVerticalAlignment() {
		return verticalAlignment;
	}
	
	final public void setVerticalAlignment(int valign) {
		verticalAlignment = (char)valign;
	}
	
	public void markUsed()
	{
		format.setUsedIndexFlag();
			// Bit 0x800 means text is a StyledCharBuffer with font runs, so each run font gets the
			// same used mark as the format.
			if ((flags & 0x800) != 0)
			{
				StyledCharBuffer sharedcbuf = (StyledCharBuffer)text;
				FontRuns sharedRef = sharedcbuf.getRuns();
				if (sharedRef != null)
				{
					int nFonts = sharedRef.getCount();
					for (int nFont = nFonts - 1; nFont >= 0; nFont--)
					{
						Font2 fontTmp = sharedRef.getFont(nFont);
						fontTmp.setUsedIndexFlag();
					}
				}
			}
	}
	
	@Override
	public Mutable newInstance(com.selnotia.util.CopyContext copyinfo)
	{
		// The copy belongs to the context's sheet and starts with no format; copy fills it in.
		return new Cell(((CopyContext)copyinfo).getSheet(), null);
	}
	
	@Override
	public void copy(Const const1, com.selnotia.util.CopyContext copyinfo)
	{
		copyWithContext(((Cell) const1), copyinfo);
	}
	
	private void copyWithContext(Cell cell1, com.selnotia.util.CopyContext copyinfo)
	{
		CopyContext copycontext = (CopyContext)copyinfo;
		// Without a context, no begin or end call surrounds the copy, and copyFormat then shares
		// the source's format.
		if (copycontext != null)
		{
			copycontext.beginCell(this, cell1);
			copyFields(cell1, copycontext);
			copycontext.endCell();
		} else
		{
			copyFields(cell1, copycontext);
		}
	}
	
	protected void copyFields(Cell cell1, CopyContext copycontext)
	{
		super.copyBase(cell1);
		// Only bits 0x2000, 0x1000 and 0x80 (mask 12416) come from the source. Border bits, bit
		// 0x800 and the rest of this cell's old flags are dropped, and copyFormat sets bit 0x400
		// again.
		flags = (short)(cell1.flags & 12416);
		copyFormat(cell1, copycontext);
	}
	
	private void copyFormat(Cell cell1, CopyContext copycontext)
	{
		if (copycontext != null && copycontext.isDeepCopy())
		{
			format = ((CellFormat)cell1.getFormat().cloneInto(copycontext));
			// copyFields has just cleared bit 0x800 here, so this test rests on the source's bit.
			// Any runs are cleared first, and the source's runs are then cloned into the context.
			if (((flags | cell1.flags) & 0x800) != 0)
			{
				this.setSharedRef((FontRuns)null);
				FontRuns sharedRef1 = cell1.getSharedRef();
				if (sharedRef1 != null)
        			this.setSharedFormula(sharedRef1,copycontext);
			}
		} else
		{
			// A shallow copy shares the source's format object and its run list.
			format = cell1.format;
			if (((flags | cell1.flags) & 0x800) != 0)
			{
				this.setSharedRef(cell1.getSharedRef());
			}
		}
		setFlag10((cell1.flags & 0x400) != 0);
	}
	
	/**
	 * The runs are cloned for the context, then attached through setSharedRef like any other runs.
	 */
	public void setSharedFormula(FontRuns parseTypes, CopyContext copycontext)
	{
		FontRuns sharedRef = (FontRuns)parseTypes.clone(copycontext);
		setSharedRef(sharedRef);
	}
	
	
	public void copyBaseFrom(ComplexCell complextext)
	{
		super.copyBase(complextext);
		flags &= -2049; // clear the shared-font flag
	}
	
	public int getId()
	{
		return -1;
	}
	
	/**
	 * Writes the value at offset i: a number through writeNumber. Anything else gets six zero
	 * bytes, then bytes 6 and 7 set to 0xFF, with byte 0 as the kind. The kind is 0 for text, 1
	 * for a boolean (its value in byte 2), 2 for an error (its file error code in byte 2) and 3
	 * for anything else.
	 */
	public void toBytes(byte abyte0[], int i)
	{
		if (isNumber())
		{
			writeNumber(abyte0, i);
		} else
		{
			MutableConst.memset(abyte0, i, 6, (byte)0);
			abyte0[i + 7] = abyte0[i + 6] = -1;
			if (!isText())
			{
				if (isBoolean())
				{
					abyte0[i] = 1;
					abyte0[i + 2] = (byte)(value != 0.0D ? 1 : 0);
				} else
				if (isError())
				{
					abyte0[i] = 2;
					abyte0[i + 2] = (byte)BookLoader.fileErrorCode(getErrorCode());
				} else
					abyte0[i] = 3;
			}
		}
	}
	
	public final CellFormat getFormat()
	{
		return format;
	}
	
	/**
	 * Every formula and attachment test below goes through this, so they are all false for a plain
	 * Cell.
	 */
	public CellValue getAux()
	{
		return null;
	}

	/** Stamp of the last edit of the cell (see BookState.nextStamp). */
	private int generation;

	/** Whether the value changed in the current calculation: 0 unchanged, else changed. */
	private int changed;

	public int getGeneration()
	{
		return generation;
	}

	public void setGeneration(int stamp)
	{
		generation = stamp;
	}

	public void setChanged(int state)
	{
		changed = state;
	}

	public boolean isChanged()
	{
		return changed != 0;
	}
	
	public int getIndex()
	{
		return -1;
	}

	@Override
	public final FormatStyle getStyle()
	{
		return format.style;
	}
	
	@Override
	public final boolean isAutoRecalc()
	{
		return sheet.autoRecalc;
	}
	
	public boolean isSpecial()
	{
		return false;
	}
	
	public boolean isHidden()
	{
		return false;
	}
	
	public boolean isVirtual()
	{
		return false;
	}
	
	public final boolean hasHighBits()
	{
		// flags is a short, so it widens with sign extension and the mask -32768 picks out bit 15
		// alone.
		return  (flags & -32768) != 0;
	}
	
	public final boolean hasBits14()
	{
		return (flags & 0xc000) != 0;
	}
	
	public final boolean isPending()
	{
		return (flags & 0x4000) != 0;
	}
	
	public final boolean isFlagged()
	{
		return (flags & 0x2000)!= 0;
	}
	
	public final boolean isFlag10()
	{
		return  (flags & 0x400) != 0;
	}
	
	public final boolean isFlag7()
	{
		return  (flags & 0x80) != 0;
	}
	
	public final boolean hasCustomFlags()
	{
		return (flags & (0x2000 | 0x80)) != 0;
	}
	
    public final boolean isFlagMatch()
    {
        // True when bit 0x2000 is set and bit 0x1000 is clear; isFlagMatch2 makes the same test
        // with bit 0x100 in place of 0x1000.
        return (flags & 0x3000) == 0x2000;
    }

    public final boolean isFlag8()
    {
        return (flags & 0x100) != 0;
    }
    
    public final boolean isFlagMatch2()
    {
            return (flags & 0x2100) == 0x2000;
    }
    
    public final boolean isFlag9()
    {
            return (flags & 0x200) != 0;
    }
    
    public final void clearHighFlag()
    {
        flags &= ~0x8000;
    }
    
    // clears the high flag as well
    public final void clearFlag14()
    {
        flags &= 0x3fff;
    }
    
    public final void setHighFlag()
    {
        flags |= 0x8000;
    }
    
    public final void setFlag14()
    {
        flags |= 0x4000;
    }

	public void setValue(CellValue cellCType)
	{
	}

	public final void setFlag8()
	{
		flags |= 0x100;
	}

	public void resetFlag8(boolean value, boolean isFormulaCell)
	{
		if (isFormulaCell)
			flags &= ~0x100;
	}

	public final void setFlag10(boolean b)
	{
		// Clearing uses flags & (flags ^ 0x400): the xor flips only bit 10, so the and keeps every
		// other bit and leaves bit 10 clear whether or not it was set.
		if (b)
			flags |= 0x400;
		else
			flags &= flags ^ 0x400;
			
	}

	public void setPosition(int rowIdx, int columnIdx)
	{	
	}
	
	public void setSharedData(StyledCharBuffer sharedcbuf)
	{
		// getSharedRef needs both steps: a text value and bit 0x800, which marks text as a
		// StyledCharBuffer. type is set to 2.
		text = sharedcbuf;
		type = 2;
		flags |= 0x800;
	}

	public void setSharedRef(FontRuns sharedRef) 
	{
		// With no runs or a single run, no run list is kept: any list on a styled buffer is
		// dropped. A single run whose font differs from the format's font moves the cell to a
		// format with that font. Bit 0x800 is left as it is.
		if ((sharedRef == null) || (sharedRef.getCount() <= 1))
		{
			if (text != null && ((flags & 0x800) != 0) && (text instanceof StyledCharBuffer))
        		((StyledCharBuffer)text).setRuns((FontRuns)null);
			
			if (sharedRef != null && sharedRef.getCount() == 1)
			{
				Font2 font2 = sharedRef.getFont(0);
				if (!format.font.equals(font2))
					setFont(font2);
			}
			
		} else
        {
            // Two or more runs are attached to the styled buffer. Plain text is instead wrapped in
            // a new StyledCharBuffer with the same chars and length, and bit 0x800 is set. On this
            // path text must not be null.
            if (((flags & 0x800) != 0) && (text instanceof StyledCharBuffer))
            	((StyledCharBuffer)text).setRuns(sharedRef);
			else
			{
                StyledCharBuffer v = new StyledCharBuffer();
                v.chars = text.chars;
                v.length = text.length;
				v.runs = sharedRef;
				text = v;
				flags |= 0x800;
			}
        }
	}
	
	/**
	 * Sets text whose runs have fonts of their own, as a file stores it: each run font becomes the
	 * book's equal font, and a run without a font takes the font of the cell's format.
	 */
	public void setRichText(com.selnotia.format.RichText rich)
	{
		setText(rich);
		// setText must come first so that setSharedRef attaches the runs to the new text.
		setSharedRef(sheet.book.toFontRuns(rich, format.font));
	}

	public void setFont(Font2 f)
	{
        // failures are ignored
        try
        {
			// Cells that share the old format are not touched, because the change is made on a
			// clone. format is assigned last, so if anything throws, the cell keeps its old
			// format.
			CellFormat cell1 = (CellFormat)format.clone(sheet.book.getFormulaContext());
            cell1.font = f;
        	format = sheet.book.findCellStyle(cell1);
        }
        catch (Throwable t)
        {
        }
	}
	
	public FontRuns getSharedRef()
	{
		// Runs exist only for a text value with bit 0x800 set; any other cell gets null.
		return (isText() && (flags & 0x800) != 0) ?
				((StyledCharBuffer)text).getRuns() : null;
	}

	final boolean hasValidation()
	{
		return format.getValidation().value != null;
	}

	final public void setFormat(CellFormat format) 
	{
		this.format = format;
	}
	
	public int setDirtyFlag(boolean dirty)
	{
		if (isDirty() != dirty)
		{
			// The dirty state lives in the format, so it is changed on a clone and the cell moves
			// to the book's matching style. 32 means the format changed; 0 means it already had
			// that state.
			CellFormat cf = (CellFormat)format.clone(sheet.book.getFormulaContext());
			cf.setDirty(dirty);
			
			format = sheet.book.findCellStyle(cf);
			return 32;
		}
		return 0;
	}

	public boolean isDirty()
	{
		return format.isDirty();
	}

	public void assignEntry(CellEntry entry)
	{
		ComplexCell textcell = entry.text;
		FontRuns sharedRef = entry.runs;
		CharBuffer charbuffer = textcell.text;
		flags &= -2049; // clear the shared-font flag before it is set below
		if (sharedRef != null)
		{
			int nFonts = sharedRef.getCount();
			// More than one run makes the text a StyledCharBuffer with bit 0x800. One run only
			// changes the cell's font when it differs. With zero fonts, the text is stored plain.
			if (nFonts > 1)
			{
				flags |= 0x800;
				charbuffer = new StyledCharBuffer(textcell.text, sharedRef);
			} else
			if (nFonts == 1)
			{
				Font2 font2 = sharedRef.getFont(0);
				if (!format.font.equals(font2))
					setFont(font2);
			}
		}
		super.assign(textcell.type, charbuffer, textcell.value);
	}

	/** The formula of the cell: the value it holds besides its plain value (see getAux and setValue). */
	public CellValue getFormula()
	{
		return getAux();
	}

	public boolean hasFormula()
	{
		return getFormula() != null;
	}

	public final boolean isFormula()
	{
		return getFormula() != null;
	}

	public final com.selnotia.util.NumFormat getNumberFormat()
	{
		return format.numberFormat;
	}

	public final boolean isMerged()
	{
		return format.merged;
	}

	/** Whether something besides the value hangs on the cell, such as a merged area or an array formula. */
	public final boolean hasAttachment()
	{
		return getAux() != null;
	}

	public final void setFlagged(boolean b)
	{
		if (b)
			flags |= 0x2000;
		else
			flags &= ~0x2000;
	}

	/**
	 * Makes the cell's format wrap its text or not; returns 32 when the format had to change, as
	 * setDirtyFlag does.
	 */
	public int setWrapFlag(boolean wrap)
	{
		if (format.wrapped != wrap)
		{
			CellFormat cf = (CellFormat)format.clone(sheet.book.getFormulaContext());
			cf.wrapped = wrap;
			format = sheet.book.findCellStyle(cf);
			return 32;
		}
		return 0;
	}

	/**
	 * Records the calculation stamp the cell was last touched in. A plain cell is not in the
	 * calculation chain and keeps none (its getIndex is -1); a formula cell overrides this.
	 */
	public void setStamp(int stamp)
	{
	}

	/** Whether the cell holds a formula that may be stored once for a block of cells. */
	public final boolean canShare()
	{
		CellValue formula = getFormula();
		return formula != null && !formula.isUnshareable();
	}

	/** Marks the cell as one of a block written with one shared formula, for the next write. */
	public final void markShared()
	{
		sharedMark = true;
	}

	/** Whether the cell was marked by markShared; the mark lasts for one write and is cleared. */
	public final boolean isShared()
	{
		// After markShared, two calls return true and then false.
		boolean shared = sharedMark;
		sharedMark = false;
		return shared;
	}

	private transient boolean sharedMark;

	/** Whether the cell is part of an array formula. */
	public final boolean isArray()
	{
		CellValue aux = getAux();
		return aux != null && aux.isArrayFormula();
	}

	/**
	 * Puts the value as the cell shows it into <code>out</code>, replacing its text: through the
	 * cell's number format, or in general form when the format gives no text.
	 */
	public void formatText(CharBuffer out, com.selnotia.util.Workbook book)
	{
		out.clear();
		// A missing format, a boolean, a failed format call or an empty result all fall through to
		// the general form. out is cleared again first so that no partial text from the number
		// format remains.
		com.selnotia.util.NumFormat nf = format != null ? format.numberFormat : null;
		// a number format does not apply to TRUE and FALSE
		if (nf != null && !isBoolean() && nf.format(book, this, out) && out.length() > 0)
			return;
		out.clear();
		format(out, book);
	}

	/**
	 * Whether the value fields hold the cell's current value: the cell is not empty and does not
	 * wait to be recalculated.
	 */
	public boolean hasCachedValue()
	{
		return !isEmpty() && !isDirty();
	}

	/** Whether the value is kept from view: the format hides formulas and the sheet is protected. */
	public final boolean isResultHidden()
	{
		return format.formulaHidden && sheet.isProtected();
	}

}
