package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.util.InvalidArgumentException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sheet engine as the book model drives it (Worksheet builds it on the book with no painter):
 * selecting by reference, choosing the sheet, scrolling.
 */
class SheetPainterTest
{
	private Workbook book;
	private SheetPainter engine;

	@BeforeEach
	void newBook() throws Exception
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		book.setSheetCount(2);
		engine = new SheetPainter(book, null);
	}

	@Test
	void aReferenceToAnotherSheetSelectsThatSheetAndItsCells() throws Exception
	{
		String name = book.getSheetAt(1).getName();
		engine.selectReference(name + "!B3:C5", null);
		assertSame(book.getSheetAt(1), engine.getCurrentSheet());
		assertEquals(2, engine.getActiveRow());
		assertEquals(1, engine.getActiveCol());
		assertEquals(4, engine.getSelectionSet().getRange(0).getLastRow());
		assertThrows(InvalidArgumentException.class, () -> engine.selectReference("NoSuchSheet!A1", null));
	}

	@Test
	void scrollingMovesTheFirstCellShown()
	{
		engine.scrollTo(20, 3, 25, 4, false);
		ShapeStyle view = engine.getViewport();
		assertEquals(20, view.top);
		assertEquals(3, view.left);
		assertEquals(20, engine.getViewState().getTopRow());
	}

	@Test
	void freezingPanesSplitsTheViewAtTheCellAndUnfreezingJoinsIt()
	{
		engine.freezePanes(0, 0, 2, 1, true);
		assertEquals(true, engine.getViewState().isFrozen());
		assertEquals(2, engine.getViewState().getSplitRow());
		assertEquals(1, engine.getViewState().getSplitColumn());
		engine.freezePanes(0, 0, 3, 0, false);
		assertEquals(false, engine.getViewState().isFrozen());
		assertEquals(true, engine.getViewState().hasRowSplit());
		engine.unfreezePanes();
		assertEquals(false, engine.getViewState().hasRowSplit());
	}

	@Test
	void aNumberIsShownByTheSectionItsSignOrConditionPicks()
	{
		String[] plain = SheetPainter.splitSections("0.0;[Red]-0.0;\"zero\";@");
		assertEquals(4, plain.length);
		assertEquals(plain[1], SheetPainter.pickSection(plain, -1));
		assertEquals(plain[2], SheetPainter.pickSection(plain, 0));
		String[] cond = SheetPainter.splitSections("[Blue][>=100]0;[Green][<10]0;0");
		assertEquals(cond[0], SheetPainter.pickSection(cond, 150));
		assertEquals(cond[1], SheetPainter.pickSection(cond, 5));
		assertEquals(cond[2], SheetPainter.pickSection(cond, 50));
	}
}
