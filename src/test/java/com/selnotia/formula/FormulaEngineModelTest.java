/*
 * Drives the formula engine through the full book model. Formulas are set on sheet 0 and
 * calculated only when the book's calculation chain runs, so each check calls recalc before
 * reading a value. The last test also parses a formula, encodes it to tokens and formats it back
 * to text. Every test gets a fresh reset book from setUp.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.FormulaCodec;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.FormulaOptions;

/**
 * The formula engine as the book model drives it: cell formulas entered on a sheet, calculated
 * by the book's calculation chain, and formulas written to the binary token form and read back.
 */
class FormulaEngineModelTest
{
	private Workbook book;
	private WorksheetImpl sheet;

	@BeforeEach
	void setUp()
	{
		// Builds the model on a new util workbook; reset(true) leaves it with a sheet 0 for the
		// tests to use.
		book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
	}

	private void recalc() throws Exception
	{
		// setFormula alone does not produce a value here; this recalculation of the whole book is
		// what fills in results.
		book.getCalcChain().recalcBook(book, true, false);
	}

	/**
	 * Writes to J10, which is row 9, column 9, so the formula stays clear of the input cells near
	 * A1.
	 */
	private double calc(String formula) throws Exception
	{
		sheet.setFormula(9, 9, formula);
		recalc();
		return sheet.getNumber(9, 9);
	}

	@Test
	void operatorsFollowPrecedence() throws Exception
	{
		assertEquals(7, calc("1+2*3"));
		assertEquals(9, calc("(1+2)*3"));
		assertEquals(18, calc("2*3^2"));
		// Negation binds tighter than ^, so this is (−2)^2 = 4, not −4.
		assertEquals(4, calc("-2^2"));
		// ^ groups from the left: (2^3)^2 = 8^2 = 64.
		assertEquals(64, calc("2^3^2"));
		assertEquals(1, calc("8/4/2"));
		// % applies first: 0.5 / 2 = 0.25.
		assertEquals(0.25, calc("50%/2"));
	}

	@Test
	void referencesReadCellsRangesOtherSheetsAndNames() throws Exception
	{
		sheet.setNumber(0, 0, 2);
		sheet.setNumber(1, 0, 3);
		sheet.setNumber(0, 1, 5);
		assertEquals(7, calc("A1*A2+1"));
		// A1 = 2, A2 = 3 and B1 = 5, and B2 is empty, so the sum is 10.
		assertEquals(10, calc("SUM(A1:B2)"));
		book.insertSheets(1, 1);
		WorksheetImpl data = book.getSheetAt(1);
		data.setName("Data");
		data.setNumber(2, 2, 40);
		assertEquals(42, calc("Data!C3+A1"));
		// The name Rate points at Sheet1!$B$1, which holds 5, so Rate*A1 is 5 × 2 = 10.
		book.setCell(null, null, 0, 0, "Rate", "Sheet1!$B$1", book.getContext().getOptions(0x20000000));
		assertEquals(10, calc("Rate*A1"));
	}

	@Test
	void aChangeRecalculatesTheCellsThatDependOnIt() throws Exception
	{
		sheet.setNumber(0, 0, 2);
		sheet.setFormula(0, 1, "A1*10");
		sheet.setFormula(0, 2, "B1+1");
		recalc();
		assertEquals(21, sheet.getNumber(0, 2));
		sheet.setNumber(0, 0, 5);
		recalc();
		assertEquals(50, sheet.getNumber(0, 1));
		assertEquals(51, sheet.getNumber(0, 2));
	}

	@Test
	void aCircularReferenceIteratesOnlyWhenTheBookIterates() throws Exception
	{
		// without iteration the circle is calculated once per run and the run ends
		sheet.setFormula(0, 0, "A1+1");
		recalc();
		assertEquals(1, sheet.getNumber(0, 0));

		// with iteration it runs the book's iteration count (100 by default) ...
		book.setIterative(true);
		sheet.setFormula(1, 0, "SUM(A2:A2)+1");
		recalc();
		// This formula adds 1 on each pass, so its value counts the passes that ran.
		assertEquals(100, sheet.getNumber(1, 0), 1);

		// ... or stops early once no value moves by more than the maximum change
		book.setPrecision(0.0001);
		// Each pass averages x and 2/x, which approaches √2. From 0 the values are 1, 1.5, 1.4167
		// and then 1.41422, and the passes stop once the change falls below 0.0001.
		sheet.setFormula(2, 0, "(A3+2/MAX(A3,1))/2");
		recalc();
		assertEquals(Math.sqrt(2), sheet.getNumber(2, 0), 0.001);
	}

	@Test
	void anErrorPassesThroughTheCalculation() throws Exception
	{
		sheet.setFormula(0, 0, "1/0");
		sheet.setFormula(0, 1, "A1+1");
		sheet.setFormula(0, 2, "IF(A1>0,1,2)");
		sheet.setFormula(0, 3, "IFERROR(A1,7)");
		recalc();
		assertEquals("#DIV/0!", sheet.getText(0, 1));
		// IF passes the error in its condition through instead of choosing either branch.
		assertEquals("#DIV/0!", sheet.getText(0, 2));
		assertEquals(7, sheet.getNumber(0, 3));
	}

	@Test
	void aFormulaWrittenAsTokensReadsBackToTheSameText() throws Exception
	{
		book.insertSheets(1, 1);
		book.getSheetAt(1).setName("Data");
		FormulaEngine engine = book.getCalcChain();
		FormulaOptions options = book.getContext().getOptions(0x20000000);
		String text = "SUM($A$1:B2)*2+Data!C3-IF(A1>0,\"x\",-1.5)";
		CellValue formula = engine.parseFormula(text, book, sheet, 4, 4, 0, null, options);

		FormulaCodec codec = engine.createEncoder(book, (short) 5, false);
		codec.applyFormula(formula, 4, 4, 0, 2048);
		// The bytes are copied out of the first encoder before a second encoder reads them, and
		// end and size are passed to it with them.
		byte[] tokens = codec.getBuffer().clone();
		int end = codec.getEnd();
		int size = codec.getSize();
		assertTrue(end > 0);

		CellValue back = engine.createEncoder(book, (short) 5, false).parseTokens(tokens, 0, end, size, sheet, 4, 4, 0x2000);
		String read = engine.formatValue(back, book, sheet, 4, 4, options).toString();
		// Formatting may put a leading "=" on the text, so it is stripped before the comparison.
		assertEquals(text, read.startsWith("=") ? read.substring(1) : read);
	}
}
