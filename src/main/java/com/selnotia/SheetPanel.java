package com.selnotia;

import com.selnotia.format.DrawTarget;
import com.selnotia.ss.PrintSettings;
import com.selnotia.spreadsheet.SheetHost;
import com.selnotia.ss.Workbook;
import com.selnotia.spreadsheet.WorkbookApi;
import com.selnotia.spreadsheet.Worksheet;
import com.selnotia.util.Environment;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Swing panel showing one worksheet. The engine and controller are transient, as are the inherited
 * painter and renderer, so all are rebuilt by init rather than serialized.
 */
public class SheetPanel extends BaseSheetPanel implements Serializable {
  protected transient SheetRenderer engine;
  protected transient SheetHost controller;
  protected Worksheet sheetOps;

  /**
   * Environment is set up before any workbook is created. init's IOException is rethrown unchecked
   * so this constructor declares no checked exceptions.
   */
  protected SheetPanel(WorkbookApi api, com.selnotia.util.Workbook parent) {
    super(new SheetPainter());
    try {
      Environment.initialize();
      init(api, parent, false);
    } catch (IOException e) {
      throw new UndeclaredThrowableException(e);
    }
  }

  protected void init(WorkbookApi doc, com.selnotia.util.Workbook parent, boolean readOnly) throws IOException {
    // A null document gets a fresh Workbook bound to the given locking context.
    if (doc == null) {
      doc = new Workbook(parent);
    }
    doc.beginOperation();
    // Read-only mode replaces the painter given to the superclass constructor. Both branches cast
    // doc to Workbook, so other WorkbookApi implementations fail with ClassCastException here.
    if (readOnly) {
      super.attachModel(new SheetPainter());
    } else if (!((Workbook) doc).isInitialized()) {
      ((Workbook) doc).initialize();
      ((Workbook) doc).finishInitialize();
    }
    // Order matters: the renderer takes the current painter, the host wraps the renderer, and the
    // painter is bound to both before the Worksheet is built from them.
    engine = new SheetRenderer((Workbook) doc, model);
    renderer = engine;
    controller = new SheetHost(engine);
    renderer.attachHost(controller);
    model.setContainer(this);
    model.setOrigin(engine, controller);
    sheetOps = new Worksheet(engine, controller);
    // Repaint only once all parts are wired together.
    doc.endOperation();
  }

  public SheetPanel() {
    this(null, null);
  }


  public SheetRenderer getEngine() {
    return engine;
  }

  /**
   * Converts a location inside the window's canvas back to a cell reference
   *
   * @param x    the windows location x
   * @param y    the windows location y
   * @param top  the top row of the window
   * @param left the left column of the window
   */
  public short hitTest(int x, int y, int top, int left, Rectangle bounds) throws InvalidArgumentException {
    return sheetOps.findCell(x, y,
        top, left, bounds);
  }

  /**
   * Renders a range of cells into the provided graphics context
   *
   * @param gc       The graphics context to render into.
   * @param x        The top left corner x to render into.
   * @param y        The top left corner y to render into.
   * @param width    The width of the region to render to.
   * @param height   The height of the region to render to.
   * @param top      The zero based top row in the cell range.
   * @param left     The zero based left column in the cell range.
   * @param colDX    A data array of the column widths of each column.
   * @param rowDY    A data array of the row heights of each row.
   * @param rowStart The row in the page range to start from.
   * @param rowEnd   The row in the page range to end at.
   * @param colStart The column in the page range to start at.
   * @param colEnd   The col in the page range to end at.
   */
  public void printRange(Graphics gc, int x, int y, int width,
                         int height, int top, int left,
                         int[] colDX, int[] rowDY,
                         int rowStart, int rowEnd, int colStart,
                         int colEnd)
      throws InvalidArgumentException {
    // Holding the painter lock makes paint() on the event thread skip drawing while this range
    // renders.
    beginRender();
    try {
    DrawTarget g = model.obtainState(gc);
    if (g == null)
      throw new InvalidArgumentException((short) 1);
    PrintSettings settings = sheetOps.asWorksheet().getPrintInfo2();
    engine.prepare();

    // Scaling is requested when any one of fit-to-page, fit-to-width or fit-to-height is set.
    engine.drawRange(g, x, y,
        width, height, top, left, colDX, rowDY, rowStart, rowEnd, colStart, colEnd,
        true, true, settings.isPrintGridlines(), settings.isPrintHeadings(), settings.isBlackAndWhite(),
        settings.isDraftQuality(),
        settings.isFitToPage() || settings.isFitToWidth() || settings.isFitToHeight());
    model.release(g);
    } finally {
      endRender();
    }
  }

  public int getRowHeight(int modelRow) throws InvalidArgumentException {
    return sheetOps.getRowHeight(modelRow);
  }
}
