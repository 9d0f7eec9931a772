package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.Shape;
import com.selnotia.format.FontFormat;
import com.selnotia.model.Palette;
import com.selnotia.spreadsheet.ChartOwner;
import com.selnotia.spreadsheet.ChartSource;

/**
 * A chart on a sheet: the shape of OBJ type 5 that holds it, drawn by the host control shape
 * type. A chart sheet has one, as the first shape of its drawing.
 */
public class ChartModel extends Shape implements ChartOwner {

    /** the OBJ type of a chart */
    public static final short OBJECT_TYPE = 5;

    private ChartSource source;

    public ChartModel(ObjectData anchor) {
        super(OBJECT_TYPE, Shape.shapeTypeOf(OBJECT_TYPE), anchor);
    }

    /**
     * The chart this shape shows. A chart not given one yet gets an empty chart drawn in the
     * book's default font (font 0) with the palette of the shape's book; the chart of a chart
     * sheet is written in that sheet.
     */
    public ChartSource getChartSource() {
        if (source == null) {
            FontFormat font = new FontFormat(null);
            font.setLegacyNewIndex(0);
            WorksheetImpl sheet = getSheet();
            Palette palette = sheet != null && sheet.getBook() != null ? sheet.getBook().getPalette() : new Palette();
            setChartSource(new ChartSource(new com.selnotia.chart.ChartModel(font), palette));
        }
        return source;
    }

    public void setChartSource(ChartSource source) {
        this.source = source;
        WorksheetImpl sheet = getSheet();
        if (sheet != null && sheet.isChartSheet())
            source.embeddedBook = sheet;
    }

    /** The sheet whose drawing holds the chart, or null. */
    private WorksheetImpl getSheet() {
        return owner instanceof StyleRef ? ((StyleRef) owner).getSheet() : null;
    }
}
