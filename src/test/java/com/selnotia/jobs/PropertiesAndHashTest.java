package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;
import com.selnotia.enums.FileFormat;

class PropertiesAndHashTest
{
	/** Whether the salted SHA-512 hash that a part holds is that of the password, as POI checks it. */
	private static boolean hashOf(String part, String password)
	{
		Matcher m = Pattern.compile("[aA]lgorithmName=\"SHA-512\" \\w*[hH]ashValue=\"([^\"]+)\" \\w*[sS]altValue=\"([^\"]+)\" \\w*[sS]pinCount=\"(\\d+)\"")
				.matcher(part);
		assertTrue(m.find(), part);
		byte[] hash = CryptoFunctions.hashPassword(password, HashAlgorithm.sha512, Base64.getDecoder().decode(m.group(2)),
				Integer.parseInt(m.group(3)), false);
		return Base64.getEncoder().encodeToString(hash).equals(m.group(1));
	}

	@Test
	void aBookSetTo2016WritesTheSaltedHashOfItsPasswords() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setWorkBookVersion(FileFormat.Excel2016);
		book.setSheetProtected(0, true, "pw");
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");
		assertThrows(Exception.class, () -> book.setSheetProtected(0, false, "px"));
		assertThrows(Exception.class, () -> book.setBookProtection(false, 0, "bx"));
		assertTrue(hashOf(Parts.xlsxPart(book, "xl/worksheets/sheet1.xml"), "pw"));
		assertTrue(hashOf(Parts.xlsxPart(book, "xl/workbook.xml"), "bp"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(back.isSheetProtected(0));
		assertThrows(Exception.class, () -> back.insertSheets(0, 1));
	}
}
