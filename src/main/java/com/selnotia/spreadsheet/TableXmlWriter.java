/*
 * Writes a spreadsheet table into a ZipPackage part in two encodings: writeTable builds
 * SpreadsheetML XML in a StringWriter, writes it as UTF-8 to the part and returns the table's
 * relationships, and writeTableBiff writes the same table as a sequence of binary records through
 * a BiffStream. Both take the range from the table's first region, treat totals as shown when the
 * totals row is styled or its count is nonzero, and read each column's name, totals label and
 * totals function from SmartColumn. In the XML form attributes equal to the schema defaults are
 * left out, and the autoFilter range stops above the totals rows, as does the range
 * writeAutoFilter writes for the binary form.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.ZipPackage;
import com.selnotia.ss.TableStyle;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.CharBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

/**
 * Writes tables to ooxml.
 */
public class TableXmlWriter {

	/**
	 * Converts a row and column rectangle to a reference string through ObjectCopier.appendRange
	 * with a fixed set of flags.
	 */
	private String rangeToRef(RowTarget range) {
		CharBuffer sb = new CharBuffer();
		ObjectCopier.appendRange(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn(), false, false, false, false, true, sb);
		return sb.toString();
	}

	public RelationshipSet writeTable(StyleReader styleReader, ZipPackage zip, WorksheetImpl ws, SmartTable table,
			String tablePartName) throws IOException, InvalidArgumentException {
		String contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml";
		// The whole document is built in memory first and written to this stream in one call at
		// the end.
		OutputStream os = zip.openPart(tablePartName, contentType);
		StringWriter sw = new StringWriter();
		int id = table.getIndex();
		String name = table.getName();
		String displayName = table.getDisplayName();
		String tableType = table.getSheetType();
		String refString = rangeToRef(table.getFirstRegion());
		int insertRowShift = table.getSequence();
		int totalsRowCount = table.getTotalRowCount();
		// Headers are either on or off, so the count is only 1 or 0.
		int headerRowCount = table.getHeaderRow() ? 1 : 0;
		// Totals count as shown when the totals row is styled, even with zero totals rows.
		boolean totalsRowShown = table.getTotalRowStyled() || totalsRowCount != 0;
		sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
		sw.write("id=\"" + id + "\" ");
		sw.write("name=\"" + XmlEscaper.escape(name) + "\" ");
		sw.write("displayName=\"" + XmlEscaper.escape(displayName) + "\" ");
		sw.write("ref=\"" + refString + "\" ");
		// Worksheet, compared ignoring case, is the schema default table type and is left out.
		if (tableType != null && !tableType.equalsIgnoreCase("worksheet")) {
			sw.write("tableType=\"" + XmlEscaper.escape(tableType) + "\" ");
		}
		// The schema default for headerRowCount is 1, so only 0 is written; likewise
		// totalsRowCount is written only when nonzero and totalsRowShown only when false.
		if (headerRowCount == 0) {
			sw.write("headerRowCount=\"" + headerRowCount + "\" ");
		}
		if (insertRowShift != 0) {
			sw.write("insertRowShift=\"" + insertRowShift + "\" ");
		}
		if (totalsRowCount != 0) {
			sw.write("totalsRowCount=\"" + totalsRowCount + "\" ");
		}
		if (!totalsRowShown) {
			sw.write("totalsRowShown=\"0\" ");
		}
		sw.write(">");
		// Previously kept selection markup is reused verbatim while the range is unchanged;
		// otherwise only worksheet tables get a freshly built autoFilter.
		if (table.cachedSelection != null && !table.rangeChanged) {
			sw.write(table.cachedSelection);
		} else if (tableType != null && tableType.equalsIgnoreCase("worksheet")){
			RowTarget filterRange = table.getFirstRegion();
			// The filter excludes totals rows; e.g. a region spanning rows 2 to 12 with 1 totals
			// row filters rows 2 to 11.
			if (totalsRowCount > 0) {
				filterRange = new RowTarget(filterRange.getFirstRow(), filterRange.getFirstColumn(), filterRange.getLastRow() - totalsRowCount, filterRange.getLastColumn());
			}
			String filterRef = rangeToRef(filterRange);
			sw.write("<autoFilter ref=\"" + filterRef + "\"/>");
		}
		int columnCount = table.getColumns().size();
		if (columnCount > 0) {
			sw.write("<tableColumns count=\"" + columnCount + "\">");
			for (int i = 0; i < columnCount; i++) {
				// The cast requires every entry in the column list to be a SmartColumn.
				SmartColumn column = (SmartColumn) table.getColumns().get(i);
				int cid = column.getId();
				String cname = column.getName();
				String uniqueName = column.getUniqueName();
				String queryTableFieldId = column.getQueryTableFieldId();
				String totalsRowLabel = column.getTotalsRowLabel();
				String totalsRowFunction = column.getTotalsRowFunction();
				String calculatedColumnFormula = column.getCalculatedFormula();
				// Raw markup kept on the column is written as is, after the calculated formula.
				String extraXml = column.xmlColumnPr;
				sw.write("<tableColumn id=\"" + cid + "\" " + "name=\"" + XmlEscaper.escape(cname) + "\" " );
				if (uniqueName != null) {
					sw.write("uniqueName=\"" + XmlEscaper.escape(uniqueName ) +"\" ");
				}
				// queryTableFieldId is written only for query tables.
				if (tableType != null && tableType.equalsIgnoreCase("queryTable")){
					sw.write("queryTableFieldId=\"" + XmlEscaper.escape(queryTableFieldId) + "\" ");
				}
				if (totalsRowLabel != null) {
					sw.write("totalsRowLabel=\"" + XmlEscaper.escape(totalsRowLabel) + "\" " );
				}
				// A function of none, in any case, is the schema default and is left out.
				if (totalsRowFunction != null && !totalsRowFunction.equalsIgnoreCase("none")) {
					sw.write("totalsRowFunction=\"" + XmlEscaper.escape(totalsRowFunction) + "\" ");
				}
				sw.write(">");
				if (calculatedColumnFormula != null) {
					sw.write("<calculatedColumnFormula>" + XmlEscaper.escape(calculatedColumnFormula) + "</calculatedColumnFormula>");
				}
				if (extraXml != null) {
					sw.write(extraXml);
				}
				sw.write("</tableColumn>");
				
			}
			sw.write("</tableColumns>");
		}

		// TableStyleMedium28 is used unless a custom style gives its name, and a built-in style
		// other than TableStyleMedium28 overrides both; e.g. a custom style together with built-in
		// TableStyleLight9 writes TableStyleLight9.
		String tableStyle = "TableStyleMedium28";
		TableStyle customStyle = table.getCustomStyle();
		TableBuiltInStyles builtInStyle = table.getTableBuiltInStyles();
		if (customStyle != null){
			tableStyle = customStyle.getStyleName();
		    int styleCount = customStyle.getStyleCount();
		    // Each style index of the custom style is replaced in place by the index styleReader
		    // remaps it to, so writing changes the custom style object.
		    for (int i=0;i<styleCount;i++){
		    	customStyle.setStyleAt(i, styleReader.remapIndex(customStyle.getStyleAt(i)));
		    }
		}
		if (builtInStyle != null && !builtInStyle.name().equalsIgnoreCase("TableStyleMedium28")) {
			tableStyle = builtInStyle.name();
		}
		boolean showRowStripes = table.isRowStripes();
		boolean showColumnStripes = table.isColumnStripes();

		// first and last column are always written as 0
		sw.write( "<tableStyleInfo name=\"" + XmlEscaper.escape(tableStyle) + "\" ");
		sw.write("showFirstColumn=\"0\" showLastColumn=\"0\" ");
		sw.write( "showRowStripes=\"" + (showRowStripes ? "1" : "0") + "\" ");
		sw.write("showColumnStripes=\"" + (showColumnStripes ? "1" : "0") + "\" ");
		sw.write("/>");
		// alt text is written to the extension list
		String altText = table.getAltText();
		// Alt text is written only when nonempty; the title, if set, becomes its summary.
		if (altText != null && altText.length() > 0) {
			String altTextSummary = table.getTitle();
			sw.write("<extLst>");
			sw.write("<ext uri=\"{504A1905-F514-4f6f-8877-14C23A59335A}\" xmlns:x14=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/main\">");
			sw.write("<x14:table altText=\"" + XmlEscaper.escape(altText) + "\"");
			sw.write(altTextSummary != null ?  " altTextSummary=\"" + XmlEscaper.escape(altTextSummary) + "\"" : "");
			sw.write("/>");
			sw.write("</ext>");
			sw.write("</extLst>");
		}
		sw.write("</table>");
		// Encoded as UTF-8 to match the encoding named in the XML declaration.
		os.write(sw.toString().getBytes("UTF-8"));
		RelationshipSet tableRelSet = new RelationshipSet();
		Relationship relationship = table.relationship;
		// The returned set holds at most the table's own relationship, keyed by its id.
		if (relationship != null) {
			tableRelSet.add(relationship.getId(), relationship);
		}
		return tableRelSet;
	}

	/**
	 * Records are written in a fixed order: 0x0157 with the table's bounds, counts, flags and
	 * names, the autofilter records, 0x0159 with the column count, then per column 0x015B, an
	 * optional 0x015F and an empty 0x015C, then an empty 0x015A, 0x0201 with style flags and name,
	 * and an empty 0x0158.
	 */
	public void writeTableBiff(ZipPackage zip, WorksheetImpl ws, SmartTable table, String tablePartName, BiffStream os) throws IOException, InvalidArgumentException {
		os.setOutput(zip.openPart(tablePartName, "application/vnd.ms-excel.table"));
		RowTarget region = table.getFirstRegion();
		int firstRow = region.getFirstRow();
		int lastRow = region.getLastRow();
		int firstColumn = region.getFirstColumn();
		int lastColumn = region.getLastColumn();
		int firstHeaderRow = 0;
		int tableID = table.getIndex();
		int reserved = 1;
		int totalRowCount = table.getTotalRowCount();
		// not sure what following 6 fields mean. 
		int dataAreaID = -1, headerRowDXF = -1, dataAreaDXF = -1, totalRowDXF = -1, totalFirstLastDXFId = -1, totalLastDXFId = -1;
		int sharedFormulas = 0;
		// Same rule as totalsRowShown in writeTable.
		boolean visibleTotals = table.getTotalRowStyled() || totalRowCount != 0;
		int flags = 0;
		if (visibleTotals)
			flags |= 0x01;
		boolean turnOffHeaderBorder = false;
		if (turnOffHeaderBorder) {
			flags |= 0x02;
		}
		boolean turnOffRowBorder = false;
		if (turnOffRowBorder) {
			flags |= 0x04;
		}
		// Only a sequence of exactly 1 sets this bit, while the XML form writes any nonzero
		// sequence as insertRowShift.
		boolean showInsertRow = table.getSequence() == 1;
		if (showInsertRow) {
			flags |= 0x08;
		}
		boolean showTotalRow = (flags & 0x10) != 0;
		if (showTotalRow) {
			flags |= 0x10;
		}

		String displayName = table.getDisplayName();
		// The name is written as an empty string; the table's display name is written separately.
		String name = "";
		String autoFilterID = null;
		String connectionID = null;
		os.beginRecord(0x0157);
		os.writeInt(firstRow);
		os.writeInt(lastRow);
		os.writeInt(firstColumn);
		os.writeInt(lastColumn);
		os.writeInt(firstHeaderRow);
		os.writeInt(tableID);
		os.writeInt(reserved);
		os.writeInt(totalRowCount);
		// E.g. a styled totals row with sequence 1 gives flags 0x01 | 0x08 = 0x09.
		os.writeInt(flags);
		os.writeInt(dataAreaID);
		os.writeInt(headerRowDXF);
		os.writeInt(dataAreaDXF);
		os.writeInt(totalRowDXF);
		os.writeInt(totalFirstLastDXFId);
		os.writeInt(totalLastDXFId);
		os.writeInt(sharedFormulas);
		os.writeString(null);
		os.writeString(displayName);
		os.writeString(name);
		os.writeString(autoFilterID);
		os.writeString(connectionID);
		os.writeString(null);
		os.endRecord();
		// The autofilter records go after the table record and before the column records.
		writeAutoFilter(ws, table, os);

		int colCount = table.getColumns().size(); 
		os.beginRecord(0x0159);
		os.writeInt(colCount);
		os.endRecord();
		for (int i = 0; i < colCount; i++) {
			SmartColumn tableColumn = (SmartColumn) table.getColumns().get(i);
			String columnName = tableColumn.getName();
			String totalRowLabel = tableColumn.getTotalsRowLabel();
			String totalRowFunction = tableColumn.getTotalsRowFunction();
			tableColumn.getCalculatedFormula();
			Formula formula = tableColumn.getFormula();
			// Function names map to codes ignoring case; e.g. "Sum" gives 6.
			int totalFunction = getTotalsFunctionCode(totalRowFunction);
			int tableColumnID = tableColumn.getId();
			// the totals function code is written as the column's function id
			int pid = totalFunction;
			int propertyID1 = -1;
			int propertyID2 = -1;
			int propertyID3 = -1;
			int extraCrapFlag = 0;
			os.beginRecord(0x015B);
			os.writeInt(tableColumnID);
			os.writeInt(pid);
			os.writeInt(propertyID1);
			os.writeInt(propertyID2);
			os.writeInt(propertyID3);
			os.writeInt(extraCrapFlag);
			os.writeString(null);
			os.writeString(columnName);
			os.writeString(totalRowLabel);
			os.writeString(null);
			os.writeString(null);
			os.writeString(null);
			os.endRecord();
			// A formula record is written only for the custom function, code 9, when the column
			// has a formula; the formula is added before the record and flushed inside it, so its
			// bytes land within the record.
			if ((formula != null) && (totalFunction == 9)) {
				int formulatParams = 0;
				int formulaCode = os.addFormula(formula, 0, 0, 0);
				os.beginRecord(0x015F);
				os.writeByte((byte) formulatParams);
				os.writeInt(formulaCode);
				os.flushFormula();
				os.endRecord();
			}
			os.beginRecord(0x015C);
			os.endRecord();
		}
		os.beginRecord(0x015A);
		os.endRecord();
		TableBuiltInStyles builtInStyle = table.getTableBuiltInStyles();
		boolean showRowStripes = table.isRowStripes();
		boolean showColumnStripes = table.isColumnStripes();
		int flags2 = 0;
		boolean showFirstColumn = (flags2 & 0x1) != 0;
		boolean showLastColumn = (flags2 & 0x2) != 0;
		// E.g. both stripe settings on give flags2 0x4 | 0x8 = 0xC.
		if (showRowStripes) {
			flags2 |= 0x4;
		}
		if (showColumnStripes) {
			flags2 |= 0x8;
		}
		os.beginRecord(0x0201);
		os.writeShort(flags2);
		// Unlike writeTable, no style name is substituted when there is no built-in style, and a
		// custom style's name is not written.
		os.writeString((builtInStyle != null) ? builtInStyle.toString() : null);
		os.endRecord();
		os.beginRecord(0x0158);
		os.endRecord();
	}

	private void writeAutoFilter(WorksheetImpl ws, SmartTable table, BiffStream os) throws IOException, InvalidArgumentException {
		RowTarget target = table.getFirstRegion();
		int totalRows = table.getTotalRowCount();
		int firstRow = target.getFirstRow();
		// The last row excludes totals rows, matching the XML autoFilter; e.g. rows 0 to 20 with 2
		// totals rows give rows 0 to 18.
		int lastRow = target.getLastRow() - totalRows;
		int firstColumn = target.getFirstColumn();
		int lastColumn = target.getLastColumn();
		os.beginRecord(0xA1);
		os.writeInt(firstRow);
		os.writeInt(lastRow);
		os.writeInt(firstColumn);
		os.writeInt(lastColumn);
		os.endRecord();

		os.beginRecord(0xA2);
		os.endRecord();
	}

	private int getTotalsFunctionCode(String totalsFunction) {
		// Null, empty, none and any unrecognized name all give 0; names are matched ignoring case.
		if (totalsFunction == null || totalsFunction.length() == 0) {
			return 0;
		}
		if (totalsFunction.equalsIgnoreCase("none")) {
			return 0;
		} else if (totalsFunction.equalsIgnoreCase("average")) {
			return 1;
		} else if (totalsFunction.equalsIgnoreCase("count")) {
			return 2;
		} else if (totalsFunction.equalsIgnoreCase("countNums")) {
			return 3;
		} else if (totalsFunction.equalsIgnoreCase("max")) {
			return 4;
		} else if (totalsFunction.equalsIgnoreCase("min")) {
			return 5;
		} else if (totalsFunction.equalsIgnoreCase("sum")) {
			return 6;
		} else if (totalsFunction.equalsIgnoreCase("stdDev")) {
			return 7;
		} else if (totalsFunction.equalsIgnoreCase("var")) {
			return 8;
		} else if (totalsFunction.equalsIgnoreCase("custom")) {
			// Custom is the one code for which writeTableBiff writes a formula record.
			return 9;
		} else
			return 0;
	}
}
