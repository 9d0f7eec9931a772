/*
 * Reads a pivot cache definition element into a caller-supplied SheetModel and then, if a records
 * part is linked, loads that part too. readPivotCache copies the top-level attributes and then
 * hands off to readCacheSource, readCacheFields, readCalculatedItems and storeRawXml, in that
 * order. Only after those does it read the records and call recalcAll. readCacheFields calls
 * readSharedItems and readFieldGroup for each field, and shared items and group items both go
 * through readSharedItemList. A separate map, keyed by the decimal string of an int id, lets
 * callers register and look up caches. Missing required attributes raise
 * InvalidArgumentException("InvalidFile"), while count mismatches raise AssertionError.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.NameRecord;
import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.ss.Workbook;
import com.selnotia.spreadsheet.StaxStyleParser;
import com.selnotia.util.RangeParser;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.ZipPackage;
import com.selnotia.xml.XmlUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PivotCacheReader {
	/**
	 * Supplies number formats through getNumFormat. Its runtime type also decides whether the
	 * records part is streamed or parsed as a DOM.
	 */
	private final StyleReader context;
	/**
	 * Used to resolve defined names and to fall back to the first sheet's name when a source gives
	 * no sheet.
	 */
	private final Workbook workbook;
	/**
	 * Keyed by String.valueOf(refId), so id 7 is stored under "7". It is changed only through
	 * addCache and removeCache.
	 */
	private final Map<String, SheetModel> caches = new HashMap<String, SheetModel>();
	
	public PivotCacheReader(StyleReader ctx, Workbook wb) {
		context = ctx;
		workbook = wb;
	}
	
	/**
	 * Rejects a refId that is already present, so replacing a cache means calling removeCache
	 * first.
	 */
	public void addCache(int refId, SheetModel cache) {
		if (caches.containsKey(String.valueOf(refId)))
			throw new AssertionError();
		caches.put(String.valueOf(refId), cache);
	}

	/**
	 * Removing an id that was never added throws AssertionError rather than being ignored.
	 */
	public void removeCache(int refId) {
		if (!caches.containsKey(String.valueOf(refId)))
			throw new AssertionError();
		caches.remove(String.valueOf(refId));
	}

	/**
	 * Returns null for an id that has not been registered.
	 */
	public SheetModel getCache(int refId) {
		return caches.get(String.valueOf(refId));
	}
	
	/**
	 * Fills s in place and returns it, or returns null when the definition is null or the cache
	 * source type is unsupported. In the latter case s has already been modified before null comes
	 * back.
	 */
	public SheetModel readPivotCache(SheetModel s, Element pivotCacheDefinition, RelationshipSet rels, ZipPackage parts, String id) throws InvalidArgumentException, IOException, SAXException, ParserConfigurationException {
		if (pivotCacheDefinition == null)
			return null;

		Element cacheSource = null;
		Element cacheFields = null;
		Element calculatedItems = null;
		Element extLst = null;
		// These defaults apply when an attribute is absent. NaN and -1 mark required attributes as
		// not yet seen, so the check below can detect their absence.
		boolean saveData = true;
		boolean refreshOnLoad = true;
		boolean invalid = false;
		String refreshedBy = null;
		double refreshedDate = Double.NaN;
		int createdVersion = 0;
		int refreshedVersion = 0;
		int minRefreshableVersion = 0;
		int recordCount = -1;
		String pivotCacheRecords = null;
		
		// The relationship id, in the relationships namespace, is looked up in rels and resolved
		// against "xl/pivotCache/". A leading "/" is added later to open the zip entry.
		if (XmlUtil.getAttributeNS(pivotCacheDefinition, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships") != null)//$NON-NLS-1$ //$NON-NLS-2$
			pivotCacheRecords = StyleReader.resolveRelativePath("xl/pivotCache/", rels.getTarget(XmlUtil.getAttributeNS(pivotCacheDefinition,"id","http://schemas.openxmlformats.org/officeDocument/2006/relationships")));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (XmlUtil.hasAttribute(pivotCacheDefinition, "saveData"))//$NON-NLS-1$
			saveData = XmlUtil.getBooleanAttribute(pivotCacheDefinition, "saveData");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "enableRefresh"))//$NON-NLS-1$
			refreshOnLoad = XmlUtil.getBooleanAttribute(pivotCacheDefinition, "enableRefresh");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "invalid"))//$NON-NLS-1$
			invalid = XmlUtil.getBooleanAttribute(pivotCacheDefinition, "invalid");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "refreshedBy"))//$NON-NLS-1$
			refreshedBy = XmlUtil.getAttribute(pivotCacheDefinition, "refreshedBy");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "refreshedDate"))//$NON-NLS-1$
			refreshedDate = XmlUtil.getDoubleAttribute(pivotCacheDefinition, "refreshedDate");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "createdVersion"))//$NON-NLS-1$
			createdVersion = XmlUtil.getIntAttribute(pivotCacheDefinition, "createdVersion");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "refreshedVersion"))//$NON-NLS-1$
			refreshedVersion = XmlUtil.getIntAttribute(pivotCacheDefinition, "refreshedVersion");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "minRefreshableVersion"))//$NON-NLS-1$
			minRefreshableVersion = XmlUtil.getIntAttribute(pivotCacheDefinition, "minRefreshableVersion");//$NON-NLS-1$
		if (XmlUtil.hasAttribute(pivotCacheDefinition, "recordCount"))//$NON-NLS-1$
			recordCount = XmlUtil.getIntAttribute(pivotCacheDefinition, "recordCount");//$NON-NLS-1$
		
		// A recordCount of 0 passes this check. Only an absent or negative count fails, along with
		// a missing refreshedBy or refreshedDate.
		if (refreshedBy == null || Double.isNaN(refreshedDate) || recordCount < 0)
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		
		// Attribute mapping: saveData goes to setAutoCalc, enableRefresh to onSave, and invalid to
		// gridVisible.
		s.setAutoCalc(saveData);
		s.onSave(refreshOnLoad);
		s.setUserName(refreshedBy);
		s.setRefreshedDate(refreshedDate);
		s.setCreatedVersion(createdVersion);
		s.setRefreshedVersion(refreshedVersion);
		s.setMinRefreshableVersion(minRefreshableVersion);
		s.setRecordCount(recordCount);
		s.gridVisible = invalid;

		// All four child sections are read even when the source is rejected, and readOK is checked
		// only afterwards. So fields and calculated items are already in s when null is returned.
		boolean readOK = true;
		cacheSource =  XmlUtil.getChildElement(pivotCacheDefinition, "cacheSource"); //$NON-NLS-1$
		if (cacheSource != null)
			readOK = readCacheSource(s, cacheSource, rels);
		cacheFields = XmlUtil.getChildElement(pivotCacheDefinition, "cacheFields"); //$NON-NLS-1$
		if (cacheFields != null)
			readCacheFields(s, cacheFields);
		calculatedItems = XmlUtil.getChildElement(pivotCacheDefinition, "calculatedItems"); //$NON-NLS-1$
		if (calculatedItems != null)
			readCalculatedItems(s, calculatedItems);
		extLst = XmlUtil.getChildElement(pivotCacheDefinition, "extLst"); //$NON-NLS-1$
		if (extLst != null)	{
			storeRawXml(s, extLst);
		}
		if (!readOK)
			return null;

		// Records are read only for an accepted source with a records relationship. A
		// StaxStyleParser context streams the entry with the workbook; any other context parses a
		// DOM and reads its root element.
		if (pivotCacheRecords != null) {
			PivotCacheRecordsReader pc_reader = new PivotCacheRecordsReader(this);
			if (context instanceof StaxStyleParser) {
				pc_reader.readStream(s, parts.getEntryStream("/" + pivotCacheRecords), workbook);//$NON-NLS-1$
			} else {
				Document doc = XmlUtil.parse(parts.getEntryStream("/" + pivotCacheRecords));//$NON-NLS-1$
			    pc_reader.readElement(s, doc.getDocumentElement());
			}
		}
		// Recalculation runs last so that it sees fields, calculated items and loaded records.
		s.recalcAll();
		return s;
	}
	
	/**
	 * An identity Transformer serializes the element, and the text after the first "?>" is kept,
	 * which drops the XML declaration. If no "?>" occurs, indexOf gives -1 and the substring
	 * starts at index 1. Any exception is printed and swallowed, leaving s.author unchanged.
	 */
	private void storeRawXml(SheetModel s, Element node) throws InvalidArgumentException {
		StringWriter writer = new StringWriter();
		try {
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    transformer.transform(new DOMSource(node), new StreamResult(writer));
		    String xmlString = writer.toString();
			s.author = xmlString.substring(xmlString.indexOf("?>")+2);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Returns false only for a type other than worksheet or external, or for a worksheetSource
	 * that lacks both a name and a ref-plus-sheet pair.
	 */
	private boolean readCacheSource(SheetModel s, Element node, RelationshipSet rels) throws InvalidArgumentException, IOException {
		if (s == null)
			throw new AssertionError();
		CellRange range = null;
		String sheetname = null;
		String formula = null;
		// Cleared first so that only an external source leaves a value here.
		s.sheetName = null;
		if (XmlUtil.hasAttribute(node, "type")) {//$NON-NLS-1$
			String type = XmlUtil.getAttribute(node, "type");//$NON-NLS-1$
			// Type names compare case-insensitively, and an absent type is handled as a worksheet
			// source.
			if (!type.equalsIgnoreCase("worksheet")) {//$NON-NLS-1$
				if (type.equalsIgnoreCase("external")) {//$NON-NLS-1$
					// An external source stores its connectionId, points the formula at the book's
					// first sheet with a fixed range, and skips worksheetSource entirely.
					s.sheetName = XmlUtil.getAttribute(node, "connectionId");//$NON-NLS-1$
					s.setFormulaFromText(s.getBook().getSheet(0).getName(), new CellRange(0,1,0,1));
					return true; 
				} else
					return false;
			}
		}
		// Without a worksheetSource child, the method returns true with no formula set.
		Element p_node = XmlUtil.getChildElement(node, "worksheetSource"); //$NON-NLS-1$
		if (p_node != null) {
			String rid = null;
			// The attribute is matched by its literal qualified name "r:id", not by namespace.
			if (XmlUtil.hasAttribute(p_node, "r:id")) {//$NON-NLS-1$
				rid = XmlUtil.getAttribute(p_node, "r:id");//$NON-NLS-1$
			}
			if (XmlUtil.hasAttribute(p_node, "ref")) {//$NON-NLS-1$
				String refs = XmlUtil.getAttribute(p_node, "ref");//$NON-NLS-1$
				RangeParser cjudge = new RangeParser();
				// The parsed range is copied into a new CellRange with the same four corners.
				CellRange r = cjudge.parseRange(refs);
				range = new CellRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
			}
			if (XmlUtil.hasAttribute(p_node, "sheet")) {//$NON-NLS-1$
				sheetname = XmlUtil.getAttribute(p_node, "sheet");//$NON-NLS-1$
				// The relationship is attached only when a sheet attribute is also present.
				if (rid != null)
					s.extraInfo = rels.getRelationship(rid); 
			}
			// A name attribute takes precedence: every path inside returns before the ref and
			// sheet check below.
			if (XmlUtil.hasAttribute(p_node, "name")) {//$NON-NLS-1$
				String name = XmlUtil.getAttribute(p_node, "name");//$NON-NLS-1$
				NameRecord nr = workbook.findNameByRef(name);
				// An unresolved name falls back to the sheet attribute or the first sheet, sets a
				// placeholder range, and keeps the name as the tag.
				if (nr == null) {
					if (sheetname == null)
						sheetname = workbook.getSheet(0).getName();
					s.setFormulaFromText(sheetname, new CellRange(0,0,1,1));
					s.setTag(name);
					if (rid != null)
						s.extraInfo = rels.getRelationship(rid);
					return true;
				}
				formula = nr.format(workbook, 0, 0, workbook.getContext().getOptions(0x20000000));
				if (formula != null) {
					int k = formula.indexOf("(");
					int index = formula.indexOf("!");
					// A formula with no "(" but with "!" is split at the first "!". For example,
					// "Data!A1:C10" has "!" at index 4, giving sheet "Data" and range "A1:C10".
					// setFormulaFromRef runs afterwards in either case.
					if (k == -1 && index != -1)	{//support Root Reference ${SheetName}!${Range}
						String givenSheetName = formula.substring(0,index);
						String refs = formula.substring(index+1);
						RangeParser cjudge = new RangeParser();
						CellRange _r = cjudge.parseRange(refs);
						s.setFormulaFromText(givenSheetName, new CellRange(_r.getRow1(), _r.getCol1(), _r.getRow2(), _r.getCol2()));
					}
					s.setFormulaFromRef(nr);
				}
				// Returns true even when the name formats to null.
				return true;
			}
			// A plain reference source needs both ref and sheet.
			if (range == null || sheetname == null)
				return false;
			// A parse failure is rethrown as InvalidFile, without the original exception.
			try {
				s.setFormulaFromText(sheetname, range);
			} catch (InvalidArgumentException e) {
				throw new InvalidArgumentException("InvalidFile");
			}
		}
		return true;
	}

	/**
	 * The count attribute must be present and non-negative, but it is not compared with the number
	 * of calculatedItem children.
	 */
	private void readCalculatedItems(SheetModel s, Element node) throws InvalidArgumentException, IOException {
		if (s == null)
			throw new AssertionError();
		int icount = -1;
		if (XmlUtil.hasAttribute(node, "count")) //$NON-NLS-1$
			icount = XmlUtil.getIntAttribute(node, "count"); //$NON-NLS-1$
		if (icount < 0)
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		// One PivotAreaReader is reused for every pivotArea of every item.
		PivotAreaReader vareader = new PivotAreaReader();
		NodeList list = XmlUtil.getChildren((Element)node, "calculatedItem");//$NON-NLS-1$"
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Element cell_node = (Element)list.item(i);
				if (cell_node != null) {
					try {
						String formulaText = null;
						if (XmlUtil.hasAttribute(cell_node, "formula"))//$NON-NLS-1$
							formulaText = XmlUtil.getAttribute(cell_node, "formula");//$NON-NLS-1$
						// A holder is created for each calculatedItem, even one with no pivotArea
						// and no formula.
						SheetModel.FormulaHolder vh = s.newFormulaHolder();
						NodeList _list = XmlUtil.getChildren((Element)cell_node, "pivotArea"); //$NON-NLS-1$
						for (int _i = 0; _i < _list.getLength(); _i++) {
							Element varea_node = (Element)_list.item(_i);
							vareader.read(vh.getHolder(), varea_node);
						}
						// An empty formula attribute is treated as absent.
						if (formulaText != null && formulaText.length() > 0) 
							vh.addFormulaText(formulaText);
					} catch (InvalidArgumentException e) {
						throw new InvalidArgumentException(e);
					}
				}
			}
		}
	}

	/**
	 * name and fmtId are declared outside the loop and not reset, so a field missing either
	 * attribute carries over the previous field's value. Only the first field must supply both.
	 */
	private void readCacheFields(SheetModel s, Element node) throws InvalidArgumentException, IOException {
		int fmtId = -1;
		// The limit ends as the number of leading fields without a databaseField attribute. For
		// fields A and B without it and C with it, the limit goes 1, then 2, then stays 2. If the
		// first field has the attribute, the limit is 0.
		int splitIdx = -1, pivotCacheFieldIdx = 0;
		String name = null;
		String formula = null;
		boolean databaseField = true;
		int fcount = -1;
		if (XmlUtil.hasAttribute(node, "count")) //$NON-NLS-1$
			fcount = XmlUtil.getIntAttribute(node, "count"); //$NON-NLS-1$
		if (fcount < 0)
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		NodeList list = XmlUtil.getChildren((Element)node, "cacheField");//$NON-NLS-1$
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Element cell_node = (Element)list.item(i);
				// Only formula and databaseField are reset for each field.
				formula = null;
				databaseField = true;
				if (XmlUtil.hasAttribute(cell_node, "name"))//$NON-NLS-1$
					name = XmlUtil.getAttribute(cell_node, "name");//$NON-NLS-1$
				if (XmlUtil.hasAttribute(cell_node, "numFmtId"))//$NON-NLS-1$
					fmtId = XmlUtil.getIntAttribute(cell_node, "numFmtId");//$NON-NLS-1$
				if (XmlUtil.hasAttribute(cell_node, "databaseField")){//$NON-NLS-1$
					databaseField = XmlUtil.getBooleanAttribute(cell_node, "databaseField");//$NON-NLS-1$
					if (splitIdx < 0) {		//first field carrying the databaseField attribute
						splitIdx = pivotCacheFieldIdx;
						s.setLimit(splitIdx);
					}
				}
				if (XmlUtil.hasAttribute(cell_node, "formula"))//$NON-NLS-1$
					formula = XmlUtil.getAttribute(cell_node, "formula");//$NON-NLS-1$
				if (name == null || fmtId < 0)
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
				if (splitIdx < 0) {
					pivotCacheFieldIdx++;
					s.setLimit(pivotCacheFieldIdx);
				}
				// The source formula is set only on a blank field, so a field that is already
				// populated keeps its formula.
				PivotField2 p = s.getOrCreateCell(name, formula != null);
				if (p.isBlank())
					try {
						p.setSourceFormula(formula);
					} catch (InvalidArgumentException be) {
						throw new InvalidArgumentException(be);
					}
				p.setFormat(context.getNumFormat(fmtId));
				// Shared items are read before fieldGroup because readFieldGroup inspects the base
				// field's date and number flags, which come from these items.
				Element _node = XmlUtil.getChildElement((Element)cell_node, "sharedItems"); //$NON-NLS-1$
				if (_node != null)
					readSharedItems(p, _node);
				_node = XmlUtil.getChildElement((Element)cell_node, "fieldGroup"); //$NON-NLS-1$
				if (_node != null)
					readFieldGroup(s, p, _node, databaseField);
			}
		}
	}
	
	/**
	 * Flags are reset before attributes are applied. The net defaults are nonDate and string true,
	 * and date, blank, mixed, number and integer false. Semi-mixed changes only when its attribute
	 * is present.
	 */
	private void readSharedItems(PivotField2 f, Element node) throws InvalidArgumentException, IOException {
		f.setContainsMixedTypes(true);
		f.setContainsNonDate(true);
		f.setContainsDate(false);
		f.setContainsString(true);
		f.setContainsBlank(false);
		f.setContainsMixedTypes(false);
		f.setContainsNumber(false);
		f.setContainsInteger(false);
		
		int icount = 0;
		if (XmlUtil.hasAttribute(node, "containsSemiMixedTypes")) //$NON-NLS-1$
			f.setContainsSemiMixedTypes(XmlUtil.getBooleanAttribute(node, "containsSemiMixedTypes")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "containsNonDate")) //$NON-NLS-1$
			f.setContainsNonDate(XmlUtil.getBooleanAttribute(node, "containsNonDate")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "containsDate")) //$NON-NLS-1$
			f.setContainsDate(XmlUtil.getBooleanAttribute(node, "containsDate")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "containsString")) //$NON-NLS-1$
			f.setContainsString(XmlUtil.getBooleanAttribute(node, "containsString")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "containsBlank")) //$NON-NLS-1$
			f.setContainsBlank(XmlUtil.getBooleanAttribute(node, "containsBlank")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "containsMixedTypes")) //$NON-NLS-1$
			f.setContainsMixedTypes(XmlUtil.getBooleanAttribute(node, "containsMixedTypes")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "containsNumber")) //$NON-NLS-1$
			f.setContainsNumber(XmlUtil.getBooleanAttribute(node, "containsNumber")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "containsInteger")) //$NON-NLS-1$
			f.setContainsInteger(XmlUtil.getBooleanAttribute(node, "containsInteger")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "minDate")) //$NON-NLS-1$
			f.setStartDate(XmlUtil.getDateAttribute(node, "minDate")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "maxDate")) //$NON-NLS-1$
			f.setEndDate(XmlUtil.getDateAttribute(node, "maxDate")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "minValue")) //$NON-NLS-1$
			f.setMinValue(XmlUtil.getDoubleAttribute(node, "minValue")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "maxValue")) //$NON-NLS-1$
			f.setMaxValue(XmlUtil.getDoubleAttribute(node, "maxValue")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "count")) //$NON-NLS-1$
			icount = XmlUtil.getIntAttribute(node, "count"); //$NON-NLS-1$
		
		// An absent count stays 0, so no items are read and the field's count must then be 0.
		if (icount > 0)
			readSharedItemList(f, node);
		
		// The declared count must equal the field's count after the list has been read and
		// compacted.
		if (f.getCount() != icount)
			throw new AssertionError();
		
		f.setOrder(icount);
	}
	
	/**
	 * Child elements are matched case-insensitively by tag, and unrecognised tags are skipped. The
	 * same parser fills both shared items and group items.
	 */
	private void readSharedItemList(PivotField2 f, Element parent) throws InvalidArgumentException, IOException {
		NodeList iChildren = parent.getChildNodes();
		for (int iIdx = 0; iIdx < iChildren.getLength(); iIdx++) {
			Node iNode = iChildren.item(iIdx);
			if ( !(iNode instanceof Element) )
				continue;
			Element iElem = (Element)iNode;
			String iNodeName = iNode.getNodeName();
			if (iNodeName.equalsIgnoreCase("n")) {//$NON-NLS-1$
				double n = Double.NaN;
				if (XmlUtil.hasAttribute(iElem, "v")) {//$NON-NLS-1$
					n = XmlUtil.getDoubleAttribute(iElem, "v");	//$NON-NLS-1$
				}
				// A missing v leaves NaN, which is rejected.
				if (Double.isNaN(n)) 
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
			    
				f.addNumber(n);
			} else if (iNodeName.equalsIgnoreCase("s")) {	//$NON-NLS-1$
				String s = null;		
				boolean f1 = false;	
				if (XmlUtil.hasAttribute(iElem, "v")) {//$NON-NLS-1$
					s = XmlUtil.getAttribute(iElem, "v"); //$NON-NLS-1$
				}
				if (XmlUtil.hasAttribute(iElem, "f")) {//$NON-NLS-1$
					f1 = XmlUtil.getBooleanAttribute(iElem, "f"); //$NON-NLS-1$
				}
				if (s == null)
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
				
				// f="1" adds the value through addString; otherwise it is added as a label.
				if (f1)
					f.addString(s);
				else
			    	f.addLabel(s);
			} else if (iNodeName.equalsIgnoreCase("d")) {//$NON-NLS-1$
				Calendar d = null;
				if (XmlUtil.hasAttribute(iElem, "v")) { //$NON-NLS-1$ // required
					d = XmlUtil.getDateAttribute(iElem, "v"); //$NON-NLS-1$
				}
				if (d == null)
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
			    
				f.addDate(d);
			} else if (iNodeName.equalsIgnoreCase("b")) {//$NON-NLS-1$
				boolean b = false;
					// Read without a presence check, so the result of getBooleanAttribute is used
					// as is.
					b = XmlUtil.getBooleanAttribute(iElem, "v"); //$NON-NLS-1$ // required
			    
				f.addBoolean(b);
			} else if (iNodeName.equalsIgnoreCase("m")) {//$NON-NLS-1$
			    f.addBlank();
			} else if (iNodeName.equalsIgnoreCase("e")) {//$NON-NLS-1$
				String e = null;
				
				e = XmlUtil.getAttribute(iElem, "v"); //$NON-NLS-1$ // required
				if (e == null)
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
			    // The error text is mapped to a short code with parseErrorCode and stored through
			    // addInt.
			    f.addInt(parseErrorCode(e));
			}
		}
		// format shared items
		f.compactItems();
		// Compaction and refresh run once, after every child has been added.
		f.refresh();
	}

	/**
	 * Matches case-insensitively: "#NULL!" gives 0, "#DIV/0!" 1, "#VALUE!" 2, "#REF!" 3, "#NAME?"
	 * 4, "#NUM!" 5 and "#N/A" 6. Null and any other text also give 0.
	 */
	public short parseErrorCode(String str) {
		if (str != null) {
			if (str.equalsIgnoreCase("#NULL!"))
				return 0;
			if (str.equalsIgnoreCase("#DIV/0!"))
				return 1;
			if (str.equalsIgnoreCase("#VALUE!"))
				return 2;
			if (str.equalsIgnoreCase("#REF!"))
				return 3;
			if (str.equalsIgnoreCase("#NAME?"))
				return 4;
			if (str.equalsIgnoreCase("#NUM!"))
				return 5;
			if (str.equalsIgnoreCase("#N/A"))
				return 6;
		}
		return 0;
	}
	
	/**
	 * A group based on the field itself must come from a databaseField field. For example, field
	 * index 3 with base 3, or with no base, requires databaseField true. A different base, such as
	 * 1, uses s.getCell(1) as the base field.
	 */
	private void readFieldGroup(SheetModel s, PivotField2 f, Element node, boolean databaseField) throws InvalidArgumentException, IOException {
		if (f == null)
			throw new AssertionError();
		int par = -1;
		int base = -1;
		boolean eqBase = false;
		if (XmlUtil.hasAttribute(node, "par")) //$NON-NLS-1$
			par = XmlUtil.getIntAttribute(node, "par"); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "base")) //$NON-NLS-1$
			base = XmlUtil.getIntAttribute(node, "base"); //$NON-NLS-1$
		if (base < 0 || base == f.getIndex())
			eqBase = true;
		if (eqBase != databaseField)	
			throw new AssertionError();
		PivotField2 baseField = eqBase ? f : s.getCell(base);
		boolean asIs = true;
		// The group is manual only when the base field is neither a date field nor numeric.
		if (baseField.isDateField() || baseField.containsNumber()) {
			asIs = false;
		}
		f.setManual(asIs);
		f.setDefault(par >= 0);
		// The group is created before its children are read because discretePr and rangePr check
		// isTextGroup.
		f.createGroup(par, base);
		
		Element _node = XmlUtil.getChildElement((Element)node, "discretePr");//$NON-NLS-1$
		if (_node != null) {
			if (!f.isTextGroup())
				throw new AssertionError();
			readDiscretePr(f, _node);
		}
		_node = XmlUtil.getChildElement((Element)node, "rangePr");//$NON-NLS-1$
		if (_node != null) {
			if (f.isTextGroup())
				throw new AssertionError();
			readRangePr(f, _node);
		}
		_node = XmlUtil.getChildElement((Element)node, "groupItems");//$NON-NLS-1$
		if (_node != null) 
			readGroupItems(f, _node);
	}

	private void readDiscretePr(PivotField2 f, Element node) throws InvalidArgumentException, IOException {
		int count = -1;
		if (XmlUtil.hasAttribute(node, "count")) //$NON-NLS-1$
			count = XmlUtil.getIntAttribute(node, "count"); //$NON-NLS-1$
		if (count < 0)
			throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
		NodeList list = XmlUtil.getChildren((Element)node, "x");	//$NON-NLS-1$
		// The array length is min(count, number of x children). With count 5 and three x elements
		// the length is 3; with count 2 and four elements only the first two are kept. Every x is
		// still checked to be non-negative.
		int[] order = new int[Math.min(count, list.getLength())];
		int idx = 0;
		for (int i = 0; i < list.getLength(); i++) {
			Element _node = (Element)list.item(i);
			int x = -1;
			if (_node != null) {
				if (XmlUtil.hasAttribute(_node, "v")) //$NON-NLS-1$
					x = XmlUtil.getIntAttribute(_node, "v"); //$NON-NLS-1$
				if (x < 0)
					throw new InvalidArgumentException("InvalidFile");//$NON-NLS-1$
				if (idx < order.length)
					order[idx++] = x;
			}
		}
		f.setTextGroupMapping(order);
	}

	/**
	 * Defaults are autoStart and autoEnd true and interval 1. Date bounds and numeric bounds are
	 * each applied whenever present.
	 */
	private void readRangePr(PivotField2 f, Element node) throws InvalidArgumentException, IOException {
		f.setGroupAutoStart(true);
		f.setGroupAutoEnd(true);
		f.setGroupInterval(1);
		if (XmlUtil.hasAttribute(node, "autoStart")) //$NON-NLS-1$
			f.setGroupAutoStart(XmlUtil.getBooleanAttribute(node, "autoStart")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "autoEnd")) //$NON-NLS-1$
			f.setGroupAutoEnd(XmlUtil.getBooleanAttribute(node, "autoEnd")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "groupBy")) { //<rangePr> //$NON-NLS-1$
			f.setDateUnit(parseGroupBy(XmlUtil.getAttribute(node, "groupBy")));
		}
		if (XmlUtil.hasAttribute(node, "startDate")) //$NON-NLS-1$
			f.setGroupStartDate(XmlUtil.getDateAttribute(node, "startDate")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "endDate")) //$NON-NLS-1$
			f.setGroupEndDate(XmlUtil.getDateAttribute(node, "endDate")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "startNum")) //$NON-NLS-1$
			f.setGroupStart(XmlUtil.getDoubleAttribute(node, "startNum")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "endNum")) //$NON-NLS-1$
			f.setGroupEnd(XmlUtil.getDoubleAttribute(node, "endNum")); //$NON-NLS-1$
		if (XmlUtil.hasAttribute(node, "groupInterval")) { //<rangePr> //$NON-NLS-1$
			f.setGroupInterval(XmlUtil.getDoubleAttribute(node, "groupInterval"));
		}
	}

	/**
	 * Maps "range" to 0 through "years" to 7, case-insensitively. Null or unknown text gives 0,
	 * the same as "range".
	 */
	private short parseGroupBy(String str) {
		if (str != null) {
			if (str.equalsIgnoreCase("range"))//$NON-NLS-1$
				return 0;
			if (str.equalsIgnoreCase("seconds"))//$NON-NLS-1$
				return 1;
			if (str.equalsIgnoreCase("minutes"))//$NON-NLS-1$
				return 2;
			if (str.equalsIgnoreCase("hours"))//$NON-NLS-1$
				return 3;
			if (str.equalsIgnoreCase("days"))//$NON-NLS-1$
				return 4;
			if (str.equalsIgnoreCase("months"))//$NON-NLS-1$
				return 5;
			if (str.equalsIgnoreCase("quarters"))//$NON-NLS-1$
				return 6;
			if (str.equalsIgnoreCase("years"))//$NON-NLS-1$
				return 7;
		}
		return 0;
	}

	private void readGroupItems(PivotField2 f, Element node) throws InvalidArgumentException, IOException {
		int count = -1;
		if (XmlUtil.hasAttribute(node, "count")) //$NON-NLS-1$
			count = XmlUtil.getIntAttribute(node, "count"); //$NON-NLS-1$
		// Group items are parsed into the field with the same list parser used for shared items.
		readSharedItemList(f, node);
		// Text groups compare getCount with count, and other groups compare getGroupItemCount. An
		// absent count stays -1 and is compared as is.
		if (!f.isTextGroup() && (f.getGroupItemCount() != count))
			throw new AssertionError();
		if (f.isTextGroup() && (f.getCount() != count))
			throw new AssertionError();
	}
}
