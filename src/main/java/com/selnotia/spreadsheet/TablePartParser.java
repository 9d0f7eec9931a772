/*
 * Loads a SpreadsheetML table part into a SmartTable that is registered on a worksheet's table
 * list. readTableParts streams the part through an AttributeReader whose elements and attributes
 * arrive as the two enums, while readTablePart parses a DOM from a zip package and hands the
 * autoFilter, tableColumns and tableStyleInfo children to three private helpers. Both paths create
 * the table from its name and ref range first, then set root properties, then fill the columns
 * already held by the table in order of position. readTableParts flushes workbook changes and then
 * does all its parsing while holding the lock on the workbook context.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.xml.AttributeReader;
import com.selnotia.xml.XmlNamespaces;
import com.selnotia.xml.XmlParseException;
import com.selnotia.xml.XmlParser;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;
import com.selnotia.TableColumn;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.TableStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.ReferenceParser;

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

public class TablePartParser {

	/**
	 * The reader reports each element as one of these constants, so an element the loops below
	 * switch on needs a constant here.
	 */
	public enum TableElement{
		table, autoFilter, tableColumns, tableColumn, calculatedColumnFormula, 
		totalsRowFormula, xmlColumnPr, tableStyleInfo, extLst, ext, x14_table}

	/**
	 * Attributes of the root, tableColumn, tableStyleInfo and x14 table elements share this single
	 * enum, so each switch reads only the constants that belong to its element.
	 */
	public enum TableAttribute{
		id, count, name, uniqueName, displayName, queryTableFieldId, tableType, ref, 
		totalsRowCount, totalsRowShown, insertRowShift, showFirstColumn, showLastColumn, showRowStripes, 
		showColumnStripes, totalsRowLabel, totalsRowFunction, altText, altTextSummary, headerRowCount}


	/**
	 * Root attributes go into locals with defaults first (worksheet type, one header row, no
	 * totals row), because the table must be created from name and range before any setter runs.
	 * cellStyles is expected to map String keys to Relationship values, and customStyles to map
	 * style names to TableStyle.
	 */
	public void readTableParts(InputStream tablePart, Workbook workbook, WorksheetImpl sheet,  
			Hashtable cellStyles, HashMap customStyles) throws XmlParseException, InvalidArgumentException{
		// Runs before the lock on the workbook context is taken; everything after it runs inside
		// that lock.
		workbook.flushChanges();
		synchronized (workbook.getContext()) {
			
			XmlParser xmlParser = new XmlParser();
			// The main SpreadsheetML namespace is the default, and r and x14 are registered so
			// that relationship attributes and x14 extension elements resolve.
			com.selnotia.xml.XmlNamespaces table = new com.selnotia.xml.XmlNamespaces("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			table.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			table.addNamespace("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
			
			AttributeReader reader = xmlParser.parse(table, TableElement.class, 
					TableAttribute.class, tablePart, workbook.getContext());
				
			String nameStr = null;
			int id = -1;
			String displayName = null;
			
			String tableType = "worksheet";
			int totalRowCount = 0;

			int headerRowCount = 1;
			boolean totalRowStyled = false;
			boolean insertRowShift = false;
			CellArea tableRange = null;
			
			// Only the root table element's attributes are read here; any constant the switch
			// doesn't list is ignored.
			for (TableAttribute a: (Iterable<TableAttribute>) reader.attributes()) {
				
				switch(a){
					case name:
						nameStr = reader.stringValue();
						break;
					case ref:
						String ref = reader.stringValue();
						// The ref text, for example "A1:D10", is parsed and then bound to this
						// sheet as the table's area.
						RowTarget np = new ReferenceParser().parse(ref);
						tableRange=new CellArea(np,sheet);
						
						break;
					case id:
						id = reader.intValue();
						break;
					case displayName:
						displayName = reader.stringValue();
						break;
					case tableType:
						tableType = reader.stringValue();
						break;
					case totalsRowCount:
						totalRowCount = reader.intValue();
						break;
					case headerRowCount:
						headerRowCount = reader.intValue();
						break;
					case totalsRowShown:
						totalRowStyled = reader.booleanValue();
						break;
					case insertRowShift:
						insertRowShift = reader.booleanValue();
						break;
				}
			}

			// When both name and displayName are missing, addTable receives null.
			if (nameStr == null && displayName != null){
				nameStr = displayName;
			}
			
			SmartTable smartTable = sheet.getTableList().addTable(nameStr, tableRange);
			smartTable.setIndex(id);
			smartTable.setDisplayName(displayName);
			smartTable.setSheetType(tableType);
			smartTable.setTotalRowCount(totalRowCount);

			// Only a count below 1 changes anything: headerRowCount 0 turns the header row off,
			// while 1 or more keeps the table's default.
			if (headerRowCount<1){
				smartTable.setHeaderRow(headerRowCount > 0);
			}

			// A shown totals row resets the count set above: totalsRowCount 1 with totalsRowShown
			// true ends with count 0 and the styled flag set.
			if (totalRowStyled){
				smartTable.setTotalRowStyled(totalRowStyled);
				smartTable.setTotalRowCount(0);
			}
			// The boolean insertRowShift is stored as sequence 1 or 0.
			smartTable.setSequence(insertRowShift ? 1 : 0);


			// query tables take the first entry of the given relationships
			if(tableType!=null && tableType.equalsIgnoreCase("queryTable")){
				String tableStyleName=null;
				// If cellStyles has no keys, tableStyleName stays null for the lookup below.
				Iterator it=cellStyles.keySet().iterator();
				if(it.hasNext())
					tableStyleName=(String)it.next();
				
				smartTable.relationship=(Relationship)cellStyles.get(tableStyleName);
			}

			// Children of the table element are visited in document order; an element with no case
			// here is skipped.
			Iterator tableChildElements = reader.childElements().iterator();
			while(tableChildElements.hasNext()){
				
				switch ((TableElement)tableChildElements.next()) {
					case extLst:
						// Each ext may hold x14 table elements; their altText goes to setAltText
						// and their altTextSummary goes to setTitle.
						Iterator extChildElements = reader.children(TableElement.ext).iterator();
						while (extChildElements.hasNext()){
							extChildElements.next();
							
							Iterator x14TableChildElements = reader.children(TableElement.x14_table).iterator();
							while (x14TableChildElements.hasNext()) {
								x14TableChildElements.next();
								
								for (TableAttribute attribute: (Iterable<TableAttribute>) reader.attributes()) {
									switch(attribute){
										case altText:
											String altName = reader.stringValue();
											smartTable.setAltText(altName);
											break;
										case altTextSummary:
											String altValue = reader.stringValue();
											smartTable.setTitle(altValue);
											break;
										default:
											break;
									}
								}
							}
						}
						break;
					
					case autoFilter:
						// The autoFilter is not parsed; its outer XML is kept as a string on the
						// table.
						smartTable.autoFilterXml = reader.outerXml(null,null);
						break;
					case tableColumns:
						// The n-th tableColumn element fills the n-th existing TableColumn, so the
						// table's column list must have at least as many entries as there are
						// elements, or get throws.
						int columnIndex=0;
						ArrayList tableColumns = smartTable.getColumns();
						Iterator columnListElements = reader.children(TableElement.tableColumn).iterator();
						while(columnListElements.hasNext()){
							TableElement column = (TableElement)columnListElements.next();
							Object extLst= null;
							int columnID = 0;
							String uniqueName = null;
							String queryTableFieldID = null;
							String totalsRowLabel = null;
							String totalsRowFunction = null;
							String columnName = null;

							// An attribute that is missing leaves its default (id 0, the strings
							// null), and the setters below still write those defaults onto the
							// column.
							Iterator columnAttrListElements = reader.attributes().iterator();
							while(columnAttrListElements.hasNext()){
								TableAttribute columnAttribute = (TableAttribute) columnAttrListElements.next();
								
								switch(columnAttribute){
									case name:
										columnName = reader.stringValue();
										break;
									case id:
										columnID = reader.intValue();
										break;
									case uniqueName:
										uniqueName = reader.stringValue();
										break;
									case queryTableFieldId:
										queryTableFieldID = reader.stringValue();
										break;
									case totalsRowLabel:
										totalsRowLabel = reader.stringValue();
										break;
									case totalsRowFunction:
										totalsRowFunction = reader.stringValue();
										break;
								}
							}

							TableColumn item = (TableColumn) tableColumns.get(columnIndex ++);
							item.setId(columnID);
							item.setName(columnName);
							item.setUniqueName(uniqueName);
							item.setQueryTableFieldId(queryTableFieldID);
							item.setTotalsRowLabel(totalsRowLabel);
							item.setTotalsRowFunction(totalsRowFunction);

							Iterator columnChildElements = reader.childElements().iterator();
							while(columnChildElements.hasNext()){
								TableElement formula = (TableElement) columnChildElements.next();
								
								switch(formula){
									case totalsRowFormula:
									// Both formula kinds go to the same setter; a totals row
									// formula does not replace a calculated column formula.
									case calculatedColumnFormula:
										String f = reader.stringValue();
										if (formula == TableElement.calculatedColumnFormula || item.getCalculatedFormula() == null)
											item.setFormula(f);
										break;
									case xmlColumnPr:
										// The column's XML mapping properties are kept as raw
										// outer XML rather than parsed.
										item.xmlColumnPr = reader.outerXml(null, new HashMap());
										break;
									
								}
							}
						}
						break;	
					case tableStyleInfo:
						Iterator styleInfoElements = reader.attributes().iterator();
						while(styleInfoElements.hasNext()){
							String tableStyleName;
							TableAttribute styleInfo = (TableAttribute) styleInfoElements.next();
							
							switch(styleInfo){
								case name:
									tableStyleName = reader.stringValue();
									// contains is checked before valueOf, so an unknown name never
									// reaches valueOf, which would throw IllegalArgumentException;
									// the break inside the if leaves the switch.
									if(TableBuiltInStyles.contains(tableStyleName)){
										smartTable.setTableBuiltInStyles(TableBuiltInStyles.valueOf(tableStyleName));
										break;
									}
									
									//for custom style
									TableStyle style=null;
									// A name found in neither the built-in set nor customStyles
									// leaves the table with no style set.
									style = (TableStyle)customStyles.get(tableStyleName);
									if (style != null){
										smartTable.setCustomStyle(style);
									}
									break;
								case showRowStripes:
									smartTable.setRowStripes(reader.booleanValue());
									break;
								case showColumnStripes:
									smartTable.setColumnStripes(reader.booleanValue());
									break;
									
							}
						}
						break;	
				}
			}
		}
	}

	/**
	 * DOM counterpart of readTableParts: each root attribute is applied only when present, so an
	 * absent one keeps the SmartTable's defaults. Any exception is printed and not rethrown, so a
	 * table added before a failure stays in the sheet's list.
	 */
	public void readTablePart(ZipPackage zip, Workbook workbook, WorksheetImpl sheet, String partName)
    {
		// Turns a target given relative to the worksheets folder into a package path; a leading
		// "/" is added when zip entries are opened.
		partName = XlsxWorkbookReader.resolveRelativePath("xl/worksheets/", partName);
    	try {

    		String tableRelsFileName = XlsxWorkbookReader.getRelsPath(partName);
    		RelationshipSet rsh = ChartLoader.loadRelationships(zip,"/" + tableRelsFileName);
            
    		Document xmlDoc = XmlUtil.parse(zip.getInputStream("/" + partName));
    		Element root = xmlDoc.getDocumentElement();
    		String nameStr = null;
    		int id = -1, totalsRowCount = 0;
    		String displayName = null;
    		if (XmlUtil.hasAttribute(root, "name"))
    			nameStr = XmlUtil.getAttribute(root, "name");
    		
    		CellArea range = null;
    		if (XmlUtil.hasAttribute(root, "ref"))
    		{
    			String ref = XmlUtil.getAttribute(root, "ref");
    			RowTarget np = new ReferenceParser().parse(ref);
    			range = new CellArea(np, sheet);
    		}
    		
    		SmartTable smartTable = sheet.getTableList().addTable(nameStr, range);
    		// The name is added to the workbook's table names even when it is null.
    		workbook.getTableNames().add(nameStr);
    		
    		if (XmlUtil.hasAttribute(root, "id"))
        	{
    			id = XmlUtil.getIntAttribute(root, "id");
    			smartTable.setIndex(id);
        	}
    		
    		if (XmlUtil.hasAttribute(root, "displayName"))
    		{   			
    			displayName = XmlUtil.getAttribute(root, "displayName");
    			smartTable.setDisplayName(displayName);
    		}
    		
    		if (XmlUtil.hasAttribute(root, "totalsRowCount"))
    		{
    			totalsRowCount = XmlUtil.getIntAttribute(root, "totalsRowCount");
    			smartTable.setTotalRowCount(totalsRowCount);
    		}
    		
    		if (XmlUtil.hasAttribute(root, "headerRowCount"))
    		{
    			int headerRowCount = XmlUtil.getIntAttribute(root, "headerRowCount");
    			// Unlike the streaming path, this sets the header flag both ways: any count above
    			// 0 turns it on, and 0 turns it off.
    			smartTable.setHeaderRow(headerRowCount > 0);
    		}
    		if (XmlUtil.hasAttribute(root, "totalsRowShown"))
    		{
    			// As in readTableParts, a shown totals row forces the totals row count back to 0
    			// after any totalsRowCount above.
    			boolean totalsRowShown = XmlUtil.getBooleanAttribute(root, "totalsRowShown");
    			smartTable.setTotalRowStyled(totalsRowShown);
    			smartTable.setTotalRowCount(0);
    		}
    		
    		if (XmlUtil.hasAttribute(root, "insertRowShift"))
			{
    			// Here insertRowShift is read as an int and passed straight to setSequence,
    			// whereas readTableParts reads it as a boolean and maps it to 1 or 0.
    			int seq = XmlUtil.getIntAttribute(root, "insertRowShift");
    			smartTable.setSequence(seq);
			}
    		
    		//represents autoFilter node in <table>
    		Element autoFilter = XmlUtil.getChildElement(root, "autoFilter");
    		    		
    		if (autoFilter != null)
    			storeAutoFilterXml(smartTable, autoFilter, rsh);
    		
    		//represents tableColumns node in <table>
    		Element columns = XmlUtil.getChildElement(root, "tableColumns");
    		if (columns != null)
    			readTableColumns(smartTable, columns, rsh);
    		
    		//read tableStyleInfo
    		Element tableStyleInfo = XmlUtil.getChildElement(root, "tableStyleInfo");
    		if (tableStyleInfo != null)
    			applyTableStyleInfo(smartTable, tableStyleInfo, rsh);
    		
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Applies the tableStyleInfo attributes that are present; a missing attribute leaves the
	 * table's current setting in place.
	 */
	private void applyTableStyleInfo(SmartTable table, Element tableStyleInfo, RelationshipSet rsh)
	{
		if (XmlUtil.hasAttribute(tableStyleInfo, "name"))
		{
			String styleName = XmlUtil.getAttribute(tableStyleInfo, "name");
			
			// Any other name is looked up among the book's custom table styles.
			if(TableBuiltInStyles.contains(styleName))
				table.setTableBuiltInStyles(TableBuiltInStyles.valueOf(styleName));
			else
				table.setTableCustomStyle(styleName);
		}
		
		if (XmlUtil.hasAttribute(tableStyleInfo, "showRowStripes"))
		{
			table.setRowStripes(XmlUtil.getBooleanAttribute(tableStyleInfo, "showRowStripes"));
		}
			
		if (XmlUtil.hasAttribute(tableStyleInfo, "showColumnStripes"))
			table.setColumnStripes(XmlUtil.getBooleanAttribute(tableStyleInfo, "showColumnStripes"));
			
	}
	
	/**
	 * Matches the i-th tableColumn element to the i-th existing column by position. The column
	 * object is fetched only inside the id branch, so every later setter depends on the id
	 * attribute being present.
	 */
	private void readTableColumns(SmartTable smartTable, Element columnsNode, RelationshipSet rsh)
	{
		ArrayList columns = smartTable.getColumns();
		NodeList columnList = XmlUtil.getElements(columnsNode, "tableColumn");
		for(int i=0; i<columnList.getLength(); i++)
		{
			Element column = (Element)columnList.item(i);
			int id;
			TableColumn item = null;
			if (XmlUtil.hasAttribute(column, "id"))
			{
				id = XmlUtil.getIntAttribute(column, "id");
    			// As in the streaming path, the column list must be at least as long as the
    			// element list.
    			item = (TableColumn) columns.get(i);
    			item.setId(id);
			}
			
			if (XmlUtil.hasAttribute(column, "name"))
				item.setName(XmlUtil.getAttribute(column, "name"));
			
			//read totalsRowLabel
			if (XmlUtil.hasAttribute(column, "totalsRowLabel"))
				item.setTotalsRowLabel(XmlUtil.getAttribute(column, "totalsRowLabel"));

			if (XmlUtil.hasAttribute(column, "totalsRowFunction"))
				item.setTotalsRowFunction(XmlUtil.getAttribute(column, "totalsRowFunction"));
			
			//represents calculatedColumnFormula node in <tableColumn>
			Element calculatedColumnFormulaNode = XmlUtil.getChildElement(column, "calculatedColumnFormula");
			if (calculatedColumnFormulaNode != null)
				item.setFormula(XmlUtil.getText(calculatedColumnFormulaNode));    		

			//represents totalsRowFormula node in <tableColumn>
			Element totalsRowFormulaNode = XmlUtil.getChildElement(column, "totalsRowFormula");
			// When both formulas are present, the calculated column formula is kept.
			if (totalsRowFormulaNode != null && calculatedColumnFormulaNode == null)
				item.setFormula(XmlUtil.getText(totalsRowFormulaNode));
			
		}
		
	}
	
	/**
	 * Serializes the autoFilter element with the default identity Transformer and keeps the markup
	 * as text instead of a parsed model. If the transform fails, the exception is dropped and the
	 * StringWriter remains empty.
	 */
	private void storeAutoFilterXml(SmartTable table, Element autoFilter, RelationshipSet rsh)
	{
		StringWriter sw = new StringWriter();
        TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = transFactory.newTransformer();
			javax.xml.transform.Source source = new DOMSource(autoFilter);
			javax.xml.transform.Result result = new StreamResult(sw);
			transformer.transform(source, result);
		} catch (TransformerException ex) {
			
		}
		String xml = sw.toString();		
		// drop the XML declaration
		table.autoFilterXml = xml.substring(xml.indexOf("?>")+2);	
	}
}
