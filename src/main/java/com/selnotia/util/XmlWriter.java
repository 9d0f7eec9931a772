package com.selnotia.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

/**
 * Writes XML text to a writer: markup as given, boolean attributes, escaped or raw text, and
 * dates in the form XML schema gives them.
 */
public class XmlWriter
{
   private final Writer out;

   public XmlWriter(Writer out)
   {
      this.out = out;
   }

   /** writes <code>text</code> as it is */
   public void write(String text) throws IOException
   {
      out.write(text);
   }

   /** writes the attribute <code>name</code> as "1" or "0" */
   public void flagAttr(String name, boolean value) throws IOException
   {
      out.write(" " + name + "=\"" + (value ? "1" : "0") + "\"");
   }

   /** writes the attribute only when <code>value</code> differs from the default the schema gives it */
   public void flagAttr(String name, boolean value, boolean defaultValue) throws IOException
   {
      if (value != defaultValue)
         flagAttr(name, value);
   }

   /** writes text content: markup kept as it is when <code>raw</code>, else escaped */
   public void writeText(String text, boolean raw) throws IOException
   {
      out.write(raw ? text : com.selnotia.ss.XmlEscape.escape(text));
   }

   /** the date and time as XML schema writes them, as 2024-01-31T08:30:00 */
   public static String formatDate(Calendar date)
   {
      return DateUtil.format(date);
   }
}
