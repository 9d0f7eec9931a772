/*
 * Bundles the choices a formula writer needs: language, locale, separator tokens, union operator
 * characters and decimal separator, all fixed at construction. forLocale derives the separators
 * from the JDK's decimal separator for the locale, so that arguments are not split by the decimal
 * mark.
 */
package com.selnotia.util;

import java.util.Locale;

/**
 * How formulas are written as text: the language of function names, the locale of numbers and
 * the separators between arguments, array columns and array rows.
 */
public class FormulaOptions
{
	/** Language of the default (English) formula syntax. */
	public static final int DEFAULT_LANGUAGE = 0;

	public final int language;
	public final Locale locale;
	public final NumberPattern argSeparator;
	public final NumberPattern colSeparator;
	public final NumberPattern rowSeparator;
	/** Characters of the union operator. */
	public final char[] unionChars;
	/** Decimal separator used when numbers are written. */
	public final NumberPattern style;
	/** Flag bits the options were asked for with. */
	public final int flags;

	/** English syntax: ',' between arguments and array columns, ';' between array rows. */
	public FormulaOptions()
	{
		this(DEFAULT_LANGUAGE, Locale.US, ',', ',', ';', '.', 0);
	}

	public FormulaOptions(int language, Locale locale, char argSeparator, char colSeparator, char rowSeparator,
			char decimalSeparator, int flags)
	{
		this.language = language;
		this.locale = locale;
		this.argSeparator = new NumberPattern(argSeparator);
		this.colSeparator = new NumberPattern(colSeparator);
		this.rowSeparator = new NumberPattern(rowSeparator);
		// The union operator is the argument separator's character, so it follows it, for example
		// ';' in comma-decimal locales.
		this.unionChars = new char[] { argSeparator };
		this.style = new NumberPattern(decimalSeparator);
		this.flags = flags;
	}

	/** Options for writing formulas in the conventions of a locale (';' where ',' is the decimal separator). */
	public static FormulaOptions forLocale(Locale locale, int flags)
	{
		// Example: Locale.GERMANY has decimal ',', which gives ';' between arguments, '.' between
		// array columns and ';' between rows; Locale.UK has '.', which gives ',' ',' ';'.
		char decimal = java.text.DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
		if (decimal == ',')
			return new FormulaOptions(1, locale, ';', '.', ';', ',', flags);
		return new FormulaOptions(1, locale, ',', ',', ';', decimal, flags);
	}

	public final boolean isDefaultLanguage()
	{
		return language == DEFAULT_LANGUAGE;
	}
}
