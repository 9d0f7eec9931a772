package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Editing jobs on a new WorkBook as its user reaches them.
 */
class EditingJobsTest
{
	@Test
	void recalcCalculatesABookWithoutAutomaticRecalc() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setFormula(0, 1, "A1*2");
		book.setAutoRecalc(false);
		book.setNumber(0, 0, 5);
		book.recalc();
		assertEquals(10, book.getNumber(0, 1));
	}
}
