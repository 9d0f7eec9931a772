/*
 * Turns the text typed into a cell into a typed constant: parse tries the boolean words, then the
 * error literals, then a number written with the locale's separators and currency, and last a
 * date, a time or both, leaving the result in type, value and format. Symbols come from a
 * FormatTable, or US defaults without one, and the locale's short date pattern fixes the order of
 * day, month and year in numeric dates. Only the results of the last call are kept.
 */
package com.selnotia.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Locale;

/**
 * Reads the text typed into a cell as a constant of the book's locale: its type, its value (a
 * date as a serial day number of the 1900 date system) and the built-in number format it
 * suggests.
 */
final class EntryParser
{
	/** Built-in number formats suggested for what an entry looks like. */
	static final int GENERAL = -1, GROUPED = 3, GROUPED_DECIMALS = 4, CURRENCY = 5, CURRENCY_DECIMALS = 7,
			PERCENT = 9, PERCENT_DECIMALS = 10, SCIENTIFIC = 11, DATE = 14, DAY_MONTH_YEAR = 15, DAY_MONTH = 16,
			MONTH_YEAR = 17, TIME_AM_PM = 18, TIME_SECONDS_AM_PM = 19, TIME = 20, TIME_SECONDS = 21, DATE_TIME = 22;

	/** Error literals in the order of their codes, 1 to 7. */
	static final String[] ERRORS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
	/**
	 * Epoch day of 30 December 1899; the count of days from it equals the 1900 serial from 1 March
	 * 1900 on.
	 */
	private static final long DAY_ZERO = LocalDate.of(1899, 12, 30).toEpochDay();

	private final char decimal, group, dateSep;
	private final String currency;
	private final Locale locale;
	/** Order of day, month and year in a short date of the locale, as 'd', 'M' and 'y'. */
	private final String dateOrder;

	/**
	 * Results of the last parse; read them only after parse returned true, since a failed parse
	 * can leave partial values.
	 */
	byte type;
	double value;
	int format;

	EntryParser(FormatTable symbols)
	{
		if (symbols != null) {
			decimal = symbols.decimalSeparator.symbol;
			group = symbols.groupSeparator.symbol;
			dateSep = symbols.dateSeparator.symbol;
			currency = symbols.currencySymbol.toString();
			locale = symbols.locale;
		} else {
			decimal = '.';
			group = ',';
			dateSep = '/';
			currency = "$";
			locale = Locale.US;
		}
		dateOrder = orderOf(locale);
	}

	private static String orderOf(Locale locale)
	{
		DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		String order = "";
		if (f instanceof SimpleDateFormat) {
			// Keeps the first d, M (a stand-alone L counts as M) and y of the short date pattern,
			// so "dd.MM.yy" gives "dMy"; when one of them is missing, month-day-year is assumed.
			for (char c : ((SimpleDateFormat) f).toPattern().toCharArray()) {
				char k = c == 'd' ? 'd' : c == 'M' || c == 'L' ? 'M' : c == 'y' ? 'y' : 0;
				if (k != 0 && order.indexOf(k) < 0)
					order += k;
			}
		}
		return order.length() == 3 ? order : "Mdy";
	}

	boolean parse(String s)
	{
		if (s.isEmpty())
			return false;
		format = GENERAL;
		if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("FALSE")) {
			type = ComplexCell.BOOLEAN;
			// Matching ignores case, and the length tells the two words apart: 1 for TRUE, 0 for
			// FALSE.
			value = s.length() == 4 ? 1 : 0;
			return true;
		}
		for (int i = 0; i < ERRORS.length; i++) {
			if (ERRORS[i].equalsIgnoreCase(s)) {
				type = ComplexCell.ERROR;
				value = i + 1;
				return true;
			}
		}
		type = ComplexCell.NUMBER;
		// Numbers are tried before dates, so "1.5" is a number, while "3.15.2024" fails as a
		// number, because its second decimal separator is refused, and is then read as a date.
		return parseNumber(s) || parseDateTime(s);
	}

	private boolean parseNumber(String s)
	{
		boolean negative = false, percent = false, money = false;
		if (s.length() > 2 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
			negative = true;
			s = s.substring(1, s.length() - 1).trim();
		}
		if (s.startsWith("-") || s.startsWith("+")) {
			// Signs flip the sign rather than set it, so "(-5)" reads as 5; after a currency
			// symbol a sign may come again, as in "$-5".
			negative ^= s.charAt(0) == '-';
			s = s.substring(1).trim();
		}
		if (!currency.isEmpty() && s.startsWith(currency)) {
			money = true;
			s = s.substring(currency.length()).trim();
		} else if (!currency.isEmpty() && s.endsWith(currency)) {
			money = true;
			s = s.substring(0, s.length() - currency.length()).trim();
		}
		if (money && (s.startsWith("-") || s.startsWith("+"))) {
			negative ^= s.charAt(0) == '-';
			s = s.substring(1).trim();
		}
		if (s.endsWith("%")) {
			percent = true;
			s = s.substring(0, s.length() - 1).trim();
		}
		StringBuilder digits = new StringBuilder();
		boolean grouped = false, decimals = false, exponent = false;
		int lastGroup = -1, intDigits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
				if (!decimals && !exponent)
					intDigits++;
			} else if (c == group && !decimals && !exponent && intDigits > 0) {
				// a group separator must be followed by exactly three digits before the next one
				if (lastGroup >= 0 && intDigits - lastGroup != 3)
					return false;
				lastGroup = intDigits;
				grouped = true;
			} else if (c == decimal && !decimals && !exponent) {
				digits.append('.');
				decimals = true;
			} else if ((c == 'e' || c == 'E') && !exponent && digits.length() > 0 && !money && !percent) {
				digits.append('E');
				exponent = true;
				if (i + 1 < s.length() && (s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+'))
					digits.append(s.charAt(++i));
			} else {
				return false;
			}
		}
		// The last group also needs exactly three digits: "1,234,567" has separators after 1 and 4
		// integer digits and ends at 7, while "12,34" fails since only 2 digits follow.
		if (grouped && intDigits - lastGroup != 3)
			return false;
		String text = digits.toString();
		// Refuses input with no digits, or with an exponent that has no digits, such as "-", "."
		// or "1E+".
		if (text.isEmpty() || text.equals(".") || text.endsWith("E") || text.endsWith("-") || text.endsWith("+"))
			return false;
		double number;
		try {
			number = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return false;
		}
		if (Double.isInfinite(number))
			return false;
		if (percent)
			number /= 100;
		value = negative ? -number : number;
		boolean withDecimals = decimals && text.indexOf('.') < text.length() - 1;
		// Percent comes before currency, currency before exponent and exponent before grouping; a
		// plain number keeps GENERAL. "12.5%" gives 0.125 with PERCENT_DECIMALS.
		if (percent)
			format = withDecimals ? PERCENT_DECIMALS : PERCENT;
		else if (money)
			format = withDecimals ? CURRENCY_DECIMALS : CURRENCY;
		else if (exponent)
			format = SCIENTIFIC;
		else if (grouped)
			format = withDecimals ? GROUPED_DECIMALS : GROUPED;
		return true;
	}

	private boolean parseDateTime(String s)
	{
		int space = s.indexOf(' ');
		String datePart = s, timePart = null;
		// Text that opens like a time is a time only; otherwise the text after the first space is
		// the time when it opens like one, as in "3/15/2024 14:30", and all else is a date only.
		if (looksLikeTime(s)) {
			datePart = null;
			timePart = s;
		} else if (space > 0 && looksLikeTime(s.substring(space + 1).trim())) {
			datePart = s.substring(0, space);
			timePart = s.substring(space + 1).trim();
		}
		double day = 0, time = 0;
		int dateFormat = -1;
		if (datePart != null) {
			int[] ymd = new int[3];
			dateFormat = parseDate(datePart, ymd);
			if (dateFormat < 0)
				return false;
			try {
				// LocalDate refuses dates such as 31 April, which the coarse range checks in
				// parseDate let through.
				day = serial(ymd[0], ymd[1], ymd[2]);
			} catch (DateTimeException e) {
				return false;
			}
		}
		int timeFormat = -1;
		if (timePart != null) {
			double[] t = new double[1];
			timeFormat = parseTime(timePart, t);
			if (timeFormat < 0)
				return false;
			time = t[0];
		}
		value = day + time;
		format = datePart != null ? (timePart != null ? DATE_TIME : dateFormat) : timeFormat;
		return true;
	}

	/** Whether <code>s</code> starts with the hours of a time: one or two digits and a colon. */
	private static boolean looksLikeTime(String s)
	{
		int colon = s.indexOf(':');
		if (colon < 1 || colon > 2)
			return false;
		for (int i = 0; i < colon; i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	/** Serial day number of a date in the 1900 date system, which counts a 29 February 1900. */
	static double serial(int year, int month, int day)
	{
		if (year == 1900 && month == 2 && day == 29)
			return 60;
		long n = LocalDate.of(year, month, day).toEpochDay() - DAY_ZERO;
		// Counted from 30 December 1899, 1 January 1900 is day 2 and 28 February is day 60; dates
		// before 1 March move back one, to serials 1 and 59, leaving 60 for the extra day, and 1
		// March is 61 either way.
		return n < 61 ? n - 1 : n;
	}

	/** Reads a date into year, month and day; returns the format it suggests, or -1. */
	private int parseDate(String s, int[] ymd)
	{
		// Splits on the locale's date separator, '/', '-' and '.'; the limit -1 keeps empty parts,
		// so "3/" has an empty second part that number refuses.
		String[] parts = s.split("[\\" + dateSep + "/\\-.]", -1);
		if (parts.length < 2 || parts.length > 3)
			return -1;
		int thisYear = LocalDate.now().getYear();
		int month = monthOf(parts[parts.length == 3 ? 1 : 0]);
		if (month < 0)
			month = monthOf(parts[1]);
		if (month > 0) {
			// with a month name: d-mmm-yy, d-mmm, mmm-yy or mmm-d
			boolean nameFirst = monthOf(parts[0]) > 0;
			int[] n = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
				n[i] = (nameFirst ? i == 0 : i == 1) ? month : number(parts[i]);
			// For "15-Mar-2024" the name is the middle part: n is [15, 3, 2024] and the date is 15
			// March 2024.
			if (parts.length == 3) {
				ymd[0] = year(n[2]);
				ymd[1] = month;
				ymd[2] = nameFirst ? n[1] : n[0];
				return ymd[2] > 0 && ymd[0] > 0 ? DAY_MONTH_YEAR : -1;
			}
			int other = nameFirst ? n[1] : n[0];
			if (other <= 0)
				return -1;
			// With the name first, a number above 31 can only be a year: "Mar-2024" is 1 March
			// 2024, while "Mar-24" is 24 March of the current year.
			if (nameFirst && other > 31) {
				ymd[0] = year(other);
				ymd[1] = month;
				ymd[2] = 1;
				return MONTH_YEAR;
			}
			ymd[0] = thisYear;
			ymd[1] = month;
			ymd[2] = other;
			return DAY_MONTH;
		}
		int[] n = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			n[i] = number(parts[i]);
			if (n[i] < 0)
				return -1;
		}
		// A four-digit first part is always read as year, month, day, whatever the locale's order.
		if (parts.length == 3 && parts[0].length() == 4) {
			// year first, as in 2024-03-15
			ymd[0] = n[0];
			ymd[1] = n[1];
			ymd[2] = n[2];
			return DATE;
		}
		// With the year removed, order places month and day among two parts: for "dMy",
		// "15/3/2024" gives d = 15, m = 3 and the year from the last part; for a year-first order,
		// month and day shift one part to the right.
		String order = dateOrder.replace("y", "");
		int m = n[order.indexOf('M')], d = n[order.indexOf('d')];
		if (parts.length == 3) {
			int y = n[dateOrder.indexOf('y') == 0 ? 0 : 2];
			if (dateOrder.indexOf('y') == 0) {
				m = n[1 + order.indexOf('M')];
				d = n[1 + order.indexOf('d')];
			}
			ymd[0] = year(y);
		} else {
			ymd[0] = thisYear;
		}
		// Only coarse ranges are checked here; the real length of the month is left to serial.
		if (m < 1 || m > 12 || d < 1 || d > 31)
			return -1;
		ymd[1] = m;
		ymd[2] = d;
		return parts.length == 3 ? DATE : DAY_MONTH;
	}

	/** A two-digit year below 30 falls in the 2000s, others in the 1900s. */
	private static int year(int y)
	{
		if (y < 0)
			return -1;
		// So 24 gives 2024, 95 gives 1995, and a four-digit year stays as it is.
		return y < 30 ? 2000 + y : y < 100 ? 1900 + y : y;
	}

	private static int number(String s)
	{
		s = s.trim();
		// At most four ASCII digits, so parseInt cannot overflow; anything else gives -1.
		if (s.isEmpty() || s.length() > 4)
			return -1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return -1;
		return Integer.parseInt(s);
	}

	/** Month 1 to 12 whose name or short name is <code>s</code>, or -1. */
	private int monthOf(String s)
	{
		s = s.trim();
		if (s.length() < 3)
			return -1;
		java.text.DateFormatSymbols names = java.text.DateFormatSymbols.getInstance(locale);
		String[] full = names.getMonths(), shortNames = names.getShortMonths();
		for (int i = 0; i < 12; i++) {
			if (s.equalsIgnoreCase(full[i]) || s.equalsIgnoreCase(shortNames[i]) || s.equalsIgnoreCase(shortNames[i].replace(".", "")))
				return i + 1;
		}
		return -1;
	}

	/** Reads h:mm[:ss[.fff]] with an optional AM or PM into a fraction of a day; returns the format, or -1. */
	private int parseTime(String s, double[] out)
	{
		boolean am = false, pm = false;
		String u = s.toUpperCase(Locale.ROOT);
		if (u.endsWith("AM") || u.endsWith("PM")) {
			am = u.endsWith("AM");
			pm = !am;
			s = s.substring(0, s.length() - 2).trim();
		} else if (u.endsWith("A") || u.endsWith("P")) {
			am = u.endsWith("A");
			pm = !am;
			s = s.substring(0, s.length() - 1).trim();
		}
		String[] parts = s.split(":", -1);
		if (parts.length < 2 || parts.length > 3)
			return -1;
		int h = number(parts[0]), m = number(parts[1]);
		double sec = 0;
		if (parts.length == 3) {
			try {
				sec = Double.parseDouble(parts[2].replace(decimal, '.'));
			} catch (NumberFormatException e) {
				return -1;
			}
			if (sec < 0 || sec >= 60)
				return -1;
		}
		if (h < 0 || m < 0 || m > 59)
			return -1;
		if (am || pm) {
			if (h < 1 || h > 12)
				return -1;
			// 12 AM becomes hour 0 and 12 PM stays 12; "2:30 PM" is hour 14, giving (50400 + 1800)
			// / 86400 = 0.6041… as the value.
			h = h % 12 + (pm ? 12 : 0);
		}
		out[0] = (h * 3600 + m * 60 + sec) / 86400.0;
		if (am || pm)
			return parts.length == 3 ? TIME_SECONDS_AM_PM : TIME_AM_PM;
		return parts.length == 3 ? TIME_SECONDS : TIME;
	}
}
