/*
 * Declares the sequential field reads a record parser uses, each moving past what it reads.
 */
package com.selnotia.ss;

import java.io.IOException;

/**
 * Reads the fields of the current record of a binary (BIFF) stream, from its start on; numbers
 * are little-endian.
 */
public interface BiffSheetReader
{
	/** The sheet whose records are read; null while the book's own records are read. */
	WorksheetImpl getSource();

	/** The type of the current record. */
	int getRecordType();

	/** A count of entries that follow, as a 16-bit value. */
	int readCount() throws IOException;

	/**
	 * Four bytes as a signed 32-bit value.
	 */
	int readInt() throws IOException;

	/**
	 * Two bytes as a signed value, -32768 to 32767.
	 */
	short readShort() throws IOException;

	/**
	 * Two bytes as an unsigned value, 0 to 65535.
	 */
	int readUShort() throws IOException;

	byte readByte() throws IOException;

	/** Copies the next count bytes into buffer from offset on. */
	void read(byte[] buffer, int offset, int count) throws IOException;

	/**
	 * Moves past count bytes without reading them.
	 */
	void skip(int count) throws IOException;

	/** A string with its length and option byte in front. */
	String readString() throws IOException;

	/** count characters after an option byte that tells whether they take one or two bytes. */
	String readChars(int count) throws IOException;
}
