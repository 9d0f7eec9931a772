/*
 * Reads little-endian fields in sequence from a slice of a byte array between an offset and an
 * end. Every read is checked by need, so reading past the record throws EOFException naming the
 * record type. Strings are read by readChars, which takes the option byte and optional counts
 * before the characters and skips the trailing blocks. Formulas are decoded separately at given
 * offsets by readFormula, through a formula codec that is kept once made.
 */
package com.selnotia.ss;

import com.selnotia.util.ComplexParser;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the fields of one BIFF record held in memory, from its start on, for a book and
 * optionally one of its sheets; numbers are little-endian.
 */
public class BiffReaderBase implements BiffSheetReader
{
	private final Workbook book;
	private final WorksheetImpl sheet;
	private final int type;
	private final byte[] data;
	/**
	 * Exclusive bound in data, offset plus length; every bounds check compares positions against
	 * it.
	 */
	private final int end;
	/** The offset in the data of the next field to read. */
	public int pos;
	private ComplexParser parser;
	private FormulaCodec codec;

	public BiffReaderBase(Workbook book, WorksheetImpl sheet, int type, byte[] data, int offset, int length)
	{
		this.book = book;
		this.sheet = sheet;
		this.type = type;
		this.data = data;
		this.pos = offset;
		this.end = offset + length;
	}

	/**
	 * A reader whose formulas are read by codec, the book's codec that holds the tables of linked
	 * sheets read before this record.
	 */
	public BiffReaderBase(Workbook book, WorksheetImpl sheet, int type, byte[] data, int offset, int length, FormulaCodec codec)
	{
		this(book, sheet, type, data, offset, length);
		this.codec = codec;
	}

	/** The book whose records are read. */
	public Workbook getBook()
	{
		return book;
	}

	/** A text parser of the book's context, made once per reader. */
	public ComplexParser getParser()
	{
		if (parser == null)
			parser = new ComplexParser(book.getContext());
		return parser;
	}

	@Override
	public WorksheetImpl getSource()
	{
		return sheet;
	}

	@Override
	public int getRecordType()
	{
		return type;
	}

	/**
	 * The formula of size bytes of tokens at offset of the record data, for the cell at row and col
	 * of sheet; list is the length of the tokens and the data of their array constants. The read
	 * position does not move; no tokens read as no formula. Without a codec given, one of the
	 * book's formula engine is made.
	 */
	public CellValue readFormula(WorksheetImpl sheet, int row, int col, int offset, int size, int list, int flags) throws IOException
	{
		// offset and end are positions in the whole data array, so offset + list past end means
		// the token block would run beyond the record; size may not exceed list because list
		// covers the tokens plus their constants.
		if (size < 0 || offset < 0 || offset + list > end || size > list)
			throw new EOFException("record 0x" + Integer.toHexString(type) + " ends inside a formula");
		if (size == 0)
			return null;
		// The codec made on first use is kept for every later formula of this reader.
		if (codec == null)
			codec = book.getCalcChain().createEncoder(book, (short) 5, false);
		return codec.parseTokens(data, offset, size, list, sheet, row, col, flags);
	}

	/** The bytes left in the record. */
	public int remaining()
	{
		return end - pos;
	}

	private void need(int count) throws IOException
	{
		// A failed check leaves pos unchanged.
		if (count < 0 || pos + count > end)
			throw new EOFException("record 0x" + Integer.toHexString(type) + " ends before " + count + " more bytes");
	}

	@Override
	public int readCount() throws IOException
	{
		return readUShort();
	}

	@Override
	public int readInt() throws IOException
	{
		need(4);
		// Bytes 01 00 00 80 give 0x80000001, a negative int.
		int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
		pos += 4;
		return v;
	}

	@Override
	public short readShort() throws IOException
	{
		// Bytes FF FF read as 65535 by readUShort, then the cast makes it -1.
		return (short) readUShort();
	}

	@Override
	public int readUShort() throws IOException
	{
		need(2);
		int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
		pos += 2;
		return v;
	}

	@Override
	public byte readByte() throws IOException
	{
		need(1);
		return data[pos++];
	}

	@Override
	public void read(byte[] buffer, int offset, int count) throws IOException
	{
		need(count);
		System.arraycopy(data, pos, buffer, offset, count);
		pos += count;
	}

	@Override
	public void skip(int count) throws IOException
	{
		need(count);
		pos += count;
	}

	@Override
	public String readString() throws IOException
	{
		return readChars(readUShort());
	}

	/**
	 * count characters after an option byte: bit 0 two bytes a character, bit 2 an extension block,
	 * bit 3 formatting runs; the counts of both come before the characters and the blocks after.
	 */
	@Override
	public String readChars(int count) throws IOException
	{
		int options = readByte() & 0xFF;
		// The runs count comes before the extension size, and both come before the characters, so
		// this read order must match the record layout.
		int runs = (options & 8) != 0 ? readUShort() : 0;
		int ext = (options & 4) != 0 ? readInt() : 0;
		boolean wide = (options & 1) != 0;
		// Checked once for all characters: count 3 with bit 0 set needs 6 bytes.
		need(wide ? count * 2 : count);
		char[] chars = new char[count];
		for (int i = 0; i < count; i++) {
			if (wide) {
				chars[i] = (char) ((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
				pos += 2;
			} else
				chars[i] = (char) (data[pos++] & 0xFF);
		}
		// Formatting runs take 4 bytes each and are skipped, then the ext bytes, leaving pos after
		// the whole string.
		skip(runs * 4);
		skip(ext);
		return new String(chars);
	}
}
