/*
 * Bridges a sheet view to java.awt.print. print registers this object with the printer job under
 * the options' page format and starts the job. The job then calls print(Graphics, PageFormat, int)
 * once per page index until it gets NO_SUCH_PAGE. Each such call takes the page and its clip
 * rectangle, shifts the graphics so the clip lands at the page's printable origin, and paints
 * through a fresh canvas context in the options' mode.
 */
package com.selnotia.render;

import com.selnotia.display.PrintContext;
import com.selnotia.display.PrintJob;
import com.selnotia.display.PrintOptions;
import com.selnotia.format.ShapeStyle;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints the drawing of a sheet view: each page of the sheet is painted, in the rectangle of the view
 * the print context gives it, into the imageable area of a printer page.
 */
public class PrintRenderer implements PrintJob, Printable {

    private final SheetView sheet;
    private final PrintOptions options;
    private final PrinterJob job;
    private final PrintContext context;

    public PrintRenderer(SheetView sheet, PrintOptions options, PrinterJob job, PrintContext context) {
        this.sheet = sheet;
        this.options = options;
        this.job = job;
        this.context = context;
    }

    @Override
    public void print() throws PrinterException {
        job.setPrintable(this, options.pageFormat);
        job.print();
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        SheetPage page = sheet.getPage(pageIndex);
        ShapeStyle clip = context.getPageClip(pageIndex);
        // A missing page or a missing clip ends the job, so the number of pages printed is the
        // number that the sheet and the context both supply.
        if (page == null || clip == null)
            return NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) g;
        // With imageable X 72 and clip.left 100 the shift is -28, so sheet x 100 prints at page x
        // 72.
        g2.translate(pf.getImageableX() - clip.left, pf.getImageableY() - clip.top);
        CanvasContext dc = new CanvasContext(g2);
        dc.setMode(options.mode);
        sheet.paintPage(dc, page, clip);
        dc.reset();
        return PAGE_EXISTS;
    }
}
