package com.selnotia;

import com.selnotia.chart.ChartHost;
import com.selnotia.chart.DataSource;
import com.selnotia.format.DrawTarget;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.OutputStream;

/**
 * Panel that renders a chart host into images. The renderer is always a DataSource, which
 * getImageRenderer relies on.
 */
public class WorkbookImagePanel extends BaseSheetPanel {
  private ImageWriter ib = null;

  ChartHost workbook;

  public WorkbookImagePanel() {
    this((LockingContext) null);
  }


  public WorkbookImagePanel(LockingContext parent) {
    this(null, parent);
  }


  public WorkbookImagePanel(ChartHost workbook, LockingContext parent) {
    super(new SheetPainter());
    this.workbook = workbook;
    this.renderer = new DataSource(this.workbook, this.model);
    // Not opaque, so areas the renderer leaves unpainted show what lies behind.
    this.setOpaque(false);
  }


  /**
   * Creates a thumbnail image by rendering the workbook chart.
   *
   * @param workbook        the workbook containing the chart
   * @param pctOfFullWidth  the percentage of the full panel width to make the thumbnail.
   * @param pctOfFullHeight the percentage of the full panel height to make the
   *                        thumbnail.
   * @return a WorkbookImagePanel with only the thumbnail inside of it, or null if
   *         the quality could not be set.
   */
  public static WorkbookImagePanel createImage(ChartHost workbook,
                                               int pctOfFullWidth,
                                               int pctOfFullHeight) {
    WorkbookImagePanel dib =
        new WorkbookImagePanel(workbook, workbook.getLockingContext());
    // Both sides scale from the same base width, with integer division. For a base of 400, 50% and
    // 25% give 200 x 100.
    int fullWidth = PanelSizer.getBaseSize(dib);
    Dimension d = new Dimension(fullWidth * pctOfFullWidth / 100,
        fullWidth * pctOfFullHeight / 100);
    dib.setPreferredSize(d);
    dib.setSize(d);
    // If setQuality throws, editable and selectable are left unchanged and null is returned.
    try {
      dib.setQuality(50);
      dib.workbook.setEditable(false);
      dib.workbook.setSelectable(false);

      return dib;
    } catch (InvalidArgumentException ex) {
      return null;
    }
  }

  /**
   * Sets the pixel size of the worksheets rendered.
   *
   * @param w the width
   * @param h the height
   */
  public void setPixelSize(int w, int h) {
    getImageRenderer().setSize(w, h);
  }

  /**
   * Sets the rendering quality of the render.
   */
  public void setQuality(int quality)
      throws InvalidArgumentException {
    getImageRenderer().setQuality(quality);
  }

  private DataSource getImageRenderer() {
    return (DataSource) renderer;
  }

  /**
   * The writer is created once and reused across calls.
   */
  private ImageWriter ensureWriter() {
    if (ib == null) {
      ib = new ImageWriter();
      ib.setPanel(this);
    }
    return ib;
  }

  /**
   * Tokens are stripped from the upper-cased format: "24" selects true color, otherwise the given
   * palette or 256 colors; "PACK", "RLE" and "TRANSPARENT" set flags. For example, "bmp24rle"
   * becomes "BMP" with true color and RLE. Only the first occurrence of each token is removed. A
   * null formatStr throws NullPointerException.
   */
  public int[] writeImage(String formatStr,
                          int[] palette,
                          OutputStream out,
                          int w,
                          int h)
      throws Exception {
    // quit if we don't have any place to write to
    if (out == null) {
      return null;
    }
    ImageWriter bw = ensureWriter();
    if (bw == null) {
      return null;
    }

    // write out the image
    setQuality(100);
    bw.setHighQuality(true);
    bw.setDocument(workbook.getDocument());
    String format = formatStr.toUpperCase();
    int idx = format.indexOf("24");
    if (idx >= 0) {
      format = format.substring(0, idx) + format.substring(idx + 2);
      bw.useTrueColor();
    } else if (palette == null) {
      bw.setColorCount(256);
    } else {
      bw.setPalette(palette);
    }
    // Every flag is set or cleared on each call because the writer keeps its state between calls.
    idx = format.indexOf("PACK");
    if (idx >= 0) {
      format = format.substring(0, idx) + format.substring(idx + 4);
      bw.setPacked(true);
    } else {
      bw.setPacked(false);
    }
    idx = format.indexOf("RLE");
    if (idx >= 0) {
      bw.setRunLengthEncoded(true);
      format = format.substring(0, idx) + format.substring(idx + 3);
    } else {
      bw.setRunLengthEncoded(false);
    }
    idx = format.indexOf("TRANSPARENT");
    if (idx >= 0) {
      format = format.substring(0, idx) + format.substring(idx + 11);
      bw.setTransparentColor(new Color(255, 255, 254));
    } else {
      bw.setTransparentColor((Color) null);
    }
    // Output pixel size is set before writing. write receives both the panel size and the
    // requested size.
    setPixelSize(w, h);
    bw.beginWrite();
    bw.write((SheetPainter) this.getModel(),
        this.getWidth(), this.getHeight(), w, h, format, out);
    return bw.getPalette();
  }


  /**
   * Paints the charts contained within this sheet into the provided graphics
   * context using the given width and height.
   */
  public boolean paintAt(DrawTarget gcObj, int w, int h) {
    DataSource r = getImageRenderer();
    r.render(gcObj, w, h);
    return true;
  }

  /**
   * Paints the charts contained within this sheet into the provided graphics
   * context and using its current dimensions as bounds.
   */
  public boolean paintTo(DrawTarget gc) {
    return paintAt(gc, getWidth(), getHeight());
  }


  /**
   * Always false for this panel.
   */
  public boolean canPaint(Graphics gc) {
    return false;
  }
}
