/*
 * Helps tests look inside what a WorkBook saves. One helper returns a single .xlsx part as text.
 * Another returns the whole package with one part rewritten, so a reader can be fed input unlike
 * the book's own. The third reaches the book model by reflection. Both xlsx helpers write the book
 * afresh, so they reflect its state at the time of the call.
 */
package com.selnotia.jobs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.selnotia.WorkBook;

/**
 * Reads a part of the .xlsx package that a book writes, for tests that check what was saved, and
 * gives the book model behind a WorkBook.
 */
final class Parts
{
	private Parts()
	{
	}

	static String xlsxPart(WorkBook book, String name) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// Entries are scanned in order and the first with the exact name is returned as UTF-8
		// text. A missing part fails the test and names the part.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray())))
		{
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				if (e.getName().equals(name))
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		}
		throw new AssertionError("no part " + name);
	}

	/** the .xlsx package that a book writes, with one part rewritten by edit */
	static byte[] xlsxWith(WorkBook book, String name, java.util.function.UnaryOperator<String> edit) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(), coded = new ByteArrayOutputStream();
		book.writeXLSX(out);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
				java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(coded))
		{
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
			{
				byte[] data = in.readAllBytes();
				if (e.getName().equals(name))
					data = edit.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				// Only the name is carried over to a fresh entry, so sizes follow the edited data.
				// A name that matches no entry gives an unchanged copy.
				zip.putNextEntry(new ZipEntry(e.getName()));
				zip.write(data);
			}
		}
		return coded.toByteArray();
	}

	/** the book model behind a WorkBook, where a pivot table takes its fields */
	static com.selnotia.ss.Workbook model(WorkBook book) throws Exception
	{
		// Reads the private field core and takes its workbook, so this breaks if that field is
		// renamed or holds another type.
		java.lang.reflect.Field core = WorkBook.class.getDeclaredField("core");
		core.setAccessible(true);
		return ((com.selnotia.spreadsheet.Worksheet) core.get(book)).getWorkbook();
	}
}
