/*
 * Serializes a chart with ChartXmlWriter for its sheet and book, then writes the result to a
 * character stream.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.ChartXmlWriter;

import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the chart of a graphic frame as the text of its chart part.
 */
public class ChartWriter {

    public void write(Writer out, ChartModel chart)
    {
        WorksheetImpl sheet = chart.getSheet();
        byte[] part = new ChartXmlWriter(sheet.getBook(), sheet).write(chart);
        try {
            // The part's bytes are decoded as UTF-8, and an IOException from the writer is
            // rethrown unchecked.
            out.write(new String(part, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
