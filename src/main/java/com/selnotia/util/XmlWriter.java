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
   /** the elements opened and not closed yet, innermost last */
   private final java.util.ArrayDeque<String> open = new java.util.ArrayDeque<String>();
   /** whether the start tag of the innermost element still takes attributes */
   private boolean inTag;

   public XmlWriter(Writer out)
   {
      this.out = out;
   }

   /** writes <code>text</code> as it is, after closing a start tag still open */
   public void write(String text) throws IOException
   {
      closeTag();
      out.write(text);
   }

   /** opens an element whose attributes follow */
   public void startElement(String name) throws IOException
   {
      closeTag();
      out.write("<" + name);
      open.push(name);
      inTag = true;
   }

   /** writes the attribute, escaped, unless its value is the default */
   public void stringAttr(String name, String value, String defaultValue) throws IOException
   {
      if (value != null && !value.equals(defaultValue))
         out.write(" " + name + "=\"" + com.selnotia.ss.XmlEscape.escape(value) + "\"");
   }

   /** closes the innermost element, as an empty one when nothing was written in it */
   public void endElement() throws IOException
   {
      String name = open.pop();
      if (inTag)
         out.write("/>");
      else
         out.write("</" + name + ">");
      inTag = false;
   }

   private void closeTag() throws IOException
   {
      if (inTag)
      {
         out.write(">");
         inTag = false;
      }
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
   public void writeText(String text, boolean raw)
   {
      try
      {
         closeTag();
         out.write(raw ? text : com.selnotia.ss.XmlEscape.escape(text));
      }
      catch (IOException e)
      {
         throw new java.io.UncheckedIOException(e);
      }
   }

   /** the date and time as XML schema writes them, as 2024-01-31T08:30:00 */
   public static String formatDate(Calendar date)
   {
      return DateUtil.format(date);
   }
}
