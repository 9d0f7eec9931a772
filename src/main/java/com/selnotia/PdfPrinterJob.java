package com.selnotia;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.selnotia.collection.Iteration;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PDF Printer job.
 * This class wraps the lowagie library to implement a PrinterJob class.
 */
public class PdfPrinterJob extends PrinterJob {

  /**
   * OutputStream that wraps another output stream and only flushes it on close.
   */
  private static class NonClosingStream extends OutputStream {
    /**
     * close only flushes, so closing the stamper leaves the caller's destination open. The caller
     * keeps ownership of that stream.
     */
    private final OutputStream delegate;

    NonClosingStream(OutputStream delegate) {
      this.delegate = delegate;
    }

    public void write(int b) throws IOException {
      delegate.write(b);
    }

    public void write(byte[] b) throws IOException {
      delegate.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      delegate.write(b, off, len);
    }

    public void flush() throws IOException {
      delegate.flush();
    }

    public void close() throws IOException {
      delegate.flush();
    }
  }

  private Pageable pageable;
  private String jobName;
  private OutputStream destination;
  private PrintOptions options;
  private DefaultFontMapper fontMapper;
  private Map fontParams;

  /**
   * Constructor.
   *
   * @param dest       the stream to write the output of this job to.
   *                   Must <b>not</b> be <code>null</code>.
   * @param options    the print options. Must <b>not</b> be
   *                   <code>null</code>.
   * @param fontParams font names mapped to font files, or <code>null</code>.
   */
  public PdfPrinterJob(OutputStream dest, PrintOptions options, Map fontParams) {
    super();

    if (dest == null) {
      throw new IllegalArgumentException("dest must be non-null");
    }

    if (options == null) {
      throw new IllegalArgumentException("opts must be non-null");
    }

    this.destination = dest;
    this.options = options;

    // Set up font data.
    this.fontMapper = new DefaultFontMapper();
    // initFonts reads this.options, so it must run after options is assigned.
    this.initFonts();

    this.fontParams = fontParams;
    // These names are added after the directory scan, so a name here replaces a scanned entry with
    // the same name.
    if (fontParams != null) {
      for (Iterator fpi = fontParams.entrySet().iterator();
           fpi.hasNext(); ) {
        Map.Entry fp = (Map.Entry) fpi.next();
        String name = (String) fp.getKey();
        String encoding = (String) fp.getValue();
        DefaultFontMapper.BaseFontParameters fpn =
            new DefaultFontMapper.BaseFontParameters(encoding);
        fpn.encoding = BaseFont.IDENTITY_H;
        this.fontMapper.putName(name, fpn);
      }
    }
  }

  /**
   * Sets the print delegate for this job.
   *
   * @param delegate the delegate to set for this job.
   * @see java.awt.print.PrinterJob#setPrintable(java.awt.print.Printable)
   */
  public void setPrintable(Printable delegate) {
    // Uses the default page from PrinterJob.defaultPage(), which clones a new PageFormat.
    setPageable(new SinglePageable(this.defaultPage(), delegate));
  }

  /**
   * Sets the print delegate for this job.
   *
   * @param delegate   the delegate to set for this job.
   * @param pageFormat the page format for the delegate.
   * @see java.awt.print.PrinterJob#setPrintable(java.awt.print.Printable, java.awt.print.PageFormat)
   */
  public void setPrintable(Printable delegate, PageFormat pageFormat) {
    setPageable(new SinglePageable(pageFormat, delegate));
  }

  /**
   * Sets the pages to print for this job.
   *
   * @param pageable the pages that are to be printed.
   */
  public void setPageable(Pageable pageable)
      throws NullPointerException {
    // A null pageable is rejected here, so print() fails only when none was ever set.
    if (pageable == null) {
      throw new NullPointerException();
    }
    this.pageable = pageable;
  }

  /**
   * No dialogs are shown: printDialog reports not accepted, and pageDialog returns its argument
   * unchanged.
   */
  public boolean printDialog() throws HeadlessException {
    return false;
  }

  public PageFormat pageDialog(PageFormat page) throws HeadlessException {
    return page;
  }

  /**
   * Both return clones so the caller's format is never modified. validatePage performs no
   * adjustment.
   */
  public PageFormat defaultPage(PageFormat page) {
    return (PageFormat) page.clone();
  }

  public PageFormat validatePage(PageFormat page) {
    return (PageFormat) page.clone();
  }

  /**
   * Pages are drawn into an in-memory PDF, then copied to the destination, so nothing is written
   * if any page fails. Every exception is wrapped in a PrinterException that keeps the cause.
   */
  public void print() throws PrinterException {
    if (pageable == null) {
      throw new IllegalStateException("nothing to print!");
    }

    if (destination == null) {
      throw new IllegalStateException("output stream is null!");
    }

    Document document = new Document();

    PageFormat pageFormat = pageable.getPageFormat(0);
    int status = 0;
    int pageIndex = 0;
    try {
      // Page size and margins must be set before document.open to apply to the first page.
      applyPageFormat(document, pageFormat);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      PdfWriter writer = PdfWriter.getInstance(document, baos);

      document.open();

      PdfContentByte cb = writer.getDirectContent();

      while (status != Printable.NO_SUCH_PAGE &&
          pageIndex < pageable.getNumberOfPages()) {
        Printable printableContent = pageable.getPrintable(pageIndex);

        // The font mapper is used only when auto-mapping is on.
        DefaultFontMapper dfm = this.options.isAutoMap() ? this.fontMapper : null;

        Graphics2D g2 = cb.createPrinterGraphics((float)pageFormat.getWidth(),
                                                 (float)pageFormat.getHeight(),
                                                 dfm, this);
        status = printableContent.print(g2, pageFormat, pageIndex);
        // Each page gets its own graphics, which is disposed before moving on.
        g2.dispose();

        // The next page's format is applied before newPage so that it takes effect on the new
        // page. No empty page is added after the last one.
        if (++pageIndex < pageable.getNumberOfPages()) {
          pageFormat = pageable.getPageFormat(pageIndex);
          applyPageFormat(document, pageFormat);
          if (!document.newPage()) {
            throw new Exception(
                "com.lowagie.text.Document.newPage returned false.");
          }
        }
      }

      document.close();

      stampPages(baos.toByteArray(), this.destination);
    } catch (Exception e) {
      PrinterException pe = new PrinterException(e.getMessage());
      pe.initCause(e);
      throw pe;
    }
  }

  /**
   * Without explicit names, the system font directories are scanned. Every scanned font then gets
   * an encoding: the one mapped to its key in the options, or else Identity-H.
   */
  private void initFonts() {
    // insert the font directories.
    List fontNamesList = this.options.getFontNames();
    if (fontNamesList == null) {
      fontNamesList = this.options.fontDirectories();
    }
    String fontFile = null;
    for (Iteration.ListCursor fnli = new Iteration.ListCursor(fontNamesList);
         fnli.hasNext(); ) {
      String fontDir = (String) fnli.next();
      insertFontDirectory(new java.io.File(fontDir));
    }
    // Add encodings.
    Map encodings = this.options.getEncodings();
    Set fontPathsSet = this.fontMapper.getMapper().keySet();
    for (Iterator fii = fontPathsSet.iterator();
         fii.hasNext(); ) {
      String fontKey = (String) fii.next();
      DefaultFontMapper.BaseFontParameters fpn = fontMapper.getBaseFontParameters(fontKey);
      String csFontEncoding = encodings == null ? null : (String) encodings.get(fontKey);
      fpn.encoding = csFontEncoding == null ? BaseFont.IDENTITY_H : csFontEncoding;
    }
  }


  /** Inserts the fonts of a directory and of the directories below it. */
  private void insertFontDirectory(java.io.File dir) {
    fontMapper.insertDirectory(dir.getPath());
    java.io.File[] subs = dir.listFiles(java.io.File::isDirectory);
    if (subs != null)
      for (java.io.File sub : subs)
        insertFontDirectory(sub);
  }

  /**
   * The buffered PDF is reread and written through a stamper. With 3 pages the selection is "1-3".
   */
  private void stampPages(byte[] pdfData, OutputStream output)
      throws IOException, DocumentException {
    // read the PDF and get the file that we wrote.

    PdfReader src = new PdfReader(pdfData);
    src.selectPages("1-" + src.getNumberOfPages());
    PdfStamper ps = new PdfStamper(src, new NonClosingStream(output));
    ps.close();
    src.close();
  }


  /**
   * Sizes are in points, which PageFormat and the PDF library share. The right margin is width -
   * imageableWidth - imageableX, so 612 - 468 - 72 gives 72.
   */
  private void applyPageFormat(Document d, PageFormat format)
      throws DocumentException {
    // set the page size on the doc, in points.
    Rectangle rect = new Rectangle((float) format.getWidth(),
        (float) format.getHeight());
    float left = (float) format.getImageableX();
    float right = (float) (format.getWidth()
        - format.getImageableWidth() - left);
    float top = (float) format.getImageableY();
    float bottom = (float) (format.getHeight()
        - format.getImageableHeight() - top);
    if (!d.setPageSize(rect)) {
      throw new DocumentException("com.lowagie.text.Document.setPageSize"
          + " returned false.");
    }
    if (!d.setMargins(left, right, top, bottom)) {
      throw new DocumentException("com.lowagie.text.Document.setMargins"
          + " returned false.");
    }
  }


  /**
   * Copies are ignored, and getCopies always returns 1.
   */
  public void setCopies(int copies) { /* Ignored */ }

  /**
   * @return always '1'
   */
  public int getCopies() { return 1; }

  public String getUserName() {
    return System.getProperty("user.name");
  }

  public void setJobName(String jobName) {
    if (jobName == null) {
      throw new NullPointerException("jobName cannot be null");
    }
    this.jobName = jobName;
  }

  public String getJobName() {
    return this.jobName;
  }

  /**
   * No-op method.
   */
  public void cancel() { }


  /**
   * Whether the print job is cancelled or not.
   */
  public boolean isCancelled() { return false; }
}
