package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.EvalResult;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;

/**
 * The book's formula engine used through WorkbookEditor, as the xlsx reader uses it: formula
 * text parsed at a cell, evaluated there, and shown again as text.
 */
class WorkbookEditorTest
{
	private Workbook book;
	private WorksheetImpl sheet;
	private WorkbookEditor editor;
	private FormulaOptions options;

	@BeforeEach
	void setUp()
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
		editor = book.getCalcChain();
		options = book.getContext().getOptions(0x20000000);
	}

	@Test
	void aFormulaParsedByTheEditorEvaluatesAtItsCell() throws Exception
	{
		sheet.setNumber(0, 0, 4);
		CellValue formula = editor.parseFormula("A1*2+1", book, sheet, 0, 1, 0, null, options);
		EvalResult result = editor.evaluate(formula, sheet, 0, 1, false);
		CharBuffer text = new CharBuffer();
		result.format(text, book.getContext());
		assertEquals("9", text.toString());
		assertEquals("A1*2+1", editor.formatValue(formula, book, sheet, 0, 1, options).toString());
	}

	@Test
	void anErrorInTheFormulaIsTheResult() throws Exception
	{
		EvalResult result = editor.evaluateText("1/0", sheet, 0, 0, false, options);
		assertTrue(result.isError());
	}

	@Test
	void emptyTextIsNoFormula()
	{
		assertThrows(InvalidArgumentException.class, () -> editor.evaluateText("", sheet, 0, 0, false, options));
	}

	@Test
	void anExternalBookIsRegisteredOnce()
	{
		com.selnotia.formula.SheetRef entry = editor.createSheetEntry();
		com.selnotia.formula.SheetRef.Builder builder = entry.newBuilder();
		builder.setPath("/data/other.xlsx");
		com.selnotia.formula.SheetRef first = editor.mergeSheetEntry(builder.getOwner(), book);
		com.selnotia.formula.SheetRef.Builder again = editor.createSheetEntry().newBuilder();
		again.setPath("/data/other.xlsx");
		assertSame(first, editor.mergeSheetEntry(again.getOwner(), book));
	}
}
