package com.selnotia.ss;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.UnicodeCharSet;

/**
 * Resolves the names that a formula parser does not know itself, such as the fields and items
 * of a pivot cache in a calculated field: parse reads a name at the parser's position and keeps
 * it as an entry, which the formula then refers to by index.
 */
public interface NameResolver
{
	/** Reads a name at the position of <code>parser</code>; false, leaving the position, when there is none. */
	boolean parse(ComplexParser parser) throws InvalidArgumentException;

	/** Flags of the token the last name stands for; 0 when parse found none. */
	short getResultFlags();

	/** The entry the last name was kept as. */
	int getIndex();

	/** The number of entries. */
	int size();

	/** Puts the value of entry <code>i</code> into <code>cell</code>. */
	void setEntryValue(int i, ComplexCell cell);

	/** Writes entry <code>i</code> back as formula text. */
	void writeEntry(int i, UnicodeCharSet charSet, CharBuffer out);

	/** Takes the result of the formula. */
	void setValue(ComplexCell cell);
}
