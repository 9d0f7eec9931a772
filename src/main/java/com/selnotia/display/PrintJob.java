package com.selnotia.display;

import java.awt.print.PrinterException;

/**
 * A print of the pages of a view, made by the view for a printer job.
 */
public interface PrintJob {
    /** prints the pages through the printer job */
    void print() throws PrinterException;
}
