/*
 * Loads a chart part into an existing chart through ChartXmlReader, with a ChartLoader bound to
 * the chart's book.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.ChartLoader;
import com.selnotia.spreadsheet.ChartXmlReader;
import com.selnotia.xml.ZipPackage;

/**
 * Reads the chart part a graphic frame of a drawing part refers to into the frame's chart, which
 * is already on its sheet's drawing.
 */
public class ChartReader {

    public void read(PackageContext context, ChartModel chart, ZipPackage zip, String path)
    {
        // chart.getSheet() must give a sheet here for the book to be found.
        new ChartXmlReader().read(new ChartLoader(null, chart.getSheet().getBook()), chart, zip, path);
    }
}
