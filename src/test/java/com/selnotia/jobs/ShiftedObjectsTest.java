/*
 * Checks that objects anchored to cells keep their cells when lines are inserted or deleted before
 * them or inside them. The first test anchors a comment, a hyperlink, a validation and a
 * conditional format at row 4 or rows 4 to 5. It inserts two rows above and expects everything two
 * rows lower, then deletes them and expects everything back. The second test shrinks a merged
 * range by deleting a column inside it.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.selnotia.ConditionFormat;
import com.selnotia.DataValidation;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

/**
 * Comments, hyperlinks, validations, conditional formats and merged cells move with inserted and deleted lines.
 */
@Timeout(5)
class ShiftedObjectsTest
{
	@Test
	void objectsBelowInsertedRowsMoveDownAndBackUp() throws Exception
	{
		WorkBook book = new WorkBook();
		book.addComment(4, 0, "note", "me");
		book.addHyperlink(4, 1, 4, 1, "http://example.com/", 0, "link");
		DataValidation rule = book.CreateDataValidation();
		rule.setType(DataValidation.eInteger);
		rule.setOperator(DataValidation.eBetween);
		rule.setFormula1("1");
		rule.setFormula2("10");
		// The validation takes the current selection, C5:C6, and the conditional format that
		// follows is created on D5:D6.
		book.setSelection(4, 2, 5, 2);
		book.setDataValidation(rule);
		book.setSelection(4, 3, 5, 3);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.getRule().setType((short) 1);
		cf.getRule().setOperator((short) 1);
		cf.getRule().setFormula1("1", 4, 3);
		cf.getRule().setFormula2("10", 4, 3);
		book.setConditionalFormats(new ConditionFormat[] {cf});

		// Inserting rows 1 and 2 moves everything from row 4 to row 6, and the two-row ranges to
		// rows 6 and 7.
		book.insertRange(1, 0, 2, 0, WorkBook.ShiftRows);
		assertNotNull(book.getComment(6, 0));
		assertNotNull(book.getHyperlink(6, 1));
		assertNull(book.getHyperlink(4, 1));
		assertEquals(DataValidation.eInteger, book.getValidation(6, 2).getType());
		assertEquals(DataValidation.eInteger, book.getValidation(7, 2).getType());
		// Conditional formats are reported for the current selection, so the old rows must show
		// none and the shifted rows one.
		book.setSelection(4, 3, 5, 3);
		assertEquals(0, book.getConditionalFormats().length);
		book.setSelection(6, 3, 7, 3);
		assertEquals(1, book.getConditionalFormats().length);

		book.deleteRange(1, 0, 2, 0, WorkBook.ShiftRows);
		assertNotNull(book.getComment(4, 0));
		assertNotNull(book.getHyperlink(4, 1));
		assertEquals(DataValidation.eInteger, book.getValidation(5, 2).getType());
		book.setSelection(4, 3, 5, 3);
		assertEquals(1, book.getConditionalFormats().length);
	}

	@Test
	void deletingAColumnInsideAMergedRangeTakesOneColumnOff() throws Exception
	{
		WorkBook book = new WorkBook();
		RangeStyle rs = book.getRangeStyle(0, 1, 0, 3);
		rs.setMergeCells(true);
		book.setRangeStyle(rs, 0, 1, 0, 3);
		// The merge B1:D1 (columns 1 to 3) loses column 2 and the rest closes up, so one merge is
		// left over columns 1 to 2.
		book.deleteRange(0, 2, 0, 2, WorkBook.ShiftColumns);
		assertEquals(1, book.getMergedRanges().length);
		assertEquals(1, book.getMergedRanges()[0].getCol1());
		assertEquals(2, book.getMergedRanges()[0].getCol2());
	}
}
