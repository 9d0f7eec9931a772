package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The data validations of a book written as .xls and read back.
 */
class XlsDataValidationTest
{
	@Test
	void listAndWholeNumberRulesSurviveXls() throws Exception
	{
		WorkBook book = new WorkBook();
		DataValidation list = book.CreateDataValidation();
		list.setType(DataValidation.eUser);
		list.setFormula1("\"Red,Green\"");
		book.setSelection(0, 0, 3, 0);
		book.setDataValidation(list);
		DataValidation whole = book.CreateDataValidation();
		whole.setType(DataValidation.eInteger);
		whole.setOperator(DataValidation.eBetween);
		whole.setFormula1("1");
		whole.setFormula2("10");
		whole.setPromtBoxTitle("Count");
		whole.setPromtBoxText("One to ten");
		whole.setErrorBoxTitle("Wrong");
		whole.setErrorBoxText("Not a count");
		book.setDataValidationForCell(5, 2, whole);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));

		DataValidation l = back.getValidation(2, 0);
		assertEquals(DataValidation.eUser, l.getType());
		assertEquals(book.getValidation(2, 0).getFormula1(), l.getFormula1());
		DataValidation w = back.getValidation(5, 2);
		assertEquals(DataValidation.eInteger, w.getType());
		assertEquals(DataValidation.eBetween, w.getOperator());
		assertEquals("1", w.getFormula1());
		assertEquals("10", w.getFormula2());
		assertEquals("Count", w.getPromtBoxTitle());
		assertEquals("One to ten", w.getPromtBoxText());
		assertEquals("Wrong", w.getErrorBoxTitle());
		assertEquals("Not a count", w.getErrorBoxText());
		assertNull(back.getValidation(5, 3));
	}
}
