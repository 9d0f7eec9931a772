/*
 * Parses cached values of external names from formula text into CacheRecord and writes them back
 * in another locale's conventions. It also checks that CacheTable keeps only one record for equal
 * values. The parse helper returns null whenever the record refuses the text.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Cached values of external names: reading and writing them in formula conventions, and the
 * book's table that keeps each once.
 */
class CacheRecordTest
{
	private final Workbook book = new Workbook();

	private CacheRecord parse(String text, FormulaOptions options)
	{
		ComplexParser parser = new ComplexParser(book);
		parser.setText(text);
		CacheRecord record = new CacheRecord();
		// With null options, the text is read in the default conventions.
		return record.parse(book, parser, null, options) ? record : null;
	}

	@Test
	void arrayIsKeptInDefaultConventionsAndWrittenInLocaleOnes()
	{
		// The leading = is dropped from the stored text, the array has two rows, and the doubled
		// quote reads back as a single one.
		CacheRecord record = parse("={1.5,\"a\"\"b\";TRUE,#N/A}", null);
		assertEquals("{1.5,\"a\"\"b\";TRUE,#N/A}", record.text.toString());
		assertEquals(2, record.getRowCount());
		assertEquals("a\"b", record.getValue(0, 1));

		FormulaOptions german = FormulaOptions.forLocale(Locale.GERMANY, 0);
		CharBuffer out = new CharBuffer();
		// Formatting in German conventions and parsing back with the same options gives a record
		// equal to the first one.
		record.format(book, german, out);
		CacheRecord back = parse(out.toString(), german);
		assertEquals(0, back.compare(record));
	}

	@Test
	void raggedArrayOrTrailingTextIsNoCache()
	{
		// A row shorter than the first, or text after a complete value, makes parse fail.
		assertNull(parse("{1,2;3}", null));
		assertNull(parse("12 x", null));
	}

	@Test
	void tableKeepsEqualRecordsOnce()
	{
		CacheTable table = new CacheTable();
		CacheRecord first = table.add(parse("{1,2}", null));
		assertSame(first, table.add(parse("{1,2}", null)));
		CacheRecord second = table.add(parse("\"x\"", null));
		// The second distinct record gets index 1, and get past the last entry returns null.
		assertEquals(1, second.getLegacyNewIndex());
		assertEquals(2, table.entries.length);
		assertSame(second, table.get(1));
		assertNull(table.get(2));
	}
}
