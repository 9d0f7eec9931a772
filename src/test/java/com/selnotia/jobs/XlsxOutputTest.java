/*
 * Saves a WorkBook through each of its writers and searches the bytes that come out. The first
 * test checks that a formula's cached result reaches the xlsx part, the worksheet XML and the xlsb
 * sheet without a recalculation being called first. The second checks that drawing objects added
 * without names are written with a name made from their kind. Parts.xlsxPart returns one part of
 * the saved xlsx package as text, so most checks are plain substring searches.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * What the xlsx, xlsb and worksheet XML writers put in the files a WorkBook saves.
 */
class XlsxOutputTest
{
	@Test
	void formulaResultsAreWrittenWithoutAnEarlierRecalc() throws Exception
	{
		WorkBook book = new WorkBook();
		// Rows and columns count from zero, so rows 1 to 3 of column 1 are B2:B4 and hold 10, 20
		// and 30. The formula at row 4 is in B5 and sums to 60.
		for (int r = 1; r <= 3; r++)
			book.setNumber(r, 1, r * 10);
		book.setFormula(4, 1, "SUM(B2:B4)");
		assertTrue(Parts.xlsxPart(book, "xl/worksheets/sheet1.xml").contains("<f>SUM(B2:B4)</f><v>60</v>"));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		book.writeXML(xml);
		// The worksheet XML writer prints the result as a double, 60.0, where the xlsx part has
		// 60.
		assertTrue(xml.toString(StandardCharsets.UTF_8).contains("<f>SUM(B2:B4)</f><v>60.0</v>"));
		// the xlsb reader calculates the book again, so the result is looked for in the sheet's bytes
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		book.writeXLSB(xlsb);
		// The cached result is an 8-byte little-endian double. ISO-8859-1 turns each byte into
		// exactly one char, so the string search below is a byte search.
		byte[] sixty = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(60).array();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsb.toByteArray())))
		{
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				if (e.getName().equals("xl/worksheets/sheet1.bin"))
					assertTrue(new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1)
							.contains(new String(sixty, StandardCharsets.ISO_8859_1)));
		}
	}

	@Test
	void objectsTheUserDidNotNameAreWrittenWithANameOfTheirKind() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 10);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		book.addPicture(1, 1, 3, 5, png.toByteArray());
		book.addChart(3, 1, 9, 15).setLinkRange("Sheet1!$A$1:$A$1", false);
		book.addAutoShape(1, 20, 3, 25, (short) 1);
		// The name group is optional, so an object written with no name attribute appends "null"
		// and fails the comparison.
		Matcher cNvPr = Pattern.compile("<xdr:cNvPr id=\"\\d+\"(?: name=\"([^\"]*)\")?").matcher(Parts.xlsxPart(book, "xl/drawings/drawing1.xml"));
		StringBuilder names = new StringBuilder();
		while (cNvPr.find())
			names.append(cNvPr.group(1)).append(';');
		// The names count on from 2 in the order the objects were added, each after its kind.
		assertEquals("Picture 2;Chart 3;Rectangle 4;", names.toString());
	}
}
