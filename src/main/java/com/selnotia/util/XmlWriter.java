/*
 * Streams XML to a Writer while tracking the stack of open elements and whether the current start
 * tag is still open. Attributes go into that open tag, and the first content or child closes it
 * with ">". Calls must come in the order startElement, attributes, content, then endElement,
 * properly nested. endElement writes "/>" when nothing came in between. write and the flagAttr
 * methods throw IOException, while the other methods wrap write failures in UncheckedIOException.
 */
package com.selnotia.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Writes XML text to a writer: markup as given, boolean attributes, escaped or raw text, and
 * dates in the form XML schema gives them.
 */
public class XmlWriter
{
   private final Writer out;
   /** the elements open by startElement, innermost first */
   private final ArrayDeque<String> open = new ArrayDeque<>();
   /** true while the start tag of the innermost element still takes attributes */
   private boolean inStartTag;

   public XmlWriter(Writer out)
   {
      this.out = out;
   }

   /** writes <code>text</code> as it is, after closing a start tag still open */
   public void write(String text) throws IOException
   {
      finishStartTag();
      out.write(text);
   }

   /** writes the attribute <code>name</code> as "1" or "0" */
   public void flagAttr(String name, boolean value) throws IOException
   {
      // Writes straight to the writer without closing the start tag, so it belongs only right
      // after startElement or other attributes.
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
      finishStartTag();
      put(raw ? text : com.selnotia.ss.XmlEscape.escape(text));
   }

   private void put(String text)
   {
      // Wraps a writer failure as unchecked, so the element and text methods need no throws
      // clause.
      try {
         out.write(text);
      }
      catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private void finishStartTag()
   {
      if (inStartTag) {
         put(">");
         inStartTag = false;
      }
   }

   /** opens the element <code>name</code>; its attributes follow, then its content and endElement */
   public void startElement(String name)
   {
      finishStartTag();
      put("<" + name);
      open.push(name);
      inStartTag = true;
   }

   /** writes an attribute of the element just started; a null value writes none */
   public void attribute(String name, String value)
   {
      // The value is escaped here; the name is written as given.
      if (value != null)
         put(" " + name + "=\"" + com.selnotia.ss.XmlEscape.escape(value) + "\"");
   }

   public void attribute(String name, int value)
   {
      attribute(name, String.valueOf(value));
   }

   /** writes the attribute, escaped, unless its value is the default */
   public void attribute(String name, String value, String defaultValue)
   {
      attributeWithDefault(name, value, defaultValue);
   }

   /** writes a boolean attribute as 1 or 0 */
   public void attribute(String name, boolean value)
   {
      attribute(name, value ? "1" : "0");
   }

   /** writes the element <code>name</code> with <code>text</code>, escaped, as its content */
   public void element(String name, String text)
   {
      startElement(name);
      // The text is escaped once here, and writeText(String) writes it without escaping it again.
      writeText(com.selnotia.ss.XmlEscape.escape(text));
      endElement();
   }

   /** writes XML the caller made, as it is, after closing a start tag still open */
   public void writeRaw(String xml)
   {
      finishStartTag();
      put(xml);
   }

   /** writes a fragment of XML as it is; without <code>trusted</code> it is checked to be well formed first */
   public void writeFragment(String xml, boolean trusted)
   {
      if (!trusted) {
         try {
            // The fragment is wrapped in a root element before parsing, so several top-level
            // elements or bare text pass the check; the parse result is discarded, and only a
            // failure matters.
            javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                  .parse(new org.xml.sax.InputSource(new java.io.StringReader("<r>" + xml + "</r>")));
         }
         catch (Exception e) {
            throw new IllegalArgumentException("not well-formed XML: " + e.getMessage(), e);
         }
      }
      writeRaw(xml);
   }

   /** writes the attribute, escaped, unless its value is the default */
   public void stringAttr(String name, String value, String defaultValue)
   {
      attributeWithDefault(name, value, defaultValue);
   }

   /** writes the attribute only when <code>value</code> is not the default the schema gives it */
   public void attributeWithDefault(String name, double value, double defaultValue)
   {
      // Whole numbers are written without a fraction, so 3.0 gives "3" and 2.5 gives "2.5"; NaN
      // never equals the default, so it is always written.
      if (value != defaultValue)
         attribute(name, value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
   }

   public void attributeWithDefault(String name, String value, String defaultValue)
   {
      // A null value writes nothing, even when the default is non-null.
      if (value != null && !value.equals(defaultValue))
         attribute(name, value);
   }

   /** closes the innermost open element, as an empty element when it got no content */
   public void endElement()
   {
      // Pops the name that the matching startElement pushed; a start tag that is still open means
      // nothing was written inside the element.
      String name = open.pop();
      if (inStartTag) {
         put("/>");
         inStartTag = false;
      }
      else
         put("</" + name + ">");
   }

   /** writes text content as it is given, which the caller has escaped */
   public void writeText(String text)
   {
      finishStartTag();
      put(text);
   }

   /** the date and time as XML schema writes them, as 2024-01-31T08:30:00 */
   public static String formatDate(Calendar date)
   {
      return DateUtil.format(date);
   }
}
