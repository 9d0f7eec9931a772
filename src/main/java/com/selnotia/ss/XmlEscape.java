/*
 * Escapes XML-special and control characters in a single pass, and copies into a builder only from
 * the first character that needs escaping.
 */
package com.selnotia.ss;

/**
 * Escapes text for XML attribute values and element content.
 */
public final class XmlEscape
{
	private XmlEscape()
	{
	}

	/** The text with &amp;, &lt;, &gt;, quotes written as references and control characters as _xHHHH_; null gives "". */
	public static String escape(String text)
	{
		if (text == null)
			return "";
		StringBuilder b = null;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			String rep;
			switch (c)
			{
				case '&':
					rep = "&amp;";
					break;
				case '<':
					rep = "&lt;";
					break;
				case '>':
					rep = "&gt;";
					break;
				case '"':
					rep = "&quot;";
					break;
				case '\'':
					rep = "&apos;";
					break;
				default:
					// Tab, line feed and carriage return stay as they are; other characters below
					// 0x20 become _xHHHH_, so 0x01 gives _x0001_.
					rep = c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? String.format("_x%04X_", (int)c) : null;
			}
			if (rep != null && b == null)
				b = new StringBuilder(text.length() + 16).append(text, 0, i);
			if (b != null)
			{
				if (rep != null)
					b.append(rep);
				else
					b.append(c);
			}
		}
		// Text with nothing to escape comes back as the same string.
		return b == null ? text : b.toString();
	}
}
