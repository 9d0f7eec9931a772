/*
 * A Pageable that returns the same Printable and PageFormat for every page index.
 */
package com.selnotia;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

class SinglePageable implements Pageable {

  private Printable printable;
  private PageFormat pageFormat;

  public int getNumberOfPages() {
    // -1 equals Pageable.UNKNOWN_NUMBER_OF_PAGES, meaning the page count is not known in advance.
    return -1;
  }

  public PageFormat getPageFormat(int pageIndex) { return pageFormat; }

  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
  {
    return printable;
  }

  SinglePageable(PageFormat pageFormat, Printable printable) {
    this.printable=printable;
    this.pageFormat=  pageFormat;
  }
}
