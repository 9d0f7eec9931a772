/*
 * Covers two concerns. First, built-in and custom document properties are written to xls and xlsx
 * and read back. Second, sheet and book passwords are stored as salted SHA-512 hashes.
 * withProperties and assertProperties set and check the same values for both formats. hashOf pulls
 * hash, salt and spin count out of an XML part and recomputes the hash with POI, so a test can
 * check which password a saved part verifies without knowing the salt.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;
import com.selnotia.enums.FileFormat;
import com.selnotia.properties.BuiltInDocumentProperties;
import com.selnotia.properties.CustomDocumentProperties;

class PropertiesAndHashTest
{
	private static WorkBook withProperties()
	{
		WorkBook book = new WorkBook();
		// Document property parsing is switched on before the properties are set; the xls test
		// also switches it on in the book that reads.
		book.setDocPropParsing(true);
		BuiltInDocumentProperties p = book.getBuiltInDocumentProperties();
		p.setTitle("Plan");
		p.setKeywords("costs");
		p.setCategory("Finance");
		p.setManager("Ann");
		p.setCompany("Firm");
		// Custom values of four kinds (text, integer, logical and Date), so each type has to
		// survive the file.
		book.getCustomDocumentProperties().add("Client", "Acme");
		book.getCustomDocumentProperties().add("Year", 2024);
		book.getCustomDocumentProperties().add("Checked", true);
		book.getCustomDocumentProperties().add("Due", new Date(1_600_000_000_000L));
		return book;
	}

	private static void assertProperties(WorkBook back)
	{
		BuiltInDocumentProperties p = back.getBuiltInDocumentProperties();
		assertEquals("Plan costs Finance Ann Firm",
				p.getTitle() + " " + p.getKeywords() + " " + p.getCategory() + " " + p.getManager() + " " + p.getCompany());
		CustomDocumentProperties c = back.getCustomDocumentProperties();
		// The Date is compared through its toString, built from the same millisecond count, so it
		// must come back to the same second.
		assertEquals("Acme 2024 true " + new Date(1_600_000_000_000L), c.get("Client") + " " + c.get("Year") + " " + c.get("Checked") + " " + c.get("Due"));
	}

	@Test
	void xlsKeepsBuiltInAndCustomProperties() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		withProperties().write(out);
		// POI reads the saved summary stream first, so the properties are checked as another
		// reader sees them, not only by this library.
		try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())))
		{
			DocumentSummaryInformation d = poi.getDocumentSummaryInformation();
			assertEquals("Firm Acme 2024", d.getCompany() + " " + d.getCustomProperties().get("Client") + " " + d.getCustomProperties().get("Year"));
		}
		WorkBook back = new WorkBook();
		back.setDocPropParsing(true);
		back.read(new ByteArrayInputStream(out.toByteArray()));
		assertProperties(back);
	}

	@Test
	void xlsxKeepsBuiltInAndCustomProperties() throws Exception
	{
		WorkBook book = withProperties();
		// Checks that the content types part declares the custom properties part.
		assertTrue(Parts.xlsxPart(book, "[Content_Types].xml").contains("\"/docProps/custom.xml\""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertProperties(back);
	}

	/** Whether the salted SHA-512 hash that a part holds is that of the password, as POI checks it. */
	private static boolean hashOf(String part, String password)
	{
		// The four attributes must appear in this order. The word-character prefix and either case
		// let prefixed names match as well as bare ones. Group 1 is the hash, 2 the salt and 3 the
		// spin count.
		Matcher m = Pattern.compile("[aA]lgorithmName=\"SHA-512\" \\w*[hH]ashValue=\"([^\"]+)\" \\w*[sS]altValue=\"([^\"]+)\" \\w*[sS]pinCount=\"(\\d+)\"")
				.matcher(part);
		assertTrue(m.find(), part);
		// The salt is Base64-decoded and hashed with the password and spin count. The result,
		// encoded back to Base64, must equal the stored hash.
		byte[] hash = CryptoFunctions.hashPassword(password, HashAlgorithm.sha512, Base64.getDecoder().decode(m.group(2)),
				Integer.parseInt(m.group(3)), false);
		return Base64.getEncoder().encodeToString(hash).equals(m.group(1));
	}

	@Test
	void aBookSetTo2016WritesTheSaltedHashOfItsPasswords() throws Exception
	{
		WorkBook book = new WorkBook();
		// With the book set to this version, the xlsx writer stores salted SHA-512 hashes that
		// hashOf can check.
		book.setWorkBookVersion(FileFormat.Excel2016);
		book.setSheetProtected(0, true, "pw");
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");
		// A wrong password must lift neither protection, so both are still on in the parts written
		// below.
		assertThrows(Exception.class, () -> book.setSheetProtected(0, false, "px"));
		assertThrows(Exception.class, () -> book.setBookProtection(false, 0, "bx"));
		assertTrue(hashOf(Parts.xlsxPart(book, "xl/worksheets/sheet1.xml"), "pw"));
		assertTrue(hashOf(Parts.xlsxPart(book, "xl/workbook.xml"), "bp"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(back.isSheetProtected(0));
		// After reading, structure protection still blocks inserting a sheet.
		assertThrows(Exception.class, () -> back.insertSheets(0, 1));
	}

	@Test
	void theSaltedHashesOfAnXlsxFileAreReadCheckedAndWrittenAgain() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setWorkBookVersion(FileFormat.Excel2016);
		book.setSheetProtected(0, true, "pw");
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");
		ByteArrayOutputStream ours = new ByteArrayOutputStream(), poi = new ByteArrayOutputStream();
		book.writeXLSX(ours);
		// A second file, written by POI with only the sheet and book passwords and locks, is
		// checked alongside the file from this library.
		try (XSSFWorkbook x = new XSSFWorkbook())
		{
			// a file with the salted hashes alone, as newer programs write it
			XSSFSheet s = x.createSheet();
			s.enableLocking();
			s.setSheetPassword("pw", HashAlgorithm.sha512);
			x.setWorkbookPassword("bp", HashAlgorithm.sha512);
			x.lockStructure();
			x.write(poi);
		}
		// Each file is read in both XML reader modes. The read book then writes its parts again,
		// and the hashes must still verify the original passwords.
		for (ByteArrayOutputStream file : List.of(ours, poi))
			for (boolean stax : new boolean[] {true, false})
			{
				WorkBook back = new WorkBook();
				back.setXMLStaxMode(stax);
				back.readXLSX(new ByteArrayInputStream(file.toByteArray()));
				assertTrue(hashOf(Parts.xlsxPart(back, "xl/worksheets/sheet1.xml"), "pw"));
				assertTrue(hashOf(Parts.xlsxPart(back, "xl/workbook.xml"), "bp"));
				// Wrong passwords are tried before the right ones, since once a protection is
				// lifted a further attempt checks nothing.
				assertThrows(Exception.class, () -> back.setSheetProtected(0, false, "px"));
				assertThrows(Exception.class, () -> back.setBookProtection(false, 0, "bx"));
				back.setSheetProtected(0, false, "pw");
				back.setBookProtection(false, 0, "bp");
			}
	}
}
