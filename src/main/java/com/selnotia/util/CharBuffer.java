/*
 * Keeps text in a char array that at least doubles when full, with length marking how much of it
 * is live. Edits work in place, and only toString builds a String. Appending helpers write
 * numbers, hex, names and format tokens. Search helpers find characters, substrings, control
 * characters and wildcard patterns. Comparisons come in four forms: raw character order,
 * case-blind matching, the book's name rules and locale collation.
 */
package com.selnotia.util;

/**
 * A growable run of characters used to build, edit and compare text without creating strings.
 * The characters are <code>chars[0]</code> to <code>chars[length - 1]</code>.
 */
public class CharBuffer extends MutableConst {
  /**
   * Slots at length and beyond hold leftovers from earlier content, so every reader stops at
   * length.
   */
  public char[] chars;
  public int length;

  public CharBuffer() {
    this(16);
  }

  public CharBuffer(int capacity) {
    // A capacity of zero or less still gets one slot.
    chars = new char[Math.max(capacity, 1)];
  }

  public CharBuffer(String text) {
    // A null text gives an empty buffer.
    this(text != null ? text.length() : 0);
    set(text);
  }

  /** A buffer of its own holding the characters of <code>other</code>. */
  public CharBuffer(CharBuffer other) {
    this(other.length);
    set(other);
  }

  /** A buffer holding <code>count</code> characters of <code>src</code> from <code>start</code> on. */
  public CharBuffer(char[] src, int start, int count) {
    this(count);
    set(src, start, count);
  }

  @Override
  public Mutable newInstance(CopyContext ctx) {
    // The buffer returned is empty but has room for this text, ready for copy to fill.
    return new CharBuffer(length);
  }

  @Override
  public void copy(Const src, CopyContext ctx) {
    // src must be a CharBuffer, or the cast throws.
    copyChars((CharBuffer) src);
  }

  @Override
  public void clear() {
    // The array is kept, so the capacity is reused by later appends.
    length = 0;
  }

  @Override
  public void shrink() {
    // An empty buffer keeps its array, while a non-empty one is cut to exactly length.
    if (chars.length > length && length > 0) {
      char[] c = new char[length];
      System.arraycopy(chars, 0, c, 0, length);
      chars = c;
    }
  }

  @Override
  public boolean isEmpty() {
    return length == 0;
  }

  public final int length() {
    return length;
  }

  public final int size() {
    return length;
  }

  public final int charCount() {
    return length;
  }

  /** Makes room for at least <code>capacity</code> characters, keeping the content. */
  public final void ensureSize(int capacity) {
    if (capacity > chars.length) {
      // Growth at least doubles the array, so a run of appends stays cheap. Needing 17 slots in 16
      // gives 32.
      char[] c = new char[Math.max(capacity, chars.length * 2)];
      System.arraycopy(chars, 0, c, 0, length);
      chars = c;
    }
  }

  /** Uses the buffer as a set of bits, 16 to a character; the length grows to cover the bit. */
  public final void setBit(int bit, boolean on) {
    // bit >> 4 picks the character and bit & 15 the bit within it, so bit 37 is bit 5 of chars[2].
    // Newly covered characters are zeroed because leftovers may sit there.
    int index = bit >> 4;
    if (index >= length) {
      ensureSize(index + 1);
      for (int i = length; i <= index; i++)
        chars[i] = 0;
      length = index + 1;
    }
    if (on)
      chars[index] |= (char) (1 << (bit & 15));
    else
      chars[index] &= (char) ~(1 << (bit & 15));
  }

  public final boolean isBitSet(int bit) {
    int index = bit >> 4;
    // Bits past length read as false.
    return index < length && (chars[index] & (1 << (bit & 15))) != 0;
  }

  /** True when a character needs more than one byte, so the text is stored as UTF-16. */
  public final boolean isWide() {
    for (int i = 0; i < length; i++) {
      // Only characters above 0xFF count, so 'é' (0xE9) alone keeps the text narrow.
      if (chars[i] > 0xFF) return true;
    }
    return false;
  }

  public final char charAt(int index) {
    if (index < 0 || index >= length)
      throw new StringIndexOutOfBoundsException(index);
    return chars[index];
  }

  /** The last character, or 0 when the buffer is empty. */
  public final char lastChar() {
    return length > 0 ? chars[length - 1] : 0;
  }

  public final void removeLast() {
    if (length > 0)
      length--;
  }

  /** Cuts the text to <code>newLength</code> characters, or pads it with spaces up to it. */
  public final void setLength(int newLength) {
    ensureSize(newLength);
    for (int i = length; i < newLength; i++)
      chars[i] = ' ';
    // Spaces pad only when the text grows. A negative length empties the buffer, since ensureSize
    // ignores it.
    length = Math.max(newLength, 0);
  }

  /** Keeps only the characters from <code>start</code> on. */
  public final void keepTail(int start) {
    if (start <= 0)
      return;
    if (start >= length) {
      length = 0;
      return;
    }
    // arraycopy handles the overlapping shift to the front correctly.
    System.arraycopy(chars, start, chars, 0, length - start);
    length -= start;
  }

  /** The characters from <code>start</code> on, as a new buffer. */
  public final CharBuffer substring(int start) {
    CharBuffer b = new CharBuffer(length - start);
    return b.appendChars(chars, start, length - start);
  }

  public CharBuffer append(char c) {
    // The array grows only when every slot is already used.
    if (length == chars.length)
      ensureSize(length + 1);
    chars[length++] = c;
    return this;
  }

  public final CharBuffer appendChar(char c) {
    return append(c);
  }

  /** Appends a null string as nothing. */
  public final CharBuffer append(String s) {
    if (s != null) {
      int n = s.length();
      ensureSize(length + n);
      s.getChars(0, n, chars, length);
      length += n;
    }
    return this;
  }

  public final CharBuffer appendText(String s) {
    return append(s);
  }

  public final CharBuffer appendString(String s) {
    return append(s);
  }

  /**
   * Appends a sheet or book name; in a quoted name each apostrophe is doubled.
   */
  public final CharBuffer appendName(CharSetBase charSet, CharBuffer name, boolean quoted) {
    for (int i = 0; i < name.length; i++) {
      char c = name.chars[i];
      append(c);
      // In a quoted name, O'Neil becomes O''Neil.
      if (quoted && c == '\'')
        append(c);
    }
    return this;
  }

  /** Appends a name; a null name adds nothing. */
  public final CharBuffer appendName(String name) {
    return append(name);
  }

  public final CharBuffer appendRange(String s, int start, int end) {
    ensureSize(length + end - start);
    s.getChars(start, end, chars, length);
    length += end - start;
    return this;
  }

  public final CharBuffer appendChars(char[] src, int start, int count) {
    ensureSize(length + count);
    System.arraycopy(src, start, chars, length, count);
    length += count;
    return this;
  }

  public final CharBuffer appendBuffer(CharBuffer other) {
    return other == null ? this : appendChars(other.chars, 0, other.length);
  }

  public final CharBuffer appendText(CharBuffer other) {
    return appendBuffer(other);
  }

  /** Appends the decimal digits of <code>n</code>, with a leading minus when negative. */
  public final CharBuffer appendNumber(int n) {
    if (n < 0) {
      append('-');
      // Integer.MIN_VALUE has no positive int, so its digits are written directly.
      if (n == Integer.MIN_VALUE)
        return append("2147483648");
      n = -n;
    }
    int start = length;
    // Digits come lowest first and are then reversed: 407 is written as "704", then "407". The
    // do-while loop makes 0 give "0".
    do {
      append((char) ('0' + n % 10));
      n /= 10;
    } while (n != 0);
    reverse(start, length);
    return this;
  }

  /** Appends <code>n</code> with at least <code>width</code> digits, zero padded on the left. */
  public final CharBuffer appendPadded(int n, int width) {
    // The sign is written before the padding, so the zeros fall between sign and digits, and width
    // counts only digits: (-7, 3) gives "-007".
    if (n < 0) {
      append('-');
      n = -n;
    }
    int start = length;
    appendNumber(n);
    while (length - start < width)
      insert('0', start);
    return this;
  }

  /** Appends <code>n</code> in upper-case hexadecimal with at least <code>digits</code> digits. */
  public final CharBuffer appendHex(int n, int digits) {
    int start = length;
    appendHex(n);
    // appendHex(255, 4) gives "00FF".
    while (length - start < digits)
      insert('0', start);
    return this;
  }

  /** Appends <code>n</code> in upper-case hexadecimal, without leading zeros. */
  public final CharBuffer appendHex(int n) {
    int start = length;
    do {
      int d = n & 15;
      append((char) (d < 10 ? '0' + d : 'A' + d - 10));
      // The unsigned shift lets negative numbers end the loop, so -1 gives "FFFFFFFF".
      n >>>= 4;
    } while (n != 0);
    reverse(start, length);
    return this;
  }

  /** Appends the text of a format token: its letters, or its single symbol. */
  public final CharBuffer appendToken(NumberPattern token) {
    // When a token has letters they are written, and its symbol is ignored.
    if (token.letters != null)
      return appendChars(token.letters, 0, token.letters.length);
    return append(token.symbol);
  }

  /** Appends the symbol of <code>token</code> <code>count</code> times, as in "yyyy". */
  public final CharBuffer appendRepeated(NumberPattern token, int count) {
    for (int i = 0; i < count; i++)
      appendToken(token);
    return this;
  }

  /** Appends the next <code>count</code> characters of <code>text</code> and moves past them. */
  public final CharBuffer appendFrom(ComplexParser text, int count) {
    // Reads text.source from text.pos, then moves text.pos past the characters copied.
    appendChars(text.source, text.pos, count);
    text.pos += count;
    return this;
  }

  public final CharBuffer insert(char c, int index) {
    ensureSize(length + 1);
    // The tail shifts right by one to open the slot at index.
    System.arraycopy(chars, index, chars, index + 1, length - index);
    chars[index] = c;
    length++;
    return this;
  }

  public final CharBuffer insert(String s, int index) {
    int n = s.length();
    ensureSize(length + n);
    System.arraycopy(chars, index, chars, index + n, length - index);
    s.getChars(0, n, chars, index);
    length += n;
    return this;
  }

  /** Replaces the content by <code>s</code>; a null string leaves the buffer empty. */
  public final void set(String s) {
    length = 0;
    append(s);
  }

  public final void setText(String s) {
    set(s);
  }

  public final void assign(String s) {
    set(s);
  }

  public final void assign(CharBuffer other) {
    copyChars(other);
  }

  public final void set(CharBuffer other) {
    copyChars(other);
  }

  public final void set(char[] src, int start, int count) {
    length = 0;
    appendChars(src, start, count);
  }

  /** Makes this buffer hold the same characters as <code>src</code>. */
  public final void copyChars(CharBuffer src) {
    if (src == this)
      return;
    length = 0;
    if (src != null)
      appendChars(src.chars, 0, src.length);
  }

  public final boolean sameChars(CharBuffer other) {
    // other must not be null here, while contentEquals returns false for null.
    if (other.length != length)
      return false;
    for (int i = 0; i < length; i++)
      if (chars[i] != other.chars[i])
        return false;
    return true;
  }

  public final boolean contentEquals(CharBuffer other) {
    return other != null && sameChars(other);
  }

  /** Equal ignoring case, the way names are matched. */
  public final boolean matches(CharBuffer other) {
    if (other.length != length)
      return false;
    for (int i = 0; i < length; i++)
      if (!sameLetter(chars[i], other.chars[i]))
        return false;
    return true;
  }

  public final boolean matches(String s) {
    if (s == null || s.length() != length)
      return false;
    for (int i = 0; i < length; i++)
      if (!sameLetter(chars[i], s.charAt(i)))
        return false;
    return true;
  }

  static boolean sameLetter(char a, char b) {
    // Checking both the upper and the lower forms matches letters whose case pairs agree in only
    // one direction.
    return a == b || Character.toUpperCase(a) == Character.toUpperCase(b)
        || Character.toLowerCase(a) == Character.toLowerCase(b);
  }

  /**
   * Compares with <code>other</code> in the collation of the context's locale; with
   * <code>ignoreCase</code> upper and lower case are taken as equal.
   */
  public final int compare(LockingContext context, CharBuffer other, boolean ignoreCase) {
    // A null context collates by the root locale. A new Collator is made on every call.
    java.util.Locale locale = context != null ? context.getLocaleInfo().locale : java.util.Locale.ROOT;
    java.text.Collator collator = java.text.Collator.getInstance(locale);
    // SECONDARY strength ignores case but still separates accents, while TERTIARY also separates
    // case.
    collator.setStrength(ignoreCase ? java.text.Collator.SECONDARY : java.text.Collator.TERTIARY);
    int c = collator.compare(toString(), other.toString());
    // When case counts and the collator still calls the texts equal, raw character order decides,
    // so only identical texts give 0.
    return c != 0 || ignoreCase ? c : compare(other);
  }

  /**
   * Position of the first line break or other control character at or after <code>from</code>,
   * which a field of delimited text must be quoted for; -1 when there is none.
   */
  public final int indexOfQuotable(int from) {
    for (int i = Math.max(from, 0); i < length; i++)
      if (chars[i] < ' ' && chars[i] != '\t')
        return i;
    return -1;
  }

  /** Position of the first <code>c</code> at or after <code>from</code>, or -1. */
  public final int find(int from, char c) {
    for (int i = Math.max(from, 0); i < length; i++)
      if (chars[i] == c)
        return i;
    return -1;
  }

  /** The first line break at or after <code>from</code>, or -1. */
  public final int find(int from) {
    return find(from, '\n');
  }

  public final int indexOf(int from, char c) {
    return find(from, c);
  }

  /** Position of the first occurrence of <code>text</code> at or after <code>from</code>, or -1. */
  public final int find(int from, CharBuffer text) {
    // This is the last start at which text still fits. A longer text makes it negative, and the
    // result is -1.
    int last = length - text.length;
    outer: for (int i = Math.max(from, 0); i <= last; i++) {
      for (int j = 0; j < text.length; j++)
        if (chars[i + j] != text.chars[j])
          continue outer;
      return i;
    }
    return -1;
  }

  public final void ensureCapacity(int capacity) {
    ensureSize(capacity);
  }

  /** The character at <code>index</code> as a number. */
  public final int codeAt(int index) {
    return charAt(index);
  }

  /** Puts <code>c</code> at <code>index</code>; an index at the end appends it. */
  public final void putChar(int index, char c) {
    // Only an index equal to the length appends. Any index beyond it throws.
    if (index == length)
      append(c);
    else
      chars[checkIndex(index)] = c;
  }

  private int checkIndex(int index) {
    if (index < 0 || index >= length)
      throw new StringIndexOutOfBoundsException(index);
    return index;
  }

  /** Removes the characters from <code>start</code> up to, not including, <code>end</code>. */
  public final void delete(int start, int end) {
    // An end past the text is cut to length, and a start past that end throws.
    end = Math.min(end, length);
    if (start < 0 || start > end)
      throw new StringIndexOutOfBoundsException(start);
    System.arraycopy(chars, end, chars, start, length - end);
    length -= end - start;
  }

  /** Cuts the text to at most <code>max</code> characters. */
  public final void limit(int max) {
    // A negative max empties the buffer.
    if (length > max)
      length = Math.max(max, 0);
  }

  /** Keeps the first <code>count</code> characters. */
  public final void keepLeft(int count) {
    limit(count);
  }

  /** Keeps the last <code>count</code> characters. */
  public final void keepRight(int count) {
    // "abcdef" with count 2 keeps "ef". A count of length or more keeps everything, since keepTail
    // ignores starts of 0 or less.
    keepTail(length - Math.max(count, 0));
  }

  /** True when the text is exactly <code>s</code>. */
  public final boolean isEqual(String s) {
    if (s == null || s.length() != length)
      return false;
    for (int i = 0; i < length; i++)
      if (chars[i] != s.charAt(i))
        return false;
    return true;
  }

  public final CharBuffer appendRaw(String s) {
    return append(s);
  }

  public final CharBuffer appendRaw(char c) {
    return append(c);
  }

  /** Appends the decimal digits of <code>n</code>. */
  public final CharBuffer append(int n) {
    return appendNumber(n);
  }

  public final void init() {
    clear();
  }

  /** Removes leading and trailing spaces. */
  public final void trimSpaces() {
    int end = length;
    // Trailing spaces go first, so the shift in keepTail moves fewer characters. A text of only
    // spaces ends empty, and tabs are kept.
    while (end > 0 && chars[end - 1] == ' ')
      end--;
    length = end;
    int start = 0;
    while (start < length && chars[start] == ' ')
      start++;
    keepTail(start);
  }

  private void reverse(int start, int end) {
    for (int i = start, j = end - 1; i < j; i++, j--) {
      char t = chars[i];
      chars[i] = chars[j];
      chars[j] = t;
    }
  }

  /**
   * Orders the text as the names of <code>book</code> are matched: 0 when it matches
   * <code>other</code> ignoring case, else by characters ignoring case; a missing text comes last.
   */
  public final int compare(Workbook book, CharBuffer other) {
    // A missing other returns -1, so it sorts after this text.
    if (other == null)
      return -1;
    // The book's name rule decides equality, and case-blind character order decides the rest,
    // reduced to -1, 0 or 1.
    if (book.matchesNames(toString(), other.toString()))
      return 0;
    return Integer.signum(toString().compareToIgnoreCase(other.toString()));
  }

  /**
   * 0 when the texts are equal, ignoring case when asked as the names of <code>book</code> are
   * matched; otherwise the order of the two texts, a missing text coming last.
   */
  public final int compareWith(Workbook book, CharBuffer other, boolean ignoreCase) {
    if (ignoreCase)
      return compare(book, other);
    if (other == null)
      return -1;
    return Integer.signum(compare((Const) other));
  }

  @Override
  public int compare(Const other) {
    CharBuffer o = (CharBuffer) other;
    // The first differing character decides, and otherwise the shorter text comes first: "ab"
    // before "abc" gives -1.
    int n = Math.min(length, o.length);
    for (int i = 0; i < n; i++)
      if (chars[i] != o.chars[i])
        return chars[i] - o.chars[i];
    return length - o.length;
  }

  @Override
  public boolean equals(Const other) {
    // This overloads Const's equals and is not Object.equals, so hash-based collections do not use
    // it.
    return other instanceof CharBuffer && sameChars((CharBuffer) other);
  }

  @Override
  public String toString() {
    return new String(chars, 0, length);
  }

  /**
   * Finds the first match of <code>pattern</code> (from its character <code>patternStart</code> on)
   * at or after <code>start</code>. With wildcards, '?' matches any one character, '*' any run of
   * characters, the shortest that lets the rest match, and '~' makes the next wildcard literal.
   * Letters of <code>charSet</code> match in either case when <code>ignoreCase</code> is set.
   *
   * @param matchLength if not null, receives in its first element the number of characters matched
   * @return the position of the match, or -1
   */
  public final int search(CharSetBase charSet, int start, CharBuffer pattern, int patternStart, boolean ignoreCase,
      boolean wildcards, int[] matchLength) {
    // pos goes up to length inclusive, so a pattern that can match nothing, such as "*", is still
    // found at the end. The first position that matches wins.
    for (int pos = start; pos <= length; pos++) {
      int end = matchAt(charSet, pos, pattern, patternStart, ignoreCase, wildcards);
      if (end >= 0) {
        if (matchLength != null)
          matchLength[0] = end - pos;
        return pos;
      }
    }
    return -1;
  }

  /** End of the match of the pattern from p on, starting at position pos; -1 when none. */
  private int matchAt(CharSetBase charSet, int pos, CharBuffer pattern, int p, boolean ignoreCase, boolean wildcards) {
    char[] pc = pattern.chars;
    int plen = pattern.length;
    while (p < plen) {
      char c = pc[p];
      if (wildcards && c == '*') {
        // Ends are tried shortest first. "a*c" in "abcbc" matches "abc" with length 3, not the
        // whole text.
        for (int end = pos; end <= length; end++) {
          int r = matchAt(charSet, end, pattern, p + 1, ignoreCase, wildcards);
          if (r >= 0)
            return r;
        }
        return -1;
      }
      // Text running out while pattern characters other than '*' remain means no match.
      if (pos >= length)
        return -1;
      if (wildcards && c == '?') {
        pos++;
        p++;
        continue;
      }
      // '~' escapes only '*', '?' or '~'. Before any other character it is a literal tilde, so
      // "~*" matches a literal '*'.
      if (wildcards && c == '~' && p + 1 < plen && (pc[p + 1] == '*' || pc[p + 1] == '?' || pc[p + 1] == '~'))
        c = pc[++p];
      char a = chars[pos];
      // Case is ignored only when charSet counts both characters as letters.
      if (a != c && !(ignoreCase && charSet.isLetter(a) && charSet.isLetter(c)
          && (Character.toUpperCase(a) == Character.toUpperCase(c) || Character.toLowerCase(a) == Character.toLowerCase(c))))
        return -1;
      pos++;
      p++;
    }
    // The result is the position just past the match, and search subtracts the start from it to
    // get the length.
    return pos;
  }
}
