package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartHost;
import com.selnotia.chart.ChartInfo;
import com.selnotia.chart.ChartPainter;
import com.selnotia.format.Extent;
import com.selnotia.format.Size;
import com.selnotia.render.CanvasContext;

/**
 * Prints a chart on a single page.
 */
public class ChartPrinter implements PagePrinter{

    /**
     * The page setup that gives the printable area.
     */
    private PageSetup _pageSetup;

    /**
     * The sheet of the chart.
     */
    private com.selnotia.ss.WorksheetImpl _sheet;

    /**
     * The chart host.
     */
    private ChartHost _model;


    //painter
    private ChartPainter _painter;

    /**
     * Constructor.
     * @param pageSetup the page setup.
     * @param host the chart context.
     */
    public ChartPrinter(PageSetup pageSetup,ChartContext host){
        // The page setup is kept by reference, so margins read at print time reflect later changes
        // to it.
        _pageSetup =pageSetup;
        _sheet =host.getSheet();
        _model =host.getChartHost();
        _painter=new ChartPainter(_model,host.getEnvironment().getRenderer());
    }
        
    /**
     * Invoked before printing.
     * @param output the output.
     */
    public void beginPrint(CanvasContext output){
    }

    /**
     * Returns the number of pages.
     * @return number of pages
     */
    public int getPageCount(){
        // A chart always prints on one page, and print ignores pageIndex and wrapPolicy.
        return 1;
    }

    /**
     * Gets the print layout of the chart.
     * @return the layout
     */
    public ChartInfo getDrawContext(){
        return _model.getChartInfo();
    }
      
    /**
     * Prints a single page.
     * @param canvas the canvas.
     * @param pageIndex the page index.  From zero.
     * @param wrapPolicy wrap policy
     */
    public int print(CanvasContext canvas,
                      final int pageIndex,
                      final int wrapPolicy){
        ChartInfo info=_model.getChartInfo();

        // All layout below is in twips. Conversion to device units happens only when painting.
        int destY=PageSetup.toTwips(_pageSetup.getTopMargin());
        int destX=PageSetup.toTwips(_pageSetup.getLeftMargin());
        int destWidth=PageSetup.toTwips(_pageSetup.getPageWidth()-_pageSetup.getLeftMargin()-_pageSetup.getRightMargin());
        int destHeight=PageSetup.toTwips(_pageSetup.getPageHeight()-_pageSetup.getTopMargin()-_pageSetup.getBottomMargin());

        // A page whose margins leave no positive width or height throws; AssertionError is thrown
        // whether or not assertions are enabled.
        if((destWidth<=0)||(destHeight<=0)){
            throw new AssertionError("chart Printer no content to print to");
        }

        int printWidth;
        int printHeight;
        boolean centerX;
        boolean centerY;
        // Mode 2 scales the chart through Extent.scaleToFit, which writes the result into bounds,
        // and centers it. Mode 3 stretches it over the whole area. Any other mode uses the chart's
        // own extent, cut to the area, and centers it only as the chart info asks.
        switch(info.printSize){
            case 2:{
                // scale the chart to fit the printable area
                Size bounds=new Size(destWidth,destHeight);
                Extent chart=_model.getExtent();

                Extent.scaleToFit(bounds,chart.width,chart.height);
                printWidth=bounds.width;
                printHeight=bounds.height;

                centerX=true;
                centerY=true;
            }
            break;
                
            case 3:{
                // use the whole printable area
                printWidth=destWidth;
                printHeight=destHeight;
                centerX=false;
                centerY=false;
            }
            break;

            default:{
                Extent bounds=_model.getExtent();
                printWidth=Math.min(destWidth,bounds.width);
                printHeight=Math.min(destHeight,bounds.height);
                centerX=info.horizontalCenter;
                centerY=info.verticalCenter;
            }
            break;
         }

         if(centerX){
            // Half the leftover space shifts the chart. For example, a width of 10000 with a print
            // width of 6000 moves it 2000 twips right.
            destX+=(destWidth-printWidth)/2;
        }

        if(centerY){
            destY+=(destHeight-printHeight)/2;
        }

        //Paint
        canvas.translate(toPointsX(canvas,destX),toPointsY(canvas,destY));
        // The canvas is translated first, so the painter draws from its own origin at the computed
        // size.
        _painter.refresh();
        _painter.setSize(toPointsX(canvas,printWidth),toPointsY(canvas,printHeight));
        _painter.paintChart(canvas);
        // Always returns 0.
        return 0;
    }
    
    /**
     * Converts from twips to device units.
     * @param value value in twips.
     * @return value
     */
    private int toPointsX(CanvasContext canvas,int value){
        // There are 1440 twips per inch, and adding .5 rounds to the nearest device unit. For
        // example, 720 twips at 300 dpi gives 150.
        return (int)(((double)value*canvas.getDpiX()/1440.0)+.5);
    }

    /**
     * Converts from twips to device units.
     * @param value value in twips.
     * @return value
     */
    private int toPointsY(CanvasContext canvas,int value){
        return (int)(((double)value*canvas.getDpiY()/1440.0)+.5);
    }
}
