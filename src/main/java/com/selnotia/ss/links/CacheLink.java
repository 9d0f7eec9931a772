/*
 * Holds one name-table cache record that is read from, and written back to, a record stream in one
 * of two forms, chosen by the exprmode flag. In expression mode the record comes from parsed link
 * text and is written back as formatted text. Otherwise it comes from an index into the workbook's
 * name table and is written back as an index. needsRefresh compares that index with the table's
 * size.
 */
package com.selnotia.ss.links;

import com.selnotia.ss.BiffReaderBase;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CacheRecord;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;

public class CacheLink {
    public CacheRecord cacheRecord;

    public CacheLink() {

    }

    public CacheLink(BiffReaderBase reader, boolean exprmode) throws InvalidArgumentException, IOException {
        if (exprmode) {
            ExpressionLink exprlink = new ExpressionLink(reader);
            ComplexParser parser = reader.getParser();
            parser.setBuffer(exprlink.text);
            cacheRecord = new CacheRecord();
            FormulaOptions opt = reader.getBook().getContext().getOptions(1073741825);
            // When parsing fails, the parser is finished and its string form becomes the record's
            // text, so the record is still handed to the name table.
            if (!cacheRecord.parse(reader.getBook().getContext(), parser, null, opt)) {
                // keep the raw text when it cannot be parsed
                parser.finish();
                cacheRecord.text = new CharBuffer(parser.toString());
            }
            // The record returned by add replaces the one just parsed and is the one kept.
            cacheRecord = reader.getBook().getContext().getNameTable().add(cacheRecord);
        } else {
            IndexLink ref = new IndexLink(reader);
            cacheRecord = reader.getBook().getContext().getNameTable().get(ref.index);
        }
    }

    public boolean hasCacheRecord() {
        return cacheRecord != null;
    }

    /**
     * Returns true when the index of the cache record lies beyond the current table
     */
    public boolean needsRefresh(RecordWriter sheetlink) {
        Workbook book = sheetlink.getWorkbook();
        book.getContext().getOptions(1073741825);
        int cachecount = book.getContext().getNameTable().entries.length;
        // Strictly greater: with 10 entries, index 10 returns false and 11 returns true.
        if (cacheRecord.getLegacyNewIndex() > cachecount) {
            return true;
        }
        return false;
    }

    /**
     * write cached nams to new sheet
     */
    public void writeTo(RecordWriter targetlink, boolean exprmode) throws Exception {
        Workbook book = targetlink.getWorkbook();
        FormulaOptions opt = book.getContext().getOptions(1073741825);
        if (exprmode) {
            ExpressionLink targetexpr = new ExpressionLink();
            targetexpr.text = new CharBuffer();
            cacheRecord.format(book.getContext(), opt, targetexpr.text);
            targetexpr.write(targetlink);
        } else {
            IndexLink ref = new IndexLink();
            // The index form writes the record's legacy new index, not the index that was read.
            ref.index = cacheRecord.getLegacyNewIndex();
            ref.write(targetlink);
        }
    }
}
