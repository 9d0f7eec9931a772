package com.selnotia.ss;

/**
 * Walks the formula cells of every sheet of every book of a session, book by book and sheet by
 * sheet. It also tells the formula engine which book and sheet it is working on when it
 * adjusts formulas outside the walk (beginBook and beginSheet set them, endSheet and endBook
 * take them back).
 */
public class SheetIterator
{
	private final BookList books;
	private int bookIndex;
	private int sheetIndex;
	private CellIterator cells;
	private Workbook book;
	private WorksheetImpl sheet;
	private final java.util.ArrayDeque<Object> saved = new java.util.ArrayDeque<Object>();

	public SheetIterator(BookList books)
	{
		this.books = books;
	}

	/** Goes to the first formula cell; false when there is none. */
	public boolean first()
	{
		bookIndex = 0;
		sheetIndex = -1;
		cells = null;
		return next();
	}

	/** Goes to the next formula cell; false at the end of the last sheet of the last book. */
	public boolean next()
	{
		while (bookIndex < books.getCount()) {
			book = books.getBook(bookIndex);
			if (cells != null) {
				while (cells.next())
					if (cells.cell instanceof com.selnotia.formula.FormulaCell)
						return true;
				cells = null;
			}
			if (++sheetIndex < book.getSheetCount()) {
				sheet = book.getSheetAt(sheetIndex);
				cells = new CellIterator(sheet);
				if (cells.first()) {
					if (cells.cell instanceof com.selnotia.formula.FormulaCell)
						return true;
				} else
					cells = null;
				continue;
			}
			bookIndex++;
			sheetIndex = -1;
		}
		cells = null;
		return false;
	}

	/** The formula cell reached. */
	public Cell current()
	{
		return cells != null ? cells.cell : null;
	}

	public int getRow()
	{
		return cells.row;
	}

	public int getCol()
	{
		return cells.col;
	}

	/** The book being walked or worked on. */
	public Workbook getBook()
	{
		return book;
	}

	public WorksheetImpl getSheet()
	{
		return sheet;
	}

	/** Number of the sheet being walked or worked on, -1 when there is none. */
	public int getSheetIndex()
	{
		return sheet != null ? sheet.getSheetNumber() : -1;
	}

	public void beginBook(Workbook book)
	{
		saved.push(this.book == null ? (Object) saved : this.book);
		this.book = book;
	}

	public void endBook()
	{
		Object previous = saved.isEmpty() ? saved : saved.pop();
		book = previous == saved ? null : (Workbook) previous;
	}

	public void beginSheet(WorksheetImpl sheet)
	{
		saved.push(this.sheet == null ? (Object) saved : this.sheet);
		this.sheet = sheet;
	}

	public void endSheet()
	{
		Object previous = saved.isEmpty() ? saved : saved.pop();
		sheet = previous == saved ? null : (WorksheetImpl) previous;
	}
}
