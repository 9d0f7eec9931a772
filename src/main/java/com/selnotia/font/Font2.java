/*
 * Describes a font's appearance and makes it comparable, copyable and exposable as a handle inside
 * a workbook. The public fields hold the plain attributes, an optional FontExtras object holds the
 * rest and is created only on demand, and compare checks both when deciding whether two fonts
 * match. Constructors and the static factories seed a default size from the workbook, then route
 * through setFont and setStyle. FontWrapper lets outside code drive the same state through the
 * TextFont/FontHandle type, and unwrapFont recovers the owning font from such a handle.
 */
package com.selnotia.font;

import com.selnotia.model.TextFont;
import com.selnotia.sheet.Sheet;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.Platform;
import com.selnotia.util.Workbook;

public  class Font2 extends IndexedObject
{
	/**
	 * Inner (non-static) class, so every wrapper is bound to the Font2 that created it and each
	 * setter or getter reads or writes that font's fields directly; no state is kept in the
	 * wrapper itself.
	 */
	private class FontWrapper extends TextFont implements FontHandle
	{

		public void setFontName(String s)
		{
			Font2.this.setFontName(s);
		}

		public String getFontName()
		{
			return Font2.this.getFontName();
		}

		public void setColor(FontColor color1)
		{
			Font2.this.setColor(color1);
		}

		public void setBold(boolean flag)
		{
			Font2.this.setBold(flag);
		}

		public boolean isBold()
		{
			return Font2.this.isBold();
		}

		public void setItalic(boolean flag)
		{
			Font2.this.setItalic(flag);
		}

		public boolean isItalic()
		{
			return Font2.this.isItalic();
		}

		public void setUnderline(boolean flag)
		{
			Font2.this.setUnderline(flag);
		}

		public boolean isUnderline()
		{
			return Font2.this.isUnderline();
		}

		public int getHeight()
		{
			return Font2.this.height;
		}

		public void setHeight(int i)
		{
			Font2.this.height = i;
		}

		public void setOutline(boolean flag)
		{
			Font2.this.outline = flag;
		}

		public boolean isOutline()
		{
			return Font2.this.isOutline();
		}

		public void setSize(int i)
		{
			Font2.this.setSize(i);
		}

		public int getSize()
		{
			return Font2.this.getSize();
		}
		
		private Font2 getOuter()
		{
			return Font2.this;
		}

		FontWrapper(TextFont textfont)
		{
			super(textfont);
		}
	}

	/**
	 * Replaced by FontColor(4) in both constructors, so this initial value is always overwritten
	 * before construction ends.
	 */
	FontColor color = new FontColor(0);
	public boolean bold;
	public boolean italic; 
	public boolean strikeout;
	public boolean shadow;
	public boolean underline;
	public boolean outline;
	public boolean superscript;
	public boolean subscript;
	public String fontName;
	public String familyName;
	public int height;
	public int size;
	public int weight;
	public int charset;
	public int family;
	public boolean locked; // a locked font never compares equal

	/**
	 * Null until getExtras is first called or a copy brings extras over; compare and copyFrom
	 * treat null as "no extras".
	 */
	private FontExtras extras;

	protected Font2(Font2 font2, CopyContext copyinfo)
	{
		super(font2,copyinfo);
		color = new FontColor(4);
	}

	public Font2(Workbook workbook)
	{
		color = new FontColor(4);
		if (workbook != null)
		{
			// With a null workbook this step is skipped and size stays 0.
			int nLicense = Platform.screenDpi(workbook.getLicenseKey());
			size = Platform.defaultFontPixels(nLicense);
		}
	}

	public Font2(Workbook workbook, String fontName, int size, boolean bold, boolean italic)
	{
		this(workbook);
		setFont(size, fontName, bold, italic);
	}

	public Font2(Sheet sheet, String fontName, int size, boolean bold, boolean italic)
	{
		this(sheet.getWorkbook());
		setFont(size, fontName, bold, italic);
	}

	static public int scaleSize(int size, int scale)
	{
		double d = size * Platform.fontScale(scale);
		// Adding 0.5 before the cast rounds to nearest, e.g. size 10 with a factor of 1.25 gives
		// 12.5 + 0.5 = 13.
		return (int)(d + 0.5);
	}
	
	static public Font2 fromSheet(Sheet sheet, int size, boolean bold, boolean italic)
	{
		// The requested size is first passed through scaleSize using the workbook's license key,
		// then given to setFont.
		return new Font2(sheet, "Arial", scaleSize(size, sheet.getWorkbook().getLicenseKey()), bold, italic);
	}
	
	// used when only the workbook is known, not a sheet
	static public Font2 fromContext(Workbook book, int size, boolean bold, boolean italic)
	{
		return new Font2(book, "Arial", scaleSize(size, book.getLicenseKey()), bold, italic);
		
	}

	@Override
	protected Mutable createInstance(CopyContext copyinfo)
	{
		return new Font2(this, copyinfo);
	}

	@Override
	public int compare(Const const1, CollateInfo collateinfo)
	{
		Font2 font2 = (Font2)const1;
		int i;
		// A null collateinfo falls back to the content comparison.
		if (collateinfo == null || collateinfo.compareByContent())
			i = compare(const1);
		else
		{
			// compare by index rather than by value
			int thisindex = getLegacyNewIndex();
			int otherindex = font2.getLegacyNewIndex();
			
			// Unlike the content path, this yields a true ordering of -1, 0 or 1.
			if (thisindex < otherindex)
				i = -1;
			else if (thisindex > otherindex)
				i = 1;
			else
				i = 0;
		}
		return i;
	}

	@Override
	public int compare(Const const1)
	{
		Font2 font2 = (Font2)const1;
		// 0 means equal, 1 means different
		int i = (height == font2.height && bold == font2.bold && italic == font2.italic && 
		   outline == font2.outline && superscript == font2.superscript && subscript == font2.subscript && 
		   underline == font2.underline && strikeout == font2.strikeout && shadow == font2.shadow &&
		   color.sameAs(font2.color) && (fontName == null ? font2.fontName == null : fontName.equalsIgnoreCase(font2.fontName)) && size == font2.size &&
		   charset == font2.charset && family == font2.family &&
		   weight == font2.weight && !locked && !font2.locked) ? 0 : 1;
		
		// Extras are only consulted when every plain field already matched; if just one side has
		// extras, the fonts differ.
		if (i == 0)
		{
			boolean flag1 = font2.hasExtras();
			boolean flag = hasExtras();
			if (flag)
				i = (!flag1 ? 1 : extras.compare(font2.extras));
			else if (flag1)
				i = 1;
		}
			
		return i;
	}

	public void copyFrom(Font2 font2)
	{
		copy(font2, (CopyContext)null);
	}

	@Override
	protected void copyFrom(Const const1, CopyContext copyinfo)
	{
		// Throws ClassCastException if const1 is not a Font2; locked is not among the copied
		// fields.
		Font2 font2 = (Font2)const1;
		height = font2.height;
		bold = font2.bold;
		italic = font2.italic;
		superscript = font2.superscript;
		subscript = font2.subscript;
		outline = font2.outline;
		underline = font2.underline;
		strikeout = font2.strikeout;
		shadow = font2.shadow;
		color = FontColor.copyOf(font2.color);
		fontName = font2.fontName;
		familyName = font2.familyName;
		size = font2.size;
		charset = font2.charset;
		family = font2.family;
		weight = font2.weight;

		// Clearing when the source has none keeps stale extras from a previous state from
		// surviving the copy.
		if (font2.hasExtras())
			getExtras().copyFrom(font2.extras);
		else
			clearExtras();
	}

	public FontExtras getExtras()
	{
		// Creates the extras lazily and refreshes them on every call, so callers always get an
		// up-to-date, non-null object; use peekExtras to avoid creating one.
		if (!hasExtras())
			extras = new FontExtras(this);
		extras.refresh();
		return extras;
	}

	public FontExtras peekExtras()
	{
		return extras;
	}

	public void clearExtras()
	{
		extras = null;
	}

	public boolean getBold() { return bold; }
	public int getHeight() { return height; }
	public boolean getItalic() { return italic; }
	public boolean getUnderline() { return underline; }

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean flag)
	{
		bold = flag;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public void setItalic(boolean flag)
	{
		italic = flag;
	}

	public String getFontName()
	{
		return fontName;
	}

	public void setFontName(String s)
	{
		fontName = s;
	}

	public boolean isStrikeout()
	{
		return strikeout;
	}

	public boolean isShadow()
	{
		return shadow;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public void setUnderline(boolean flag)
	{
		underline = flag;
	}

	public boolean isOutline()
	{
		return outline;
	}

	public int getSize()
	{
		return size;
	}

	public void refreshExtras()
	{
		if (hasExtras())
			extras.refresh();
	}

	public boolean hasExtras()
	{
		return extras != null;
	}

	public void setStyle(int size1, boolean bold1, boolean italic1, boolean flag2, boolean flag3,
					boolean flag4, boolean flag5, int cloridx, String fontName1,int height1)
	{
		// The first int argument goes into height and the last into size, whatever the parameter
		// names suggest.
		height = size1;
		bold = bold1;
		italic = italic1;
		outline = flag2;
		underline = flag3;
		strikeout = flag4;
		shadow = flag5;
		color = new FontColor(cloridx);
		fontName = fontName1;
		size = height1;
	}

	public void setStyleWeighted(int size1, boolean bold1, boolean italic1, int weight1, boolean flag2,
			boolean flag3, boolean flag4, int cloridx, String fontName1, int height1)
	{
		weight = weight1;
		setStyle(size1, bold1, italic1, weight1 > 0, flag2, flag3, flag4, cloridx, fontName1, height1);
	}

	public void setFont(int size, String fontName1, boolean bold1, boolean italic1)
	{
		// Colour index 0 and all extra flags false; because the last argument is 0, any size set
		// earlier by the constructor is reset to 0.
		setStyle(size, bold1, italic1, false, false, false, false, 0, fontName1,0);
	}
	
	public void assignFontName(String s)
	{
		fontName = s;
	}

	// negative codes are scaled by 20
	public void setHeightCode(short sHeight)
	{
		// For example a code of -12 gives a height of 240, while 12 is stored unchanged; the
		// product is int arithmetic, so it does not overflow a short.
		height = sHeight >= 0 ? sHeight : -20 * sHeight;
	}

	public void setSize(int i) {
		size = i;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	public FontColor getColor() {
		return color;
	}

	public void setColor(FontColor color) {
		this.color = color;
	}

	static public Font2 unwrapFont(FontHandle wf)
	{
		// Only works on handles made by wrap; any other FontHandle implementation causes a
		// ClassCastException.
		return ((FontWrapper)wf).getOuter();
	}

	// expose as wrapped object
	public FontHandle wrap(TextFont textfont) {
		// Each call returns a new wrapper, but all wrappers from the same font share its state.
		return new FontWrapper(textfont);
	}

}
