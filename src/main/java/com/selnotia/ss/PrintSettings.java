/*
 * Holds a sheet's page setup as public fields with plain setters and getters, starting from the
 * defaults that clear applies. The setters for orientation, scale and copies also turn
 * noPrinterSettings off, so that flag tells whether printer fields were ever set; paper size and
 * paper dimensions leave it as it is. Copying goes in two steps: newInstance builds settings for
 * the copied sheet, then copy takes every field, the page breaks and the header-footer variants
 * from the other settings.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * How a sheet is printed: paper, orientation, scaling, margins (in inches), header and footer,
 * what is printed besides the cells, and the manual page breaks.
 */
public class PrintSettings extends MutableConst
{
	/** The header and footer variants of the pages beside the odd-page ones. */
	public static class HeaderFooter
	{
		public boolean differentOddEven;
		public boolean differentFirst;
		public boolean scaleWithDoc = true;
		public boolean alignWithMargins = true;
		public String evenHeader;
		public String evenFooter;
		public String firstHeader;
		public String firstFooter;

		/**
		 * Takes every field of o; clear passes a fresh instance to restore the defaults, and
		 * PrintSettings.copy passes the other settings' variants.
		 */
		void copyFrom(HeaderFooter o)
		{
			differentOddEven = o.differentOddEven;
			differentFirst = o.differentFirst;
			scaleWithDoc = o.scaleWithDoc;
			alignWithMargins = o.alignWithMargins;
			evenHeader = o.evenHeader;
			evenFooter = o.evenFooter;
			firstHeader = o.firstHeader;
			firstFooter = o.firstFooter;
		}
	}

	/**
	 * The sheet these settings belong to; newInstance maps it through the copy context, and it may
	 * be null.
	 */
	private final WorksheetImpl sheet;

	public boolean printRowHeaders;
	public boolean printColumnHeaders;
	public boolean printGridlines;
	public boolean fitToPage;
	public boolean centerHorizontally;
	public boolean centerVertically;
	/** Pages are numbered across, then down. */
	public boolean leftToRight;
	public boolean landscape;
	/** The printer fields (paper, scale, orientation, resolution, copies) were never set. */
	public boolean noPrinterSettings;
	public boolean blackAndWhite;
	/** Printed in draft quality: without fills and graphics. */
	public boolean draftQuality;
	/** The first page gets number 1 rather than pageStart. */
	public boolean autoPageNumbers;
	public short paperSize;
	/** Width and height of a paper the size code does not name, 0 when not given. */
	public int paperWidth, paperHeight;
	public short scale;
	public int pageStart;
	public int fitWidth;
	public int fitHeight;
	public short horizontalResolution;
	public short verticalResolution;
	public int copies;
	public double leftMargin;
	public double rightMargin;
	public double topMargin;
	public double bottomMargin;
	public double headerMargin;
	public double footerMargin;
	public String header;
	public String footer;
	public String printArea;
	public String printTitles;
	public String printerSettingsId;
	/**
	 * Final, so clear and copy change the breaks through their own clear and copyFrom instead of
	 * replacing them; the getters hand out these same objects.
	 */
	public final PageBreaks rowBreaks = new PageBreaks();
	public final PageBreaks columnBreaks = new PageBreaks();
	/**
	 * Reached only through getHeaderFooter, which returns this live object, so changes made
	 * through it go straight into these settings.
	 */
	private final HeaderFooter headerFooter = new HeaderFooter();

	public PrintSettings(WorksheetImpl sheet)
	{
		this.sheet = sheet;
		// Starts every field from the defaults, so a new instance equals one that was cleared.
		clear();
	}

	/** Back to the settings of a new sheet. */
	@Override
	public void clear()
	{
		printRowHeaders = printColumnHeaders = printGridlines = fitToPage = false;
		centerHorizontally = centerVertically = false;
		leftToRight = landscape = blackAndWhite = draftQuality = false;
		// Starts true; only setLandscape, setScale and setCopies turn it off.
		noPrinterSettings = true;
		autoPageNumbers = true;
		// Size code 1, scale 100 percent, 600 by 600 resolution, one copy, margins of 0.75 inch
		// left and right, 1 inch top and bottom, and 0.5 inch for header and footer.
		paperSize = 1;
		paperWidth = paperHeight = 0;
		scale = 100;
		pageStart = 1;
		fitWidth = fitHeight = 1;
		horizontalResolution = verticalResolution = 600;
		copies = 1;
		leftMargin = rightMargin = 0.75;
		topMargin = bottomMargin = 1.0;
		headerMargin = footerMargin = 0.5;
		header = footer = printArea = printTitles = printerSettingsId = null;
		rowBreaks.clear();
		columnBreaks.clear();
		// Resets the variants in place by copying a fresh HeaderFooter, so the object handed out
		// by getHeaderFooter stays the one in use; scaleWithDoc and alignWithMargins come back
		// true.
		headerFooter.copyFrom(new HeaderFooter());
	}

	public HeaderFooter getHeaderFooter()
	{
		return headerFooter;
	}

	public PageBreaks getRowBreaks()
	{
		return rowBreaks;
	}

	public PageBreaks getColBreaks()
	{
		return columnBreaks;
	}

	public void setPrintRowHeadings(boolean on)
	{
		printRowHeaders = on;
	}

	public void setPrintColumnHeadings(boolean on)
	{
		printColumnHeaders = on;
	}

	public void setPrintGridlines(boolean on)
	{
		printGridlines = on;
	}

	public void setFitToPage(boolean on)
	{
		fitToPage = on;
	}

	public boolean isPrintGridlines()
	{
		return printGridlines;
	}

	/** Whether the row numbers or the column letters are printed. */
	public boolean isPrintHeadings()
	{
		return printRowHeaders || printColumnHeaders;
	}

	public boolean isBlackAndWhite()
	{
		return blackAndWhite;
	}

	public boolean isDraftQuality()
	{
		return draftQuality;
	}

	public boolean isFitToPage()
	{
		return fitToPage;
	}

	/** Whether the print is scaled to a number of pages across. */
	public boolean isFitToWidth()
	{
		// Needs fitToPage and a positive count: with fitToPage on and fitWidth 0 this gives false,
		// while isFitToHeight may still give true.
		return fitToPage && fitWidth > 0;
	}

	/** Whether the print is scaled to a number of pages down. */
	public boolean isFitToHeight()
	{
		return fitToPage && fitHeight > 0;
	}

	public void setCenterHorizontally(boolean on)
	{
		centerHorizontally = on;
	}

	public void setCenterVertically(boolean on)
	{
		centerVertically = on;
	}

	public void setLeftToRight(boolean on)
	{
		leftToRight = on;
	}

	/** Pages numbered across then down: the same order as leftToRight. */
	public void setOverThenDown(boolean on)
	{
		leftToRight = on;
	}

	public void setLandscape(boolean on)
	{
		landscape = on;
		// Changing the orientation counts as a printer setting, so the printer fields are no
		// longer treated as unset.
		noPrinterSettings = false;
	}

	public void setBlackAndWhite(boolean on)
	{
		blackAndWhite = on;
	}

	/** Printing without colours, which is printing in black and white. */
	public void setNoColor(boolean on)
	{
		blackAndWhite = on;
	}

	public void setPaperSize(short size)
	{
		paperSize = size;
	}

	public void setPaperDimensions(int width, int height)
	{
		paperWidth = width;
		paperHeight = height;
	}
	public void setScale(int percent)
	{
		// Narrowed to short: values from -32768 to 32767 are kept as given, and larger ones wrap.
		scale = (short) percent;
		noPrinterSettings = false;
	}

	/** The first page's number; setting it turns the automatic numbering off. */
	public void setStartPageNumber(int number)
	{
		pageStart = number;
		autoPageNumbers = false;
	}

	public void setFitWidth(int pages)
	{
		fitWidth = pages;
	}

	public void setFitHeight(int pages)
	{
		fitHeight = pages;
	}

	public void setCopies(int n)
	{
		copies = n;
		noPrinterSettings = false;
	}

	public void setLeftMargin(double inches)
	{
		leftMargin = inches;
	}

	public void setRightMargin(double inches)
	{
		rightMargin = inches;
	}

	public void setTopMargin(double inches)
	{
		topMargin = inches;
	}

	public void setBottomMargin(double inches)
	{
		bottomMargin = inches;
	}

	public void setHeaderMargin(double inches)
	{
		headerMargin = inches;
	}

	public void setFooterMargin(double inches)
	{
		footerMargin = inches;
	}

	public void setHeader(String text)
	{
		header = text;
	}

	public void setFooter(String text)
	{
		footer = text;
	}

	public void setPrintArea(String ref)
	{
		printArea = ref;
	}

	public void setPrintTitles(String ref)
	{
		printTitles = ref;
	}

	/** The part holding the printer's own settings. */
	public void setPrinterSettingsId(String id)
	{
		printerSettingsId = id;
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		// The new settings point at the copy of the sheet that the copy context gives, so copied
		// print settings follow the copied sheet; copy then fills in the fields.
		return new PrintSettings(sheet != null ? (WorksheetImpl) sheet.getCopy(ctx) : null);
	}

	@Override
	public void copy(Const other, CopyContext ctx)
	{
		// other must be a PrintSettings, or the cast throws ClassCastException; the sheet is not
		// taken, so the target keeps the sheet it was built for.
		PrintSettings o = (PrintSettings) other;
		printRowHeaders = o.printRowHeaders;
		printColumnHeaders = o.printColumnHeaders;
		printGridlines = o.printGridlines;
		fitToPage = o.fitToPage;
		centerHorizontally = o.centerHorizontally;
		centerVertically = o.centerVertically;
		leftToRight = o.leftToRight;
		landscape = o.landscape;
		noPrinterSettings = o.noPrinterSettings;
		blackAndWhite = o.blackAndWhite;
		draftQuality = o.draftQuality;
		autoPageNumbers = o.autoPageNumbers;
		paperSize = o.paperSize;
		paperWidth = o.paperWidth;
		paperHeight = o.paperHeight;
		scale = o.scale;
		pageStart = o.pageStart;
		fitWidth = o.fitWidth;
		fitHeight = o.fitHeight;
		horizontalResolution = o.horizontalResolution;
		verticalResolution = o.verticalResolution;
		copies = o.copies;
		leftMargin = o.leftMargin;
		rightMargin = o.rightMargin;
		topMargin = o.topMargin;
		bottomMargin = o.bottomMargin;
		headerMargin = o.headerMargin;
		footerMargin = o.footerMargin;
		header = o.header;
		footer = o.footer;
		printArea = o.printArea;
		printTitles = o.printTitles;
		printerSettingsId = o.printerSettingsId;
		// The break lists and the header-footer variants are filled through copyFrom because those
		// fields are final; the strings above are shared references, and Java strings cannot
		// change.
		rowBreaks.copyFrom(o.rowBreaks);
		columnBreaks.copyFrom(o.columnBreaks);
		headerFooter.copyFrom(o.headerFooter);
	}
}
