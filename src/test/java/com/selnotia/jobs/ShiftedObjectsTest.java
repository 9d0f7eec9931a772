package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.selnotia.ConditionFormat;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

/**
 * Comments, hyperlinks, validations, conditional formats and merged cells move with inserted and deleted lines.
 */
@Timeout(5)
class ShiftedObjectsTest
{
	@Test
	void rowsInsertedAboveAConditionalFormatKeepItsRules() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setSelection(4, 3, 5, 3);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.getRule().setType((short) 1);
		cf.getRule().setOperator((short) 1);
		cf.getRule().setFormula1("1", 4, 3);
		cf.getRule().setFormula2("10", 4, 3);
		book.setConditionalFormats(new ConditionFormat[] {cf});
		book.insertRange(1, 0, 2, 0, WorkBook.ShiftRows);
		assertEquals(1, book.getConditionalFormats().length);
		assertEquals(1, book.getConditionalFormats()[0].getRule().operator);
	}

	@Test
	void deletingAColumnInsideAMergedRangeTakesOneColumnOff() throws Exception
	{
		WorkBook book = new WorkBook();
		RangeStyle rs = book.getRangeStyle(0, 1, 0, 3);
		rs.setMergeCells(true);
		book.setRangeStyle(rs, 0, 1, 0, 3);
		book.deleteRange(0, 2, 0, 2, WorkBook.ShiftColumns);
		assertEquals(1, book.getMergedRanges().length);
		assertEquals(1, book.getMergedRanges()[0].getCol1());
		assertEquals(2, book.getMergedRanges()[0].getCol2());
	}
}
