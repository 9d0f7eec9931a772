/*
 * Walks a pivotArea DOM element in one pass. The field and fieldPosition attributes go straight to
 * the holder. Each reference child then adds a level and feeds it the v positions of its x
 * children. Non-element nodes and unknown children are skipped everywhere, and any malformed
 * number ends the read with InvalidFile.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.InvalidArgumentException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a pivotArea element into a PivotCacheDefinition: the field it names, its position, and
 * one level per reference holding the positions (x v) of the field items the reference names.
 */
public class PivotAreaReader {

	/**
	 * A reference's count, when present, must equal its number of x elements, and every x needs a
	 * v of 0 or more; otherwise InvalidFile.
	 */
	public void read(PivotCacheDefinition holder, Element area) throws InvalidArgumentException {
		if (holder == null || area == null)
			throw new AssertionError();
		if (area.hasAttribute("field")) {//$NON-NLS-1$
			int field = parseInt(area.getAttribute("field"));//$NON-NLS-1$
			// A negative field attribute is read but adds no field.
			if (field >= 0)
				holder.addField(field);
		}
		// The fieldPosition attribute is stored as the holder's depth.
		if (area.hasAttribute("fieldPosition"))//$NON-NLS-1$
			holder.setDepth(parseInt(area.getAttribute("fieldPosition")));//$NON-NLS-1$
		Element references = child(area, "references");//$NON-NLS-1$
		if (references == null)
			return;
		for (Node n = references.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !localName(n).equals("reference"))//$NON-NLS-1$
				continue;
			Element ref = (Element) n;
			if (!ref.hasAttribute("field"))//$NON-NLS-1$
				throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
			int field = parseInt(ref.getAttribute("field"));//$NON-NLS-1$
			// A missing selected attribute counts as selected; otherwise only 1 or true, in any
			// case, does.
			boolean selected = !ref.hasAttribute("selected") || isTrue(ref.getAttribute("selected"));//$NON-NLS-1$ //$NON-NLS-2$
			// The level is created before its x elements are read, so it is already in the holder
			// if a later check fails.
			PivotCacheItems level = holder.addLevel(field, selected);
			int count = 0;
			for (Node x = ref.getFirstChild(); x != null; x = x.getNextSibling()) {
				if (!(x instanceof Element) || !localName(x).equals("x"))//$NON-NLS-1$
					continue;
				Element xe = (Element) x;
				// An x without v stands for position 0.
				int v = xe.hasAttribute("v") ? parseInt(xe.getAttribute("v")) : 0;//$NON-NLS-1$ //$NON-NLS-2$
				if (v < 0)
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
				level.addValueAt(v);
				count++;
			}
			// count is optional; when it is given, three x children need count="3".
			if (ref.hasAttribute("count") && parseInt(ref.getAttribute("count")) != count)//$NON-NLS-1$ //$NON-NLS-2$
				throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		}
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName(n).equals(name))
				return (Element) n;
		return null;
	}

	private static String localName(Node node) {
		String name = node.getLocalName();
		// Nodes built without namespace support have no local name, so the prefix is cut from the
		// qualified name: "p:x" becomes "x".
		if (name == null) {
			name = node.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0)
				name = name.substring(colon + 1);
		}
		return name;
	}

	private static boolean isTrue(String v) {
		return v.trim().equals("1") || v.trim().equalsIgnoreCase("true");//$NON-NLS-1$ //$NON-NLS-2$
	}

	private static int parseInt(String v) throws InvalidArgumentException {
		try {
			// Surrounding spaces are allowed, so " 12 " parses as 12; any other non-number becomes
			// InvalidFile.
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		}
	}
}
