/*
 * Builds books in memory, writes them through SheetBiffWriter into a compound storage and reads
 * the bytes back, either with POI's HSSFWorkbook or with this library's own loadStream. Every test
 * checks what survives the trip: cell values, cached formula results, error codes, cross-sheet
 * references and a defined name. write is the one path to bytes, and writeAndOpen only hands its
 * result to POI. Whether a formula carries a cached value depends on whether the test ran
 * getCalcChain().recalcBook before writing.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

/** Books written to the binary file format by the sheet writer, as another reader sees them. */
class SheetBiffWriterTest
{
	private static HSSFWorkbook writeAndOpen(Workbook book) throws Exception
	{
		// The byte array is only complete because write closes the storage before returning it.
		return new HSSFWorkbook(new ByteArrayInputStream(write(book)));
	}

	private static byte[] write(Workbook book) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompoundStorage storage = new CompoundStorage(out);
		// HSSFWorkbook looks for the workbook stream under the name "Workbook", so the stream must
		// be created with exactly this name.
		StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
		SheetBiffWriter writer = new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0);
		// The steps run in a fixed order: process and dispose, then close the stream, then close
		// the storage. Only after storage.close does out hold the whole compound file, so
		// toByteArray has to come last.
		writer.process();
		writer.dispose();
		stream.close();
		storage.close();
		return out.toByteArray();
	}

	@Test
	void aFormulaNotCalculatedYetIsWrittenWithAnEmptyResultAndCalculatedOnesWithTheirValue() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 0, "East");
		sheet.setNumber(1, 0, 2.5);
		sheet.setFormula(2, 0, "A2*4");

		Sheet read = writeAndOpen(book).getSheetAt(0);
		assertEquals("East", read.getRow(0).getCell(0).getStringCellValue());
		assertEquals(2.5, read.getRow(1).getCell(0).getNumericCellValue());
		assertEquals("A2*4", read.getRow(2).getCell(0).getCellFormula());
		// Nothing has been calculated yet, so the formula is written with an empty string result.
		// POI therefore reports a STRING cached type and the text "".
		assertEquals(CellType.STRING, read.getRow(2).getCell(0).getCachedFormulaResultType());
		assertEquals("", read.getRow(2).getCell(0).getStringCellValue());

		// Recalculation fills in the cached value, A2 (2.5) times 4, and the next write stores the
		// number 10.0.
		book.getCalcChain().recalcBook(book, true, false);
		read = writeAndOpen(book).getSheetAt(0);
		assertEquals(CellType.NUMERIC, read.getRow(2).getCell(0).getCachedFormulaResultType());
		assertEquals(10.0, read.getRow(2).getCell(0).getNumericCellValue());
	}

	@Test
	void errorsAreWrittenWithTheCodesOfTheFile() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		WorksheetImpl sheet = book.getSheetAt(0);
		// setEntry parses "#N/A" as an error value rather than as text, which is why the cell
		// reads back as an ERROR cell.
		sheet.setEntry(0, 0, "#N/A");
		sheet.setFormula(1, 0, "1/0");
		book.getCalcChain().recalcBook(book, true, false);

		Sheet read = writeAndOpen(book).getSheetAt(0);
		assertEquals(CellType.ERROR, read.getRow(0).getCell(0).getCellType());
		// getErrorCellValue returns the code byte stored in the file, and the test compares it
		// with POI's own FormulaError codes.
		assertEquals(FormulaError.NA.getCode(), read.getRow(0).getCell(0).getErrorCellValue());
		assertEquals(CellType.ERROR, read.getRow(1).getCell(0).getCachedFormulaResultType());
		assertEquals(FormulaError.DIV0.getCode(), read.getRow(1).getCell(0).getErrorCellValue());
	}

	@Test
	void referencesToOtherSheetsKeepTheirSheetsForAnotherReaderAndTheLibrarysOwn() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		// Two sheets are inserted after the first, giving three sheets. Indices 1 and 2 become
		// "Data" and "More".
		book.insertSheets(1, 2);
		book.getSheetAt(1).setName("Data");
		book.getSheetAt(2).setName("More");
		book.getSheetAt(1).setNumber(2, 2, 4);
		book.getSheetAt(0).setFormula(0, 0, "Data!C3*2+More!A1");
		book.getSheetAt(0).setFormula(1, 0, "SUM(Data:More!A1)");
		book.getSheetAt(2).setFormula(1, 1, "Data!C3");

		// The same bytes feed both readers, so POI and the library's loader each have to keep the
		// sheet of every reference, including the 3D range Data:More.
		byte[] file = write(book);
		HSSFWorkbook read = new HSSFWorkbook(new ByteArrayInputStream(file));
		assertEquals("Data!C3*2+More!A1", read.getSheetAt(0).getRow(0).getCell(0).getCellFormula());
		assertEquals("SUM(Data:More!A1)", read.getSheetAt(0).getRow(1).getCell(0).getCellFormula());
		assertEquals("Data!C3", read.getSheetAt(2).getRow(1).getCell(1).getCellFormula());

		Workbook back = new Workbook();
		back.initDefaults();
		back.loadStream(new ByteArrayInputStream(file));
		assertEquals("Data!C3*2+More!A1", back.getSheetAt(0).getFormula(0, 0));
		assertEquals("SUM(Data:More!A1)", back.getSheetAt(0).getFormula(1, 0));
		assertEquals("Data!C3", back.getSheetAt(2).getFormula(1, 1));
	}

	@Test
	void aNameOnTheRangeOfAnotherSheetKeepsItsSheet() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		book.insertSheets(1, 1);
		book.getSheetAt(1).setName("Data");
		book.getSheetAt(1).setNumber(1, 0, 4);
		// Defines the name "Vals" on a range of the second sheet, so the name has to keep "Data"
		// as its sheet when written.
		book.writeCells("Vals", "Data!$A$1:$A$2", book.getSheetAt(0), 0, 0);
		book.getSheetAt(0).setFormula(0, 0, "SUM(Vals)");

		byte[] file = write(book);
		assertEquals("Data!$A$1:$A$2", new HSSFWorkbook(new ByteArrayInputStream(file)).getName("Vals").getRefersToFormula());
		Workbook back = new Workbook();
		back.initDefaults();
		back.loadStream(new ByteArrayInputStream(file));
		assertEquals("Data!$A$1:$A$2", back.findName("Vals", null).format(back, 0, 0, back.getContext().getOptions(0x20000000)));
		back.getCalcChain().recalcBook(back, true, false);
		// Data!A1 is empty and Data!A2 holds 4, so SUM(Vals) recalculates to 4.0 after loading.
		assertEquals(4.0, back.getSheetAt(0).getNumber(0, 0));
	}

	@Test
	void aBookReadFromTheFileIsWrittenAgainAndReadsBackTheSameValues() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 0, "East");
		sheet.setNumber(1, 0, 2.5);
		sheet.setFormula(2, 0, "A2*4");
		sheet.setEntry(3, 0, "12.5%");

		Workbook loaded = new Workbook();
		loaded.initDefaults();
		// The book is written, loaded, written again and loaded again. This checks that a book
		// read from the file can itself be written without losing values.
		loaded.loadStream(new ByteArrayInputStream(write(book)));
		Workbook back = new Workbook();
		back.initDefaults();
		back.loadStream(new ByteArrayInputStream(write(loaded)));
		assertEquals("East", back.getSheetAt(0).getText(0, 0));
		assertEquals(2.5, back.getSheetAt(0).getNumber(1, 0));
		assertEquals("A2*4", back.getSheetAt(0).getFormula(2, 0));
		// The entry "12.5%" is stored as 0.125. Comparing the formatted text with the original
		// sheet checks that the percent format survived both trips.
		assertEquals(0.125, back.getSheetAt(0).getNumber(3, 0));
		assertEquals(sheet.getFormattedText(3, 0), back.getSheetAt(0).getFormattedText(3, 0));
	}
}
