package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

/**
 * Comments, hyperlinks, validations, conditional formats and merged cells move with inserted and deleted lines.
 */
@Timeout(5)
class ShiftedObjectsTest
{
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
