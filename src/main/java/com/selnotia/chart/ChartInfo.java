/*
 * Holds a chart's page setup as public fields with defaults and no behaviour; readers and writers
 * set and read them directly.
 */
package com.selnotia.chart;

/**
 * The page setup of a chart: centring, margins in inches, the print size rule and the printer
 * settings it is printed with.
 */
public class ChartInfo {

    public boolean horizontalCenter;
    public boolean verticalCenter;
    /**
     * Margins are in inches, by default 0.75 left and right, 1 top and bottom, and 0.5 for header
     * and footer.
     */
    public double leftMargin = 0.75;
    public double rightMargin = 0.75;
    public double topMargin = 1.0;
    public double bottomMargin = 1.0;
    public double headerMargin = 0.5;
    public double footerMargin = 0.5;
    /** 0 the screen size, 1 the whole page, 2 the page keeping the proportions, 3 a set size */
    public short printSize = 3;
    public boolean leftToRight;
    public boolean landscape = true;
    public boolean orientationSet = true;
    public boolean noPrinterSettings;
    public boolean blackAndWhite;
    public short paperSize = 1;
    public short scale = 100;
    public int pageStart = 1;
    /** pages are numbered from 1 rather than from pageStart */
    public boolean autoPageNumber = true;
    /**
     * By default the chart prints at 100 percent, one copy, fitted one page wide and one high, at
     * 600 by 600 resolution.
     */
    public int fitWidth = 1;
    public int fitHeight = 1;
    public short horizontalResolution = 600;
    public short verticalResolution = 600;
    public int copies = 1;
}
