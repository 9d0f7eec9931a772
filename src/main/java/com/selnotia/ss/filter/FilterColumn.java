/*
 * Holds one column's criteria in one of three modes (two comparisons, a list of shown values, or a
 * top or bottom count) and decides for each row whether it stays visible. setCustomFilter and
 * setTop10 clear the other modes first, and addValues clears the operators and the top 10 flag, so
 * the mode is whichever was set last. AutoFilter computes a top 10 bound once per column through
 * limit and passes it, with each cell and its formatted text, to accepts, which branches on the
 * mode.
 */
package com.selnotia.ss.filter;

import java.util.ArrayList;
import java.util.regex.Pattern;

import com.selnotia.ss.Cell;
import com.selnotia.util.CharBuffer;

/**
 * The criteria of one column of an autofilter: up to two comparisons joined by AND or OR, a list
 * of values to show, or the top (bottom) items or percent of the column.
 */
public class FilterColumn
{
	/** Comparison operators, as BIFF and the xlsx reader number them; 0 is no comparison. */
	public static final int NONE = 0, LESS = 1, EQUAL = 2, LESS_EQUAL = 3, GREATER = 4, NOT_EQUAL = 5, GREATER_EQUAL = 6;

	private final int index;
	/**
	 * Index 0 and 1 are the two comparisons, each an operator constant with its operand text; NONE
	 * drops that comparison.
	 */
	private final int[] operators = new int[2];
	private final String[] operands = new String[2];
	private boolean and;
	/** the values shown; null stands for the blank cells */
	private final ArrayList values = new ArrayList();
	/**
	 * Marks the value-list mode; isActive and accepts test this flag rather than the list.
	 */
	private boolean hasValues;
	private boolean top10;
	private boolean top;
	private boolean percent;
	private int count;
	/**
	 * Text of the last shown item's value as read from a file; when it parses as a number, limit
	 * returns it instead of computing a bound.
	 */
	private String threshold;

	FilterColumn(int index)
	{
		this.index = index;
	}

	/** A column with the same criteria. */
	FilterColumn copy()
	{
		FilterColumn c = new FilterColumn(index);
		System.arraycopy(operators, 0, c.operators, 0, 2);
		System.arraycopy(operands, 0, c.operands, 0, 2);
		c.and = and;
		// The copy gets its own list holding the same strings, and its own arrays filled element
		// by element.
		c.values.addAll(values);
		c.hasValues = hasValues;
		c.top10 = top10;
		c.top = top;
		c.percent = percent;
		c.count = count;
		c.threshold = threshold;
		return c;
	}

	/** Index of the column inside the filter range, 0 for its first column. */
	public int getIndex()
	{
		return index;
	}

	/** Sets the two comparisons; an operator of 0 leaves that comparison out. */
	public void setCustomFilter(int operator1, int operator2, String value1, String value2, boolean and)
	{
		clear();
		operators[0] = operator1;
		operators[1] = operator2;
		operands[0] = value1;
		operands[1] = value2;
		this.and = and;
	}

	/**
	 * Adds two values to the list of values shown, as the readers hand them on in pairs: a null
	 * first value stands for the blank cells, a null second value (an odd count) adds nothing.
	 */
	public void addValues(String value1, String value2)
	{
		// Unlike the other setters this does not call clear: earlier values stay and new ones are
		// appended, and operands are kept but unused once the operators are NONE.
		operators[0] = operators[1] = NONE;
		top10 = false;
		hasValues = true;
		values.add(value1);
		if (value2 != null)
			values.add(value2);
	}

	/**
	 * Shows the <code>count</code> top (or bottom) items, or percent of the items when
	 * <code>percent</code> is set; <code>threshold</code> is the value the last shown item has.
	 */
	public void setTop10(String threshold, boolean top, boolean percent, int count)
	{
		clear();
		top10 = true;
		this.threshold = threshold;
		this.top = top;
		this.percent = percent;
		this.count = count;
	}

	/** Whether the column filters anything. */
	public boolean isActive()
	{
		return top10 || hasValues || operators[0] != NONE || operators[1] != NONE;
	}

	public void clear()
	{
		operators[0] = operators[1] = NONE;
		operands[0] = operands[1] = null;
		values.clear();
		hasValues = false;
		top10 = false;
		threshold = null;
	}

	public boolean isAnd()
	{
		return and;
	}

	public int getOperator(int i)
	{
		return operators[i];
	}

	public String getOperand(int i)
	{
		return operands[i];
	}

	public int getValueCount()
	{
		return values.size();
	}

	public String getValue(int i)
	{
		return (String) values.get(i);
	}

	public boolean isTop10()
	{
		return top10;
	}

	public boolean isTop()
	{
		return top;
	}

	public boolean isPercent()
	{
		return percent;
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * The lowest (for bottom items the highest) number a shown item may have among
	 * <code>numbers</code>, the numbers of the column; the stored threshold when there is one.
	 */
	double limit(double[] numbers, int n)
	{
		if (threshold != null) {
			try {
				// A stored threshold wins when it parses; otherwise the bound is computed from the
				// numbers.
				return Double.parseDouble(threshold);
			} catch (NumberFormatException e) {
				// computed below
			}
		}
		// With no numbers the bound sits where no finite number passes: top gives +infinity, so no
		// number is >= it, and bottom gives -infinity.
		if (n == 0)
			return top ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		double[] sorted = java.util.Arrays.copyOf(numbers, n);
		java.util.Arrays.sort(sorted);
		// With 5 numbers sorted 1 to 5, top 2 gives sorted[3] = 4, and 30 percent gives ceil(1.5)
		// = 2 items and the same bound; bottom 2 gives sorted[1] = 2.
		int shown = percent ? (int) Math.ceil(n * count / 100.0) : count;
		// The count is clamped to 1..n, so 0 still shows one item and a count above n shows all of
		// them.
		shown = Math.max(1, Math.min(n, shown));
		return top ? sorted[n - shown] : sorted[shown - 1];
	}

	/**
	 * Whether the row of <code>cell</code> stays shown; <code>text</code> is the cell as shown,
	 * <code>limit</code> the bound of a top 10 criterion.
	 */
	boolean accepts(Cell cell, CharBuffer text, double limit)
	{
		boolean blank = cell == null || cell.isEmpty() || cell.isBlank();
		if (top10) {
			// Blank and text cells never pass a top 10 criterion.
			if (blank || !cell.isNumber())
				return false;
			return top ? cell.getNumber() >= limit : cell.getNumber() <= limit;
		}
		if (hasValues) {
			for (int i = 0; i < values.size(); i++) {
				String v = (String) values.get(i);
				// A null entry matches blank cells only; the others are compared
				// case-insensitively with the formatted text, not the raw value.
				if (v == null ? blank : !blank && v.equalsIgnoreCase(text.toString()))
					return true;
			}
			return false;
		}
		boolean first = compare(operators[0], operands[0], cell, blank, text);
		// When one comparison is NONE the other decides alone; and matters only when both are
		// present.
		if (operators[1] == NONE)
			return first;
		boolean second = compare(operators[1], operands[1], cell, blank, text);
		if (operators[0] == NONE)
			return second;
		return and ? first && second : first || second;
	}

	private static boolean compare(int operator, String operand, Cell cell, boolean blank, CharBuffer text)
	{
		if (operator == NONE)
			return true;
		// c is the sign of cell against operand; an empty operand gives 0 for blank cells and 1
		// otherwise, so = selects blanks and <> selects non-blanks.
		int c;
		// Checks in order: a numeric compare when the operand parses and the cell is a number; an
		// empty operand; = and <> on text by wildcard; other operators reject blank cells and
		// mixed number and text pairs; otherwise case-insensitive text order.
		Double number = parse(operand);
		if (number != null && !blank && cell.isNumber())
			c = Double.compare(cell.getNumber(), number.doubleValue());
		else if (operand == null || operand.length() == 0)
			c = blank ? 0 : 1;
		else if (operator == EQUAL || operator == NOT_EQUAL) {
			boolean match = !blank && wildcard(operand).matcher(text.toString()).matches();
			return operator == EQUAL ? match : !match;
		} else if (blank || number != null || cell.isNumber())
			return false;
		else
			c = text.toString().compareToIgnoreCase(operand);
		// With operand 10 and a cell holding 12, c is Double.compare(12, 10) = 1, so GREATER
		// passes and LESS_EQUAL fails.
		switch (operator) {
		case LESS:
			return c < 0;
		case EQUAL:
			return c == 0;
		case LESS_EQUAL:
			return c <= 0;
		case GREATER:
			return c > 0;
		case NOT_EQUAL:
			return c != 0;
		case GREATER_EQUAL:
			return c >= 0;
		default:
			// An unknown operator passes every cell.
			return true;
		}
	}

	private static Double parse(String s)
	{
		if (s == null)
			return null;
		try {
			// Trims first, so " 12 " counts as the number 12; null and non-numbers give null.
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The criterion text as a pattern: * any run of characters, ? one character, ~ escapes. */
	private static Pattern wildcard(String operand)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < operand.length(); i++) {
			char ch = operand.charAt(i);
			// ~ quotes the next character, so a~*b matches only the literal a*b; a ~ at the very
			// end is quoted as itself.
			if (ch == '~' && i + 1 < operand.length())
				sb.append(Pattern.quote(String.valueOf(operand.charAt(++i))));
			else if (ch == '*')
				sb.append(".*");
			else if (ch == '?')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(ch)));
		}
		// matches() must cover the whole text, so abc matches a* but not b*; DOTALL lets * span
		// line breaks.
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}
}
