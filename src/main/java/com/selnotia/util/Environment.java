/*
 * Finds out which font families are installed and maps a font a book names onto one that is,
 * choosing a family of similar look when the named one is missing. The installed names are read
 * once, on first use, and kept in lowercase so that lookups ignore case.
 */
package com.selnotia.util;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The platform the books are shown on: the font families it has installed, and the installed
 * family that stands in for a font a book names but the platform lacks.
 */
public final class Environment
{
	/**
	 * Volatile, so the double-checked initialize hands other threads a set that is already fully
	 * built.
	 */
	private static volatile Set<String> families;

	/** Families of like metrics tried, in order, for a missing font of each kind. */
	private static final String[] SANS = {"Arial", "Liberation Sans", "Arimo", "Helvetica", "DejaVu Sans", "SansSerif"};
	private static final String[] SERIF = {"Times New Roman", "Liberation Serif", "Tinos", "Times", "DejaVu Serif", "Serif"};
	private static final String[] MONO = {"Courier New", "Liberation Mono", "Cousine", "Courier", "DejaVu Sans Mono", "Monospaced"};

	private Environment()
	{
	}

	/** Reads the installed font families, once. */
	public static void initialize()
	{
		if (families == null)
			synchronized (Environment.class)
			{
				if (families == null)
				{
					Set<String> names = new HashSet<String>();
					for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT))
						names.add(f.toLowerCase(Locale.ROOT));
					families = names;
				}
			}
	}

	public static boolean hasFamily(String family)
	{
		initialize();
		return family != null && families.contains(family.toLowerCase(Locale.ROOT));
	}

	/**
	 * The family to draw a font of the given name with: the name itself when installed, else the
	 * first installed family of like kind (serif, monospaced or sans serif).
	 */
	public static String fontFamily(String family)
	{
		if (hasFamily(family))
			return family;
		String n = family == null ? "" : family.toLowerCase(Locale.ROOT);
		// Substrings pick the kind: "Consolas" counts as monospaced, a name with "serif" but not
		// "sans" as serif, and anything unmatched, null included, as sans serif.
		String[] likes = n.contains("courier") || n.contains("mono") || n.contains("consol") ? MONO
				: n.contains("times") || n.contains("serif") && !n.contains("sans") || n.contains("cambria") || n.contains("georgia") ? SERIF
				: SANS;
		// When no family in the list is installed, the last entry, a logical Java family, is
		// returned anyway.
		return Arrays.stream(likes).filter(Environment::hasFamily).findFirst().orElse(likes[likes.length - 1]);
	}
}
