/*
 * Wraps an XlsxTableReader and passes every read through to it, with one rule added: while keepRaw
 * is set, next skips the data of each record except the one that ends the block. Callers set
 * keepRaw on the begin record and clear it on the end record. open clears it for each new part so
 * that a part cut off inside a block does not affect the next.
 */
package com.selnotia.ss;

import com.selnotia.format.RichText;
import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.spreadsheet.XlsxTableReader;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The records of a binary (xlsb) part as a part reader walks them: the type of the current
 * record, its data read in order, and whole records skipped. Between the begin and end records of
 * a future-record block (keepRaw) each record starts with a header that is passed over.
 */
public class RecordStream
{
	/** set between the begin (35) and end (36) records of a future-record block */
	public boolean keepRaw;
	private final XlsxTableReader in;

	public RecordStream(Workbook book, ObjectFactory refs)
	{
		in = new XlsxTableReader(book, refs instanceof StyleReader ? (StyleReader) refs : null);
	}

	public void open(InputStream stream)
	{
		keepRaw = false;
		in.open(stream);
	}

	/** Moves to the next record; at the end of the part its type is -1. */
	public void next() throws IOException, InvalidArgumentException
	{
		in.nextRecord();
		int type = in.getRecordType();
		// The end record (36) and the end of the part (-1) are not skipped, so the caller still
		// sees them and can clear keepRaw.
		if (keepRaw && type != -1 && type != 36)
			in.skipCurrent();
	}

	public int getRecordType()
	{
		return in.getRecordType();
	}

	/** Passes over what is left of the current record, of type <code>type</code>. */
	public void skip(int type)
	{
		in.skipRecord(type);
	}

	public int readInt() throws InvalidArgumentException
	{
		return in.readInt();
	}

	public short readShort() throws InvalidArgumentException
	{
		return in.readShort();
	}

	public byte readByte() throws InvalidArgumentException
	{
		return in.readByte();
	}

	/** <code>count</code> characters; null for a count of -1. */
	public CharBuffer readString(RichText text, int flags, int count) throws InvalidArgumentException
	{
		return in.readText(text, flags, count);
	}

	/** A string with its length before it; null when the length is -1. */
	public CharBuffer readValue() throws InvalidArgumentException
	{
		return in.readString();
	}
}
