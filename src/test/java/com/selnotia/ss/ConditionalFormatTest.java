/*
 * Exercises ConditionalFormat as the series data of a chart made from a block of cells, with no
 * chart around it. salesBook fills A1:C4 of the current sheet, and dataOf attaches the data to an
 * anonymous ModelNode parent that reports three points per series. setFormulaFlag splits the block
 * into series by column or by row, and the tests read back names, values, categories and range
 * texts. They also cover the value cache, cloning and the formulas that are rejected.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.selnotia.spreadsheet.Worksheet;
import com.selnotia.util.InvalidArgumentException;

/** The series data of a chart made from a block of cells: names, values and categories read from the cells. */
class ConditionalFormatTest
{
	private static Worksheet salesBook() throws Exception
	{
		Worksheet book = Worksheet.Factory.create();
		book.initialize();
		WorksheetImpl sheet = book.getCurrentSheet();
		// The block matches ChartLinkTest: B1 North, C1 South, A2:A4 Jan to Mar, column B 10, 20,
		// 30 and column C 5, 6, 7.
		sheet.setText(0, 1, "North");
		sheet.setText(0, 2, "South");
		String[] months = {"Jan", "Feb", "Mar"};
		for (int r = 0; r < 3; r++) {
			sheet.setText(r + 1, 0, months[r]);
			sheet.setNumber(r + 1, 1, 10 * (r + 1));
			sheet.setNumber(r + 1, 2, 5 + r);
		}
		return book;
	}

	/** The data of a chart of three points per series, whose unnamed series are called Series n. */
	private static ConditionalFormat dataOf(Worksheet book)
	{
		ConditionalFormat data = new ConditionalFormat(book);
		// The parent's entry count follows data.getRangeCount, removeEntry and checkFeature do
		// nothing, and getName counts from one, so entry 0 would be called Series1.
		data.setParent(new com.selnotia.model.ModelNode() {
			public int getEntryCount() { return data.getRangeCount(); }
			public void removeEntry(int i) { }
			public com.selnotia.model.TextElement getTextElement(short subtype, int i) { return new com.selnotia.model.TextElement(); }
			public com.selnotia.util.CharBuffer getName(int i) { return new com.selnotia.util.CharBuffer("Series" + (i + 1)); }
			// Points are capped at 32000, while the count reported is 3, the number of data rows
			// in the block.
			public int getPointLimit() { return 32000; }
			public int getPointCount() { return 3; }
			public void checkFeature(int mask) { }
		});
		return data;
	}

	@Test
	void seriesPerColumnTakeNamesValuesAndCategoriesFromTheBlock() throws Exception
	{
		ConditionalFormat data = dataOf(salesBook());
		// False splits by column: B and C become the two series, row 1 gives their names and
		// column A the categories.
		data.setFormulaFlag("A1:C4", false);

		assertEquals(2, data.getRangeCount());
		assertEquals("North", data.getRuleValue(0).text.toString());
		assertEquals("South", data.getRuleValue(1).text.toString());
		// getCellAt takes series, point and kind; kind 0 is the value, so series 0 point 1 is 20
		// from B3 and series 1 point 2 is 7 from C4, while kind 1 is the category, Mar for point
		// 2.
		assertEquals(20.0, data.getCellAt(0, 1, 0).getNumber());
		assertEquals(7.0, data.getCellAt(1, 2, 0).getNumber());
		assertEquals("Mar", data.getCellAt(1, 2, 1).text.toString());
		// the groups still form the block they were made from
		assertEquals("Sheet1!$A$1:$C$4", data.getText(false));
	}

	@Test
	void valuesFollowTheCellsUnlessTheKeptValuesAreRead() throws Exception
	{
		Worksheet book = salesBook();
		ConditionalFormat data = dataOf(book);
		data.setFormulaFlag("A1:C4", false);
		// Row 1, column 1 is B2, the first point of series 0.
		book.getCurrentSheet().setNumber(1, 1, 99);

		assertEquals(99.0, data.getCellAt(0, 0, 0).getNumber());
		// With useCache set, the value kept when the block was linked, 10, is read instead of the
		// cell's 99.
		data.settings.useCache = true;
		assertEquals(10.0, data.getCellAt(0, 0, 0).getNumber());
	}

	@Test
	void seriesPerRowTakeTheirNamesFromTheFirstColumn() throws Exception
	{
		ConditionalFormat data = dataOf(salesBook());
		// True splits by row: the three month rows become series named from column A, and row 1
		// supplies the categories North and South.
		data.setFormulaFlag("A1:C4", true);

		assertEquals(true, data.isHorizontal());
		assertEquals(3, data.getRangeCount());
		assertEquals("Jan", data.getRuleValue(0).text.toString());
		// Series 2 is the Mar row, so point 1 is 7 from C4, and its value range is B4:C4.
		assertEquals(7.0, data.getCellAt(2, 1, 0).getNumber());
		assertEquals("South", data.getCellAt(0, 1, 1).text.toString());
		assertEquals("Sheet1!$B$4:$C$4", data.getMaxText(2));
	}

	@Test
	void aCopyKeepsTheSeriesOfItsOriginal() throws Exception
	{
		ConditionalFormat data = dataOf(salesBook());
		data.setFormulaFlag("A1:C4", false);
		// The clone is taken before the original loses series 0, so it keeps both series, with
		// series 0 on B2:B4 and a third value of 30.
		ConditionalFormat copy = (ConditionalFormat) data.clone(new CopyContext());
		data.removeRange(0);

		assertEquals(1, data.getRangeCount());
		assertEquals(2, copy.getRangeCount());
		assertEquals("Sheet1!$B$2:$B$4", copy.getMaxText(0));
		assertEquals(30.0, copy.getCellAt(0, 2, 0).getNumber());
	}

	@Test
	void aValuesFormulaMustNameCellsOfASeries() throws Exception
	{
		ConditionalFormat data = dataOf(salesBook());
		data.setFormulaFlag("A1:C4", false);

		// Index 2 is past the two series and an empty formula is refused, while a valid column
		// range for series 0 is stored qualified and absolute.
		assertThrows(InvalidArgumentException.class, () -> data.setMaxFormula(2, "B2:B4"));
		assertThrows(InvalidArgumentException.class, () -> data.setMaxFormula(0, ""));
		data.setMaxFormula(0, "C2:C4");
		assertEquals("Sheet1!$C$2:$C$4", data.getMaxText(0));
	}
}
