/*
 * Serializes one sheet to a SpreadsheetML worksheet document with a StAX writer. write picks the
 * sheet and opens the root element, then writes columns, rows and merges in that fixed order,
 * which is the schema's child order. Each helper reads the sheet's layout lists and cells
 * directly. Columns and rows whose layout is default and not hidden are left out. The helpers
 * share only the XML writer and the book, which formats cell references.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.FragmentIndex;
import com.selnotia.ss.LayoutEntry;
import com.selnotia.ss.RowData;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the active sheet of a book as a worksheet-only XML file: one SpreadsheetML worksheet
 * element holding the sheet's name, its column widths and hidden columns, its rows with their
 * heights and cells (inline text, numbers, booleans, errors, formulas with their last value) and
 * its merged cells. XmlLoader reads it back.
 */
public class BinaryWriter {
    static final String NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    /**
     * Indexed by error code minus one, so code 2 writes "#DIV/0!"; codes outside 1..7 fall back to
     * "#N/A".
     */
    static final String[] ERRORS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};

    private final Workbook book;

    public BinaryWriter(Workbook book) {
        this.book = book;
    }

    /** Writes the file to out, which stays open. */
    public void write(OutputStream out) throws IOException, InvalidArgumentException {
        // With no active sheet, the first sheet is written instead.
        WorksheetImpl sheet = book.getSelection().getActiveSheet();
        if (sheet == null) {
            sheet = book.getSheetAt(0);
        }
        // Stream failures surface as IOException with the XMLStreamException as cause, so callers
        // handle one kind of error.
        try {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("worksheet");
            xml.writeDefaultNamespace(NS);
            xml.writeAttribute("name", sheet.getName());
            writeColumns(xml, sheet);
            writeRows(xml, sheet);
            writeMerges(xml, sheet);
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.flush();
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private static void writeColumns(XMLStreamWriter xml, WorksheetImpl sheet) throws XMLStreamException {
        // The cols element is opened at the first column worth writing, so a sheet with only
        // default visible columns gets no empty cols element.
        boolean open = false;
        // The list is walked in its own order and stops at the first run starting past column
        // index 16383, the last column the format allows.
        for (LayoutEntry e = sheet.colInfos.first; e != null && e.getStart() <= 16383; e = e.next) {
            // A hidden run is written even when its width is default, because hidden is carried
            // only on col.
            if (e.isDefault() && !e.isHidden()) {
                continue;
            }
            if (!open) {
                xml.writeStartElement("cols");
                open = true;
            }
            xml.writeEmptyElement("col");
            xml.writeAttribute("min", String.valueOf(e.getStart() + 1));
            // Indexes are 0-based here and 1-based in the file, and a run reaching past 16383 is
            // clipped: start 10, end 20000 writes min 11, max 16384.
            xml.writeAttribute("max", String.valueOf(Math.min(e.getEnd(), 16383) + 1));
            // size is divided by 256, so a size of 2304 writes width 9.0.
            xml.writeAttribute("width", String.valueOf(e.size / 256.0));
            if (e.isHidden()) {
                xml.writeAttribute("hidden", "1");
            }
        }
        if (open) {
            xml.writeEndElement();
        }
    }

    private void writeRows(XMLStreamWriter xml, WorksheetImpl sheet) throws XMLStreamException, InvalidArgumentException {
        xml.writeStartElement("sheetData");
        for (int r = 0; r < sheet.getRowCount(); r++) {
            RowData row = sheet.getRow(r);
            // A row has cells when it exists and getFirstCol is not negative. A row without cells
            // is still written, as an empty row element with those attributes, when its height is
            // custom or it is hidden.
            boolean cells = row != null && row.getFirstCol() >= 0;
            LayoutEntry info = sheet.rowInfos.get(r);
            if (!cells && info.isDefault() && !info.isHidden()) {
                continue;
            }
            xml.writeStartElement("row");
            xml.writeAttribute("r", String.valueOf(r + 1));
            if (!info.isDefault()) {
                // size is divided by 20, so 300 writes ht 15.0, and customHeight marks the height
                // as set rather than default.
                xml.writeAttribute("ht", String.valueOf(info.size / 20.0));
                xml.writeAttribute("customHeight", "1");
            }
            if (info.isHidden()) {
                xml.writeAttribute("hidden", "1");
            }
            // The cells test in the condition keeps the loop from running, and row from being
            // dereferenced, when the row has no cells.
            for (int c = cells ? row.getFirstCol() : 0; cells && c <= row.getLastColumn(); c++) {
                Cell cell = row.getCell(c);
                // Cells with neither a value nor a formula are skipped.
                if (cell != null && (cell.hasValue() || cell.isFormula())) {
                    writeCell(xml, sheet, cell, r, c);
                }
            }
            xml.writeEndElement();
        }
        xml.writeEndElement();
    }

    private void writeCell(XMLStreamWriter xml, WorksheetImpl sheet, Cell cell, int r, int c)
            throws XMLStreamException, InvalidArgumentException {
        xml.writeStartElement("c");
        // The reference text for (r, c) comes from the book's own formatter.
        xml.writeAttribute("r", book.formatCellRef(r, c, false, false));
        boolean formula = cell.isFormula();
        // A formula's text result is typed str with its text in v, while a plain text cell is
        // inlineStr with its text in is/t. Booleans take b, errors take e, and numbers take no t.
        if (cell.isText()) {
            xml.writeAttribute("t", formula ? "str" : "inlineStr");
        } else if (cell.isBoolean()) {
            xml.writeAttribute("t", "b");
        } else if (cell.isError()) {
            xml.writeAttribute("t", "e");
        }
        if (formula) {
            // f is written before v, the order the schema requires.
            xml.writeStartElement("f");
            xml.writeCharacters(sheet.getFormula(r, c));
            xml.writeEndElement();
        }
        // A null text is written as no characters rather than passed to writeCharacters as null.
        String text = cell.text == null ? "" : cell.text.toString();
        if (cell.isText() && !formula) {
            xml.writeStartElement("is");
            xml.writeStartElement("t");
            xml.writeCharacters(text);
            xml.writeEndElement();
            xml.writeEndElement();
        } else if (cell.hasValue()) {
            xml.writeStartElement("v");
            if (cell.isText()) {
                xml.writeCharacters(text);
            } else if (cell.isBoolean()) {
                xml.writeCharacters(cell.getBoolean() ? "1" : "0");
            } else if (cell.isError()) {
                int code = cell.getErrorCode();
                xml.writeCharacters(code >= 1 && code <= ERRORS.length ? ERRORS[code - 1] : "#N/A");
            } else {
                // Numbers go through Double.toString, so 3 writes "3.0" and very large or small
                // values use E notation.
                xml.writeCharacters(String.valueOf(cell.getNumber()));
            }
            xml.writeEndElement();
        }
        xml.writeEndElement();
    }

    private void writeMerges(XMLStreamWriter xml, WorksheetImpl sheet) throws XMLStreamException {
        FragmentIndex.Cursor cursor = sheet.getMergedCellsInfo();
        // mergeCells is written only when the cursor has at least one range, and the cursor is
        // closed after the loop.
        if (cursor.hasNext()) {
            xml.writeStartElement("mergeCells");
            while (cursor.hasNext()) {
                CellRange m = (CellRange) cursor.next();
                xml.writeEmptyElement("mergeCell");
                // Each range is written as its first cell, a colon, then its last cell.
                xml.writeAttribute("ref", book.formatCellRef(m.getFirstRow(), m.getFirstColumn(), false, false)
                    + ":" + book.formatCellRef(m.getLastRow(), m.getLastColumn(), false, false));
            }
            xml.writeEndElement();
        }
        cursor.close();
    }
}
