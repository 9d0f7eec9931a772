/*
 * Offers two routes to the same result. readStream pulls events from a StAX reader and tracks
 * element depth, while readElement walks an already parsed DOM tree. Both hand each value to
 * addValue with its position in the record and finish with checkCount. addValue turns the value's
 * letter into the right kind of item for the field at that position, and an x must index into that
 * field's existing items.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the records part of a pivot cache (pivotCacheRecords) into the cache fields of a
 * SheetModel: each r element is one source row, its k-th value belongs to the k-th database field.
 * An x value names a shared item of the field; n, s, d, b, e and m give the value itself, which
 * the record keeps without adding it to the shared items.
 */
public class PivotCacheRecordsReader {
	/**
	 * Used only to turn e values into error codes.
	 */
	private final PivotCacheReader owner;

	public PivotCacheRecordsReader(PivotCacheReader owner) {
		this.owner = owner;
	}

	/**
	 * Streams the records document; the number of r elements must equal the record count of the
	 * cache definition, otherwise InvalidFile.
	 */
	public void readStream(SheetModel s, InputStream in, Workbook workbook) throws InvalidArgumentException, IOException {
		if (s == null || in == null)
			throw new AssertionError();
		int records = 0;
		// -1 until the first r, so values met before any record are not added.
		int fieldIndex = -1;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTDs and external entities are switched off, so the document cannot pull in outside
			// content while it is read.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xr = factory.createXMLStreamReader(in);
			try {
				// Depth 1 is the root, 2 an r element and 3 the values of a record; elements nested
				// in a value (its tuples and member properties) are not values of the record.
				int depth = 0;
				while (xr.hasNext()) {
					int event = xr.next();
					// End events lower the depth for every element, value or not, so the depth
					// stays matched to the start events.
					if (event == XMLStreamReader.END_ELEMENT) {
						depth--;
						continue;
					}
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					depth++;
					String name = xr.getLocalName();
					// A new r restarts the field position at 0, and its values then go to fields
					// 0, 1, 2 in order.
					if (depth == 2 && name.equals("r")) {//$NON-NLS-1$
						records++;
						fieldIndex = 0;
					} else if (depth == 3 && fieldIndex >= 0 && isValueName(name)) {
						addValue(s, fieldIndex, name, xr.getAttributeValue(null, "v"));//$NON-NLS-1$
						fieldIndex++;
					}
				}
			} finally {
				xr.close();
			}
		} catch (XMLStreamException e) {
			// Parse errors become IOException, with the stream error kept as the cause.
			throw new IOException(e.getMessage(), e);
		} finally {
			// The input stream is closed in every case, including when the reader could not be
			// created.
			in.close();
		}
		// Only reached after a complete read, since a failed stream throws before the count check.
		checkCount(s, records);
	}

	/**
	 * Reads a parsed records document, given its root element.
	 */
	public void readElement(SheetModel s, Element root) throws InvalidArgumentException, IOException {
		if (s == null || root == null)
			throw new AssertionError();
		int records = 0;
		for (Node r = root.getFirstChild(); r != null; r = r.getNextSibling()) {
			// Only r children of the root are records; other children are skipped without being
			// counted.
			if (!(r instanceof Element) || !localName(r).equals("r"))
				continue;
			records++;
			// Here the position is kept per r element, and non-value children leave it unchanged,
			// matching readStream.
			int fieldIndex = 0;
			for (Node v = r.getFirstChild(); v != null; v = v.getNextSibling()) {
				if (!(v instanceof Element))
					continue;
				String name = localName(v);
				if (!isValueName(name))
					continue;
				Element e = (Element) v;
				// DOM getAttribute gives an empty string for a missing attribute, so absence is
				// passed as null for addValue to accept for m and reject for the rest.
				addValue(s, fieldIndex++, name, e.hasAttribute("v") ? e.getAttribute("v") : null);
			}
		}
		checkCount(s, records);
	}

	private static String localName(Node node) {
		String name = node.getLocalName();
		if (name == null) {
			name = node.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0)
				name = name.substring(colon + 1);
		}
		return name;
	}

	private static boolean isValueName(String name) {
		// Accepts exactly the single letters x, n, s, d, b, e and m; "xn" fails the length test.
		return name.length() == 1 && "xnsdbem".indexOf(name.charAt(0)) >= 0;
	}

	private void checkCount(SheetModel s, int records) throws InvalidArgumentException {
		// The sheet's getRevision() value must equal the number of r elements: 10 records against
		// 9 fails.
		if (records != s.getRevision())
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
	}

	/**
	 * Adds one value of a record to field fieldIndex; values past the database fields of the cache
	 * are an error, as are a missing v (except for m) and an x outside the field's shared items.
	 */
	private void addValue(SheetModel s, int fieldIndex, String name, String v) throws InvalidArgumentException {
		// getLimit() bounds the positions: with a limit of 4, a fifth value in a record (position
		// 4) fails.
		if (fieldIndex >= s.getLimit())
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		PivotField2 f = s.getCell(fieldIndex);
		char kind = name.charAt(0);
		// m needs no v and adds the field's blank item.
		if (kind == 'm') {
			f.addValue(f.createBlank());
			return;
		}
		if (v == null)
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		try {
			switch (kind) {
			case 'x': {
				int index = Integer.parseInt(v.trim());
				// x must name an existing item: with 5 items, 0 to 4 pass and 5 fails, and the
				// check runs before addCachedItem.
				if (index < 0 || index >= f.getItemCount())
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
				f.addCachedItem(index);
				break;
			}
			case 'n':
				// Numbers are trimmed and parsed as doubles, so "1e3" gives 1000.
				f.addValue(f.createNumber(Double.parseDouble(v.trim())));
				break;
			case 's': {
				// Strings keep their spaces; only the other kinds are trimmed.
				f.addValue(f.createString(v));
				break;
			}
			case 'b':
				// Booleans accept 1 or true in any case; every other text gives false rather than
				// an error.
				f.addValue(new BoolItem(v.trim().equals("1") || v.trim().equalsIgnoreCase("true")));//$NON-NLS-1$ //$NON-NLS-2$
				break;
			case 'e':
				f.addValue(f.createError(owner.parseErrorCode(v)));
				break;
			case 'd': {
				int[] c = parseDateTime(v);
				f.addValue(new DateTimeValue(c[0], c[1], c[2], c[3], c[4], c[5]));
				break;
			}
			default:
				throw new AssertionError();
			}
		} catch (NumberFormatException e) {
			// Number format failures from any branch become InvalidFile.
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		}
	}

	/**
	 * The year, month (1 to 12), day, hour, minute and second of an xsd:dateTime such as
	 * "2024-03-01T14:30:00"; the time part may be missing.
	 */
	static int[] parseDateTime(String v) throws InvalidArgumentException {
		String t = v.trim();
		int[] c = new int[6];
		try {
			// Fields are read at fixed positions: year from characters 0 to 3, month 5 to 6 and
			// day 8 to 9. The separators between them are not checked.
			c[0] = Integer.parseInt(t.substring(0, 4));
			c[1] = Integer.parseInt(t.substring(5, 7));
			c[2] = Integer.parseInt(t.substring(8, 10));
			// The time is read only when the text has at least 16 characters with T at position
			// 10: hours come from 11 to 12, minutes from 14 to 15, and seconds from 17 to 18 when
			// the text reaches 19 characters. Anything shorter keeps the time at 0.
			if (t.length() >= 16 && t.charAt(10) == 'T') {
				c[3] = Integer.parseInt(t.substring(11, 13));
				c[4] = Integer.parseInt(t.substring(14, 16));
				if (t.length() >= 19)
					c[5] = Integer.parseInt(t.substring(17, 19));
			}
		} catch (RuntimeException e) {
			// A short text throws StringIndexOutOfBoundsException and a bad digit
			// NumberFormatException; both are RuntimeExceptions and end as InvalidFile.
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		}
		return c;
	}
}
