/*
 * Reads a worksheet table part, the XML describing a structured table over a cell range, into a
 * SmartTable that is registered on the worksheet's table list. Two independent paths do this.
 * loadTablePart parses the part out of the package into a DOM and walks it with XmlUtil.
 * readTableStream pulls attributes and child elements from a streaming AttributeReader, driven by
 * the two enums below. Both read the root attributes first and create the table from its name and
 * range. Only then do they fill it from the autoFilter, tableColumns and tableStyleInfo children,
 * matching each tableColumn to the table's existing column list by position.
 */
package com.selnotia.ss;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.TableColumn;
import com.selnotia.spreadsheet.ChartLoader;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.spreadsheet.SmartTable;
import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.util.RangeParser;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.xml.AttributeReader;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlNamespaces;
import com.selnotia.xml.XmlParseException;
import com.selnotia.xml.XmlParser;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableXmlReader {
	/**
	 * Element names the streaming parser recognizes; readTableStream switches on these, and any
	 * child without a matching case falls to the default branch and is skipped. x14_table is read
	 * only inside ext, for the table's alternative text.
	 */
	public enum TableElement{
		table,
		autoFilter,
		tableColumns,
		tableColumn,
		calculatedColumnFormula,
		totalsRowFormula,
		xmlColumnPr,
		tableStyleInfo,
		extLst,
		ext,
		x14_table
	}	
	/**
	 * Attribute names the streaming parser maps to constants; each switch in readTableStream acts
	 * on a subset and ignores the rest through its default branch.
	 */
	public enum TableAttribute{
		id,
		count,
		name,
		uniqueName,
		displayName,
		queryTableFieldId,
		tableType,
		ref,
		totalsRowCount,
		totalsRowShown,
		insertRowShift,
		showFirstColumn,
		showLastColumn,
		showRowStripes, 
		showColumnStripes,
		totalsRowLabel,
		totalsRowFunction,
		altText,
		altTextSummary
	}

	public void loadTablePart(ZipPackage xlsxZip, Workbook bk, WorksheetImpl s, String filename){
		// The filename is resolved against xl/worksheets/, and the part's own relationship set is
		// located from that resolved path.
		String partPath = StyleReader.resolveRelativePath("xl/worksheets/", filename);
        try {
        	String relPath = StyleReader.getRelsPath(partPath);
        	RelationshipSet zipRels = ChartLoader.readRelationships(xlsxZip, "/"+relPath);
        	Document tableDoc = XmlUtil.parse(xlsxZip.getInputStream("/"+partPath));
        	Element tableElement = tableDoc.getDocumentElement();

        	String name = null;
			if (XmlUtil.hasAttribute(tableElement, "name")) {
				name =  XmlUtil.getAttribute(tableElement, "name");
			}
        	CellArea range = null;
			if (XmlUtil.hasAttribute(tableElement, "ref")) {
				String rangeadd =  XmlUtil.getAttribute(tableElement, "ref");
				RowTarget addr = new RangeParser().parseRange(rangeadd); 
				range = new CellArea(addr, s);
			}
			// The table is created from name and range before the other attributes are read, so a
			// part without ref yields a table with a null range.
			SmartTable table = s.getTableList().addTable(name, range);
			bk.getTableNames().add(name);
			if (XmlUtil.hasAttribute(tableElement, "id")) {
				table.setIndex((XmlUtil.getIntAttribute(tableElement, "id")));
			} 
			if (XmlUtil.hasAttribute(tableElement, "displayName")) {
				table.setDisplayName((XmlUtil.getAttribute(tableElement, "displayName")));
			} 
			if (XmlUtil.hasAttribute(tableElement, "totalsRowCount")) {
				table.setTotalRowCount(XmlUtil.getIntAttribute(tableElement, "totalsRowCount"));
			} 
			// If totalsRowShown is present, the row is marked styled and the count just set from
			// totalsRowCount is reset to 0, whatever the attribute's value.
			if (XmlUtil.hasAttribute(tableElement, "totalsRowShown")) {
				table.setTotalRowStyled(XmlUtil.getBooleanAttribute(tableElement, "totalsRowShown"));
				table.setTotalRowCount(0);
			} 
			// insertRowShift is stored here as an integer, while readTableStream reads it as a
			// boolean and stores 1 or 0.
			if (XmlUtil.hasAttribute(tableElement, "insertRowShift")) {
				table.setSequence(XmlUtil.getIntAttribute(tableElement, "insertRowShift"));
			}
			Element autofilerElement =  XmlUtil.getChild(tableElement, "autoFilter");
			if(autofilerElement!=null)
				readAutoFilter(table, autofilerElement, zipRels);
			Element tableColumnsElement = XmlUtil.getChild(tableElement, "tableColumns");
			if(tableColumnsElement!=null)
				readTableColumns(table, tableColumnsElement, zipRels);
			Element tableStyleInfoElement = XmlUtil.getChild(tableElement, "tableStyleInfo");
			if(tableStyleInfoElement!=null)
				readTableStyleInfo(table, tableStyleInfoElement, zipRels);
		
			
			
		} catch (Exception e) {
			// Any exception is printed and swallowed, so a table already added stays registered
			// with only the fields set before the failure, and the caller gets no signal.
			e.printStackTrace();
		} 

	}
	/**
	 * Only a built-in style name is applied here; other names are ignored, whereas readTableStream
	 * falls back to custom styles from dxfs.
	 */
	private void readTableStyleInfo(SmartTable table, Element tableStyleInfoElement, RelationshipSet zipRels) {
		if (XmlUtil.hasAttribute(tableStyleInfoElement, "name")) {
			String str = XmlUtil.getAttribute(tableStyleInfoElement, "name");
			if(  TableBuiltInStyles.contains(str)){
				table.setTableBuiltInStyles(TableBuiltInStyles.valueOf(str));
			}
		}
		if (XmlUtil.hasAttribute(tableStyleInfoElement, "showRowStripes")) {
			table.setRowStripes(XmlUtil.getBooleanAttribute(tableStyleInfoElement, "showRowStripes"));
		}
		if (XmlUtil.hasAttribute(tableStyleInfoElement, "showColumnStripes")) {
			table.setColumnStripes(XmlUtil.getBooleanAttribute(tableStyleInfoElement, "showColumnStripes"));
		}
		
	}
	private void readTableColumns(SmartTable table, Element tableColumnsElement, RelationshipSet zipRels) {
		// specifies the columns in tablePart
		ArrayList cols = table.getColumns();
		NodeList nodelist = XmlUtil.getChildren(tableColumnsElement, "tableColumn");
		for(int i=0; i<nodelist.getLength(); i++){
			Element colElement = (Element) nodelist.item(i);
			TableColumn column =  null;
			if(XmlUtil.hasAttribute(colElement, "id")){
				// table column id 
				int id = XmlUtil.getIntAttribute(colElement,"id");
				// Columns are matched by their position i in the table's column list, not by the
				// id attribute, which is only stored. The list must already hold at least as many
				// entries as there are tableColumn elements.
				column = (TableColumn) cols.get(i);
				column.setId(id);
			}
			// name
			if(XmlUtil.hasAttribute(colElement, "name")){
				String name = XmlUtil.getAttribute(colElement,"name");
				column.setName(name);
			}
			
			if(XmlUtil.hasAttribute(colElement, "totalsRowLabel")){
				String totallabel = XmlUtil.getAttribute(colElement,"totalsRowLabel");
				column.setTotalsRowLabel(totallabel);
			}
			if(XmlUtil.hasAttribute(colElement, "totalsRowFunction")){
				String totalfun = XmlUtil.getAttribute(colElement,"totalsRowFunction");
				column.setTotalsRowFunction(totalfun);
			}
			
			Element calcolumnfmElement = XmlUtil.getChild(colElement, "calculatedColumnFormula");
			if( calcolumnfmElement != null){
				column.setFormula(XmlUtil.getText(calcolumnfmElement));
			}
			// Both formula kinds go to the same setter; the totals row formula is kept only when
			// the column has no calculated column formula.
			Element totalrowfmElement = XmlUtil.getChild(colElement, "totalsRowFormula");
			if( totalrowfmElement != null && calcolumnfmElement == null){
				column.setFormula(XmlUtil.getText(totalrowfmElement));
			}
			
		}
		
	}
	/**
	 * Serializes the autoFilter element back to text with an identity Transformer, so the table
	 * keeps its filter as raw XML rather than as a parsed model.
	 */
	private void readAutoFilter(SmartTable table, Element element, RelationshipSet zipRels) {
		StringWriter sw = new StringWriter(); 
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tester = tf.newTransformer();
			tester.transform(new DOMSource(element), new StreamResult(sw));
		} catch (TransformerException e) {
		}
		String xml = sw.toString();
		// The serializer emits an XML declaration first, and everything after its closing ?> is
		// kept.
		table.autoFilterXml = xml.substring(xml.indexOf("?>") + 2);		
	}

	/**
	 * Streaming counterpart of loadTablePart. queryTables supplies connection relationships for
	 * query tables, and dxfs maps custom table style names to TableStyle objects.
	 */
	public void readTableStream(InputStream inputStream, Workbook workbook, WorksheetImpl s, Hashtable queryTables, HashMap dxfs) 
			throws XmlParseException, InvalidArgumentException {
		try {
			com.selnotia.util.Workbook stringTable = workbook.getContext();
			XmlParser uxh = new XmlParser();
			XmlNamespaces ns = new XmlNamespaces("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			ns.add("r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			ns.add("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
			// The reader starts on the table root: getAttributes yields TableAttribute constants,
			// and the value of the current one is read with getString, getInt or getBoolean.
			AttributeReader reader = uxh.parse(ns, TableXmlReader.TableElement.class, TableXmlReader.TableAttribute.class, inputStream, stringTable);
			
			Object autoFilterRange = null;	
			String tablename = null;
			String displayName = null;
			boolean totalrowshow = false;
			boolean insertrowshift = false;
			// Defaults used when an attribute is absent: type worksheet, id -1, and no totals
			// rows.
			String tabletype = "worksheet";	
			int id=-1;
			int totalrowcount = 0;
			CellArea rg = null;

			for(Iterator iter = reader.getAttributes().iterator(); iter.hasNext(); ) {
				TableAttribute atri = (TableAttribute) iter.next();
				switch (atri) {
				case displayName:
					// Table name for display
					displayName = reader.getString();
					break;
				case id:
					id = reader.getInt();
					break;
				case insertRowShift:
					insertrowshift = reader.getBoolean();
					break;
				case name:
					tablename = reader.getString();
					break;
				case ref:
					String tableRef = reader.getString();
					RowTarget ds = new RangeParser().parseRange(tableRef);
					rg =  new CellArea(ds, s);
					break;
				case tableType:
					tabletype = reader.getString();
					break;
				case totalsRowCount:
					totalrowcount = reader.getInt();
					break;
				case totalsRowShown:
					totalrowshow = reader.getBoolean();
					break;
				default:
					break;
					}
			}
			// A table without a name attribute falls back to its display name.
			if(tablename==null&&displayName!=null)
				tablename = displayName;
			SmartTable table = s.getTableList().addTable(tablename, rg);
			table.setIndex(id);
			table.setDisplayName(displayName);
			table.setSheetType(tabletype);
			table.setTotalRowCount(totalrowcount);
			// totalsRowShown=true zeroes the count taken from totalsRowCount; unlike
			// loadTablePart, a false value leaves that count alone.
			if(totalrowshow){
				table.setTotalRowStyled(totalrowshow);
				table.setTotalRowCount(0);
			}
			table.setSequence(insertrowshift?1:0);
			
			// A query table takes the relationship stored under the first key the Hashtable
			// iterator yields. Hashtable iteration order is not insertion order, so with several
			// connections this code does not fix which one is used.
			if(tabletype!=null&&tabletype.equalsIgnoreCase("queryTable")){
				String firstTableConnId = null;
				for(Iterator tabIter = queryTables.keySet().iterator(); tabIter.hasNext();){
					firstTableConnId = (String)tabIter.next();
					break;
				}
				table.relationship = (Relationship) queryTables.get(firstTableConnId);
			}
			
			
			for(Iterator iter = reader.getChildren().iterator(); iter.hasNext(); ) {
				TableElement f = (TableElement) iter.next();
				switch (f) {
				case autoFilter: 
					// The autoFilter element is kept verbatim as XML text, as in readAutoFilter.
					table.autoFilterXml = reader.readXml(null, null);
					break;
				case extLst:
					// Walks each ext and its x14_table children: altText becomes the alt text and
					// altTextSummary becomes the title.
					for(Iterator uriiter = reader.getElements(TableElement.ext).iterator(); uriiter.hasNext();){
						uriiter.next();
						
						for(Iterator extiter = reader.getElements(TableElement.x14_table).iterator(); extiter.hasNext();){
							extiter.next();
							// x14:table carries the alternative text of the table
							for(Iterator tableatri = reader.getAttributes().iterator(); tableatri.hasNext();){
								TableAttribute extAttr = (TableAttribute) tableatri.next();
								switch (extAttr) {
								case altText:
									table.setAltText(reader.getString());				
									break;
								case altTextSummary:
									table.setTitle(reader.getString());				
									break;
								default:
									break;
									}
							}
						}
					
					}
					break;
				case tableColumns:
					// count is incremented before it is used, so it is 1-based and count-1 indexes
					// the column list; for example, the third tableColumn updates cols.get(2).
					int count = 0;
					ArrayList cols = table.getColumns();					
					for(Iterator iter2 = reader.getElements(TableElement.tableColumn).iterator(); iter2.hasNext(); ) {
						iter2.next();
						
						count++;
						// These locals are reset for each column, and every setter below runs even
						// for absent attributes. A column without totalsRowLabel therefore gets
						// null, and one without id gets 0, overwriting any earlier value.
						String queryTableFieldId = null;
						String colname = null;	
						String totalrowLbel = null;
						int colid = 0;
						String uniqueName= null;
						String totalrowFun= null;
						TableColumn col = null;
 						for(Iterator atrim = reader.getAttributes().iterator(); atrim.hasNext(); ) {
 							TableAttribute atri6 = (TableAttribute) atrim.next();
 							switch (atri6) {
							case name:
								colname = reader.getString();								
								break;
							case queryTableFieldId:
								queryTableFieldId = reader.getString();
								break;
							case id:
								 colid = reader.getInt();
								break;
							case uniqueName:
								uniqueName = reader.getString();
								break;
							case totalsRowLabel:
								totalrowLbel = reader.getString();
								break;
							case totalsRowFunction:
								totalrowFun = reader.getString();
								break;
							default:
								break;
							}
						
						}
 						col = (TableColumn) cols.get(count-1);
 						col.setId(colid);
 						col.setName(colname);
 						col.setUniqueName(uniqueName);
 						col.setQueryTableFieldId(queryTableFieldId);
 						col.setTotalsRowLabel(totalrowLbel);
 						col.setTotalsRowFunction(totalrowFun);
 						
 						for(Iterator prop = reader.getChildren().iterator(); prop.hasNext(); ) {
 							TableElement f2 = (TableElement) prop.next();
 							switch (f2) {
							// Both formula kinds share setFormula; a totals row formula does not
							// replace a calculated column formula.
							case calculatedColumnFormula:
							case totalsRowFormula:
								String text = reader.getString();
								if(f2 == TableElement.calculatedColumnFormula || col.getCalculatedFormula() == null)
									col.setFormula(text);
								break;
							case xmlColumnPr:
								// xmlColumnPr is kept as raw XML text, like autoFilter.
								col.xmlColumnPr = reader.readXml(null, new HashMap());
								break;
							default:
								break;
							}
 						}
						
					}
					
					break;
				case tableStyleInfo: 
					for(Iterator stylename = reader.getAttributes().iterator(); stylename.hasNext(); ) {							
						TableAttribute atri4 = (TableAttribute) stylename.next();
						switch (atri4) {
						case name:
							// A name that is not a built-in style is looked up in dxfs as a custom
							// TableStyle; an unknown name leaves the table's style unchanged.
							String stylStr = reader.getString();	
							if(TableBuiltInStyles.contains(stylStr))
								table.setTableBuiltInStyles(TableBuiltInStyles.valueOf(stylStr));
							else {
				                TableStyle tsytle = (TableStyle) dxfs.get(stylStr);
				                if(tsytle!=null)
				            		table.setCustomStyle(tsytle);
							}
							break;
						case showColumnStripes:
							table.setColumnStripes(reader.getBoolean());
							break;
						case showRowStripes:
							table.setRowStripes(reader.getBoolean());							
							break;
						default:
							break;
					
						}
					}
     				break;
				default:
					break;
				}
			}
		} finally {
		}
	}

}
