/*
 * A sheet shape that shows a chart model. The model is built on the first call to getChartHost,
 * from the cell area of the shape's anchor, unless initChart or a copy has already supplied it.
 * Copies share the sheet, the chart model and the theme with the original but get their own
 * Environment. createEngine makes a new DataSource around a caller's Graphics2 on every call.
 * Environment instead keeps one DataSource with no delegate, and createRenderer binds that
 * DataSource's painter to the print context.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartHost;
import com.selnotia.chart.DataSource;
import com.selnotia.h.PrintSurface;
import com.selnotia.paint.Graphics2;
import com.selnotia.render.Anchor;
import com.selnotia.render.ShapeObject;
import com.selnotia.ss.ClientAnchor;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;
import com.selnotia.view.PaintEngine;

/**
 * A chart embedded in the drawing of a sheet (an OBJ record of object type 5): the chart model it
 * shows, placed at its anchor, and the engine that paints it.
 */
public class ChartContext extends ShapeObject {

    private WorksheetImpl sheet;
    private com.selnotia.ss.ChartModel chart;
    private String theme;
    /**
     * Not copied in the copy constructor, so each copy makes its own renderer on first use.
     */
    private final Environment environment = new Environment();

    public ChartContext(WorksheetImpl sheet, Anchor anchor) {
        super(anchor);
        this.sheet = sheet;
    }

    protected ChartContext(ChartContext orig, CopyContext info) {
        super(orig, info);
        sheet = orig.sheet;
        // The copy refers to the same ChartModel object, so changes to one chart show in the
        // other.
        chart = orig.chart;
        theme = orig.theme;
    }

    @Override
    protected Mutable createCopy(CopyContext info) {
        return new ChartContext(this, info);
    }

    /** makes the chart the object shows, an empty chart over the cells of its anchor */
    public void initChart() {
        Anchor a = (Anchor) getAnchor();
        ClientAnchor area = new ClientAnchor();
        // setArea takes the columns first and then the rows.
        area.setArea(a.firstColumn, a.lastColumn, a.firstRow, a.lastRow);
        chart = new com.selnotia.ss.ChartModel(sheet, area);
    }

    /** the theme part of the book, whose colours and fonts the chart is drawn in (null for none) */
    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }

    /** the sheet the chart is in */
    public WorksheetImpl getSheet() {
        return sheet;
    }

    /** the chart the object shows */
    public ChartHost getChartHost() {
        // Builds the chart on first use, so a ChartContext never returns a host of a null chart.
        if (chart == null)
            initChart();
        return chart.getChartSource().chart;
    }

    /** what the chart is drawn with */
    public Environment getEnvironment() {
        return environment;
    }

    /** a new engine that paints the chart through delegate */
    public PaintEngine createEngine(Graphics2 delegate) {
        return new DataSource(getChartHost(), delegate);
    }

    /** the surface the chart is printed on: it binds the chart's painter to a session context */
    @Override
    public PrintSurface createRenderer() {
        return context -> {
            // getRenderer may build the DataSource here; when its delegate is null, nothing is
            // bound to the context.
            Graphics2 painter = environment.getRenderer().getDelegate();
            if (painter != null)
                painter.setLockingContext(context);
        };
    }

    @Override
    public String label(int index) {
        // The index is put in place of %1, so index 3 gives "Chart 3".
        return Messages.format("Chart %1", Integer.toString(index));
    }

    /** the engine that draws the chart outside a sheet view, made on first use */
    public class Environment {
        /**
         * Null until the first call to getRenderer; because Environment is an inner class, it
         * reaches getChartHost of its outer ChartContext.
         */
        private DataSource renderer;

        public DataSource getRenderer() {
            if (renderer == null)
                renderer = new DataSource(getChartHost(), null);
            return renderer;
        }
    }
}
