/*
 * Holds one spreadsheet value in three public fields: a type tag, a double shared by numbers,
 * booleans and error codes, and a text buffer. The value setters write all three fields together,
 * so a stale number or text does not survive a change of type. copyBase, by contrast, shares the
 * source's text buffer rather than copying it. The class also parses typed entries and error
 * literals, packs numbers into RK form, writes raw doubles, compares and orders values for
 * sorting, and appends their display text.
 */
package com.selnotia.util;

/**
 * A single cell value: empty, number, text, boolean or error, with the number, the boolean (as 0
 * or 1) and the error code all held in <code>value</code> and the characters of a text in
 * <code>text</code>.
 */
public class ComplexCell extends MutableConst
{
	/** No value at all. */
	public static final byte EMPTY = 0;
	public static final byte NUMBER = 1;
	public static final byte TEXT = 2;
	public static final byte BOOLEAN = 3;
	/** An error; <code>value</code> holds its code (1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!, 5 #NAME?, 6 #NUM!, 7 #N/A). */
	public static final byte ERROR = 4;
	/** A blank that takes part in a calculation, such as an omitted argument. */
	public static final byte BLANK = 7;
	/** A value that stands for something the calculation could not produce. */
	public static final byte SPECIAL = 8;

	/**
	 * One of the constants above; it decides how value and text are read.
	 */
	public byte type;
	public double value;
	/**
	 * Left null by every setter that makes a non-text value. setKind and setType change only the
	 * tag and leave it as it was.
	 */
	public CharBuffer text;
	/** Position of this value in the series or list that holds it. */
	public int index;

	public ComplexCell()
	{
	}

	public ComplexCell(byte type, double value)
	{
		this.type = type;
		this.value = value;
	}

	public ComplexCell(ComplexCell source)
	{
		// index is not taken over by the copy, so it keeps its default of 0.
		copyBase(source);
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new ComplexCell();
	}

	@Override
	public void copy(Const other, CopyContext ctx)
	{
		copyBase((ComplexCell) other);
	}

	/** Takes over type, number and text of <code>source</code>; a null source empties this value. */
	public void copyBase(ComplexCell source)
	{
		if (source == null) {
			clear();
			return;
		}
		type = source.type;
		value = source.value;
		// Copies the reference, not the characters, so both values share one buffer. index is left
		// as it was.
		text = source.text;
	}

	public final void copyFrom(ComplexCell source)
	{
		copyBase(source);
	}

	public final void set(ComplexCell source)
	{
		copyBase(source);
	}

	public final void setFromCell(ComplexCell source)
	{
		copyBase(source);
	}

	/** Sets all three parts at once; the text is only kept for a text value. */
	public void assign(int kind, CharBuffer chars, double number)
	{
		type = (byte) kind;
		value = number;
		// Dropping chars for other kinds keeps a non-text value from carrying a buffer, e.g.
		// assign(BOOLEAN, buf, 1) leaves text null.
		text = kind == TEXT ? chars : null;
	}

	@Override
	public void clear()
	{
		type = EMPTY;
		value = 0;
		text = null;
	}

	/** makes the cell hold nothing: no value, no text */
	public final void setEmpty()
	{
		clear();
	}

	public final void setBlank()
	{
		type = BLANK;
		value = 0;
		text = null;
	}

	public final int getType()
	{
		return type;
	}

	public final void setKind(int kind)
	{
		type = (byte) kind;
	}

	public final void setType(int kind)
	{
		type = (byte) kind;
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public boolean isEmpty()
	{
		return type == EMPTY;
	}

	public final boolean isBlank()
	{
		return type == BLANK;
	}

	public final boolean isNumber()
	{
		return type == NUMBER;
	}

	/** A number or a boolean, the two kinds whose value is a number. */
	public final boolean isNumeric()
	{
		return type == NUMBER || type == BOOLEAN;
	}

	public final boolean isText()
	{
		return type == TEXT;
	}

	public final boolean isString()
	{
		return type == TEXT;
	}

	public final boolean isDouble()
	{
		return type == NUMBER;
	}

	public final boolean isBoolean()
	{
		return type == BOOLEAN;
	}

	public final boolean isError()
	{
		return type == ERROR;
	}

	public boolean isSpecial()
	{
		return type == SPECIAL;
	}

	public final double getNumber()
	{
		return value;
	}

	public final double doubleValue()
	{
		return value;
	}

	public final boolean getBoolean()
	{
		return value != 0;
	}

	public final short getError()
	{
		return (short) value;
	}

	public final int getErrorCode()
	{
		return (int) value;
	}

	public final void setNumber(double number)
	{
		type = NUMBER;
		value = number;
		text = null;
	}

	public final void setValue(double number)
	{
		setNumber(number);
	}

	public final void setInteger(int number)
	{
		setNumber(number);
	}

	public final void setBoolean(boolean b)
	{
		type = BOOLEAN;
		value = b ? 1 : 0;
		text = null;
	}

	public final void setError(int code)
	{
		type = ERROR;
		value = code;
		text = null;
	}

	public final void setText(CharBuffer chars)
	{
		type = TEXT;
		value = 0;
		text = chars;
	}

	/**
	 * Makes this an empty text value and returns its buffer to be filled. The buffer is a fresh
	 * one, so a text taken over from another value by copyBase is never changed through it.
	 */
	public final CharBuffer prepareString(int capacity)
	{
		type = TEXT;
		value = 0;
		text = new CharBuffer(capacity);
		return text;
	}

	public final CharBuffer resetText(int capacity)
	{
		return prepareString(capacity);
	}

	public final void setText(String chars)
	{
		setText(new CharBuffer(chars));
	}

	/** Makes this a text value holding the characters <code>source</code> has still to read. */
	public final void setText(ComplexParser source)
	{
		// Copies the characters still unread, from pos to end, so this text stays the same when
		// the parser is reused. The parser's position is not moved.
		CharBuffer chars = new CharBuffer(source.end - source.pos);
		chars.appendChars(source.source, source.pos, source.end - source.pos);
		setText(chars);
	}

	/** Whether this holds a value, as opposed to nothing at all. */
	public boolean hasValue()
	{
		return type != EMPTY;
	}

	/** The style the value is shown with; a plain value has none and shows in the general format. */
	public FormatStyle getStyle()
	{
		return null;
	}

	/** Whether the value follows its inputs when they change; a plain value has no inputs. */
	public boolean isAutoRecalc()
	{
		return false;
	}

	/**
	 * Reads the rest of an entry typed into a cell as a constant: TRUE or FALSE, an error such as #N/A, a
	 * number (with sign or parentheses, group separators, exponent, percent or currency sign), a
	 * time, a date or a date with a time, with the separators, currency and date order of the
	 * book's locale. On success this value holds the constant and <code>refs[0]</code> the
	 * built-in number format the entry suggests, or -1 for none.
	 *
	 * @return false, leaving this value unchanged, when the entry is none of these
	 */
	public final boolean parseValue(Workbook book, ComplexParser source, int[] refs)
	{
		// A null book gives the entry parser no format factory.
		EntryParser p = new EntryParser(book != null ? book.getFormatFactory() : null);
		// The unread part is trimmed and handed over whole. The read position of source is not
		// moved, whether or not the parse succeeds.
		if (!p.parse(new String(source.source, source.pos, source.end - source.pos).trim()))
			return false;
		type = p.type;
		value = p.value;
		text = null;
		refs[0] = p.format;
		return true;
	}

	/**
	 * Puts the number into <code>rk[0]</code> in the compact RK form of binary files, when it fits:
	 * as a 30-bit integer or as the upper 30 bits of the double, either possibly scaled by 100
	 * (bit 0 set for the scaling, bit 1 for the integer form).
	 *
	 * @return false, leaving rk unchanged, when the number has no exact RK form
	 */
	public final boolean getRk(int[] rk)
	{
		// Only plain numbers have an RK form; booleans and errors are refused.
		if (type != NUMBER)
			return false;
		for (int scaled = 0; scaled < 2; scaled++) {
			double d = scaled == 0 ? value : value * 100;
			// The scaled try is dropped when dividing back by 100 does not give the exact value,
			// since a reader would divide by 100 and get a different number.
			if (scaled == 1 && d / 100 != value)
				break;
			// Integer form: the value must be whole and within the signed 30-bit range, because it
			// is shifted left by 2 to make room for the flag bits. E.g. 3 gives (3 << 2) | 2 = 14,
			// and a scaled 1234 gives (1234 << 2) | 2 | 1 = 4939.
			if (d == Math.rint(d) && d >= -(1 << 29) && d < (1 << 29)) {
				rk[0] = ((int) d << 2) | 2 | scaled;
				return true;
			}
			long bits = Double.doubleToLongBits(d);
			// Double form: only the top 30 bits of the double may be set, because the low 32 bits
			// are dropped and the two lowest bits of the upper word are taken by the flags. E.g.
			// 1.5 has the bits 0x3FF8000000000000, so rk becomes 0x3FF80000.
			if ((bits & 0x3FFFFFFFFL) == 0) {
				int high = (int) (bits >>> 32);
				// A scaled double form is kept only when the kept bits, divided by 100, give back
				// the exact value.
				if (scaled == 0 || Double.longBitsToDouble((long) high << 32) / 100 == value) {
					rk[0] = high | scaled;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads an error literal such as #N/A at the read position of <code>lexer</code>, in any case.
	 * When one is there, this becomes that error and the lexer moves past it.
	 */
	public final boolean parseErrorCode(ComplexParser lexer)
	{
		// Names are tried in ERRORS order and the first that fits wins. Its position i becomes
		// error code i + 1.
		for (int i = 0; i < EntryParser.ERRORS.length; i++) {
			String name = EntryParser.ERRORS[i];
			int n = name.length();
			if (lexer.end - lexer.pos < n)
				continue;
			int k = 0;
			// Compares against the preparsed tokens, in which ASCII lower-case letters are already
			// upper case. So #n/a matches a name written in capitals as #N/A would.
			while (k < n && lexer.tokens[lexer.pos + k] == name.charAt(k))
				k++;
			if (k == n) {
				lexer.pos += n;
				setError(i + 1);
				return true;
			}
		}
		return false;
	}

	/** Writes the number as an 8-byte IEEE double, low byte first, at <code>offset</code>. */
	public final void writeNumber(byte[] b, int offset)
	{
		long bits = Double.doubleToLongBits(value);
		// Eight bytes, lowest first: each step stores the low byte, then shifts the bits right by
		// 8.
		for (int i = 0; i < 8; i++, bits >>>= 8)
			b[offset + i] = (byte) bits;
	}

	@Override
	public boolean equals(Const other)
	{
		if (!(other instanceof ComplexCell))
			return false;
		ComplexCell that = (ComplexCell) other;
		if (type != that.type)
			return false;
		// Texts compare by their characters with case included, unlike compare, which ignores
		// case.
		if (type == TEXT)
			return String.valueOf(text).equals(String.valueOf(that.text));
		// Empty and blank values are equal whatever their number. Numbers, booleans, errors and
		// special values compare with ==, so a NaN value never equals itself.
		return type == EMPTY || type == BLANK || value == that.value;
	}

	/**
	 * Orders values as a sort does: numbers, then texts, then booleans, then errors, then empty
	 * values; numbers by value, texts ignoring case.
	 */
	@Override
	public int compare(Const other)
	{
		// Throws ClassCastException when other is not a ComplexCell.
		ComplexCell that = (ComplexCell) other;
		int r1 = rank(), r2 = that.rank();
		if (r1 != r2)
			return r1 < r2 ? -1 : 1;
		if (type == TEXT)
			return Integer.signum(String.valueOf(text).compareToIgnoreCase(String.valueOf(that.text)));
		// Empty and blank values stop here as equal. A special value falls through to a numeric
		// comparison.
		if (type == EMPTY || type == BLANK)
			return 0;
		return Double.compare(value, that.value);
	}

	private int rank()
	{
		switch (type) {
		case NUMBER:
			return 0;
		case TEXT:
			return 1;
		case BOOLEAN:
			return 2;
		case ERROR:
			return 3;
		// EMPTY, BLANK and SPECIAL share the last rank, so they sort after errors.
		default:
			return 4;
		}
	}

	/**
	 * Appends the value as a cell shows it where a format asks for its text: the characters of a
	 * text, the book's TRUE or FALSE, a number in general form with the decimal separator of
	 * <code>symbols</code>; an empty value adds nothing.
	 */
	public void appendText(CharBuffer out, Workbook book, FormatTable symbols)
	{
		switch (type) {
		case TEXT:
			out.appendBuffer(text);
			break;
		// Takes the TRUE and FALSE texts from the book, unlike toString, which always uses the
		// fixed words TRUE and FALSE.
		case BOOLEAN:
			(value != 0 ? book.trueValue : book.falseValue).appendTo(out);
			break;
		case NUMBER:
			book.formatValue(value, out, symbols.decimalSeparator);
			break;
		case ERROR:
			// Errors use toString, so they show the same name in any locale.
			out.append(toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Appends the value as a cell shows it, with the TRUE and FALSE texts and the decimal
	 * separator of <code>book</code>; an empty value adds nothing.
	 */
	public void appendTo(CharBuffer out, LockingContext book)
	{
		switch (type) {
		case TEXT:
			out.appendBuffer(text);
			break;
		case BOOLEAN:
			(value != 0 ? book.trueValue : book.falseValue).appendTo(out);
			break;
		case NUMBER:
			// Numbers go through the context's scratch formatter with the locale's decimal
			// separator.
			book.scratch.format(value, out, book.getLocaleInfo().decimalSeparator);
			break;
		case ERROR:
			out.append(toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the value in the general format of <code>book</code> after the text in
	 * <code>buf</code>; false, writing nothing, for an empty or blank value.
	 */
	public boolean format(CharBuffer buf, Workbook book)
	{
		if (type == EMPTY || type == BLANK)
			return false;
		appendText(buf, book, book.getFormatFactory());
		return true;
	}

	@Override
	public String toString()
	{
		switch (type) {
		case NUMBER:
			return Double.toString(value);
		case TEXT:
			return String.valueOf(text);
		case BOOLEAN:
			return value != 0 ? "TRUE" : "FALSE";
		case ERROR:
			// Codes from 1 to the length of ERRORS name an entry, e.g. 3 gives ERRORS[2]. Any
			// other code is shown as # followed by its number, e.g. #9.
			return value >= 1 && value <= EntryParser.ERRORS.length ? EntryParser.ERRORS[(int) value - 1] : "#" + (int) value;
		default:
			return "";
		}
	}
}
