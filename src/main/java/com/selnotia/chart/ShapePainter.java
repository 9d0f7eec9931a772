/*
 * Lays out and paints one chart part as a rectangle whose position and size are kept in its
 * RenderOptions in units of 1/4000 of the host extent that host.fillExtent reports. updateLayout
 * turns the options into device bounds, while refresh and storeOffset convert back through
 * toRelative. Painting draws a frame of fill plus border, the model's layer and its content,
 * shifting the bounds by an orientation-dependent offset around the content step. Points and rects
 * are borrowed from host pools and released right after use.
 */
package com.selnotia.chart;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.FormatRecord;
import com.selnotia.format.PaintGroup;
import com.selnotia.format.ShapeStyle;
import com.selnotia.graphics.Rect;
import com.selnotia.util.LayoutInfo;
import com.selnotia.util.Rect2;

public abstract class ShapePainter extends PaintItem implements Paintable
{
  public ChartPainter host;
  /**
   * startPaint and endPaint set this directly; updateDepth copies it from the owner of the model's
   * layer.
   */
  protected int depth;


  ShapePainter(ChartPainter host)
  {
    this.host = host;
  }

  protected abstract SheetModel getModel();

  protected abstract ModelBase getStyleModel();

  protected abstract RenderOptions getOptions();

  public void addBounds(Rect bounds)
  {
    // Unites the padded bounds into bounds using a rect borrowed from the host pool, released
    // straight after.
    if (isPaintable())
    {
      bounds.union(paddedBounds(host.obtainRect()));
      host.releaseRect();
    }
  }

  public boolean isPaintable()
  {
    return true;
  }

  public void drawFrame(DrawTarget target)
  {
    drawBox(target, this);
  }

  public void measureOffset(DrawTarget target, PaintGroup point)
  {
    int dx;
    int dy;
    // Orientation codes 0 and 1 give a 20 by 30 offset, 2 and 3 give 30 by 20, and any other gives
    // 30 by 30, each scaled by the target.
    switch (getModel().getFormat().getOrientationCode())
    {
      case 0:
      case 1:
        dx = 20;
        dy = 30;
        break;
      case 2:
      case 3:
        dx = 30;
        dy = 20;
        break;
      default:
        dx = 30;
        dy = 30;
        break;
    }
    point.x = target.scale(dx, false);
    point.y = target.scale(dy, false);
  }

  public void drawOutline(DrawTarget target)
  {
    new OutlinePainter().paint(target, this);
  }

  public void updateLayout()
  {
    RenderOptions options = getOptions();
    // Manual options go to applyManual, which does nothing here; otherwise the extent is read once
    // and shared by placeAt and sizeTo. invalidate runs on both paths.
    if (options.isManual())
    {
      applyManual(options);
    }
    else
    {
      PaintGroup point = host.obtainPoint();
      host.fillExtent(point);
      final int hw = point.width;
      final int hh = point.height;
      host.releasePoint();
      placeAt(options, hw, hh);
      sizeTo(options, hw, hh);
      onLayout(options);
    }
    invalidate();
  }

  int getDepth()
  {
    return depth;
  }

  void setDepth(int d)
  {
    depth = d;
  }

  /**
   * Starts from this part's bounds; a non-automatic line adds its weight converted to device
   * units, and a hidden or flagged part is padded by at least metricX72 and metricY72.
   */
  Rect paddedBounds(Rect rect)
  {
    rect.set(this);
    int padX = 0;
    int padY = 0;
    FormatState format = getStyleModel().getLineFormat();
    if (!format.isAuto())
    {
      int width = format.getWeight();
      padX = Math.max(host.toDeviceX(width), padY);
      padY = Math.max(host.toDeviceY(width), padY);
    }
    if (isHidden() || format.isFlagged())
    {
      padX = Math.max(padX, host.metricX72);
      padY = Math.max(padY, host.metricY72);
    }
    rect.grow(padX, padY);
    return rect;
  }

  void updateDepth()
  {
    depth = getModel().getLayer().getOwner().depth;
  }

  public boolean isHidden()
  {
    return false;
  }

  boolean canDraw()
  {
    return true;
  }

  void drawBox(DrawTarget target, Rect bounds)
  {
    drawBackground(target, bounds);
    drawBorder(target, bounds);
  }

  void drawBackground(DrawTarget target, Rect bounds)
  {
    final int bx = bounds.left;
    final int by = bounds.top;
    final int bw = bounds.width;
    final int bh = bounds.height;
    ModelBase model = getStyleModel();

    // A flagged line adds two strips offset by metricX36 and metricY36, one along the right edge
    // and one along the bottom. Example: bx 100, bw 50, sw 4 puts the right strip at x 150 with
    // width 4, shifted down by sh.
    if (host != null && model.getLineFormat().isFlagged())
    {
      final int sw = getHostWidth();
      final int sh = getHostHeight();

      target.fillRect(bx + bw, by + sh, sw, bh);
      target.fillRect(bx + sw, by + bh, bw, sh);
    }

    target.beginFill();
    target.setPaint(model.getFill().getPaint());
    ChartPainter.drawRectAt(target, bx, by, bw, bh, false);
  }

  void drawBorder(DrawTarget target, Rect bounds)
  {
    target.setLine(getStyleModel().getLineFormat());
    target.beginStroke();
    ChartPainter.drawRectAt(target, bounds.left, bounds.top, bounds.width, bounds.height, false);
  }

  /**
   * Grows the bounds by the measured offset on each side; removeOffset takes off the same amount
   * while orientation and target scale stay unchanged.
   */
  void applyOffset(DrawTarget target)
  {
    PaintGroup point = host.obtainPoint();
    measureOffset(target, point);
    grow(point.x, point.y);
    host.releasePoint();
  }

  void removeOffset(DrawTarget target)
  {
    PaintGroup point = host.obtainPoint();
    measureOffset(target, point);
    grow(-point.x, -point.y);
    host.releasePoint();
  }

  final int getHostWidth()
  {
    return host.metricX36;
  }

  final int getHostHeight()
  {
    return host.metricY36;
  }

  // converts absolute bounds into units of 1/4000 of the host extent
  void toRelative(Rect pageBounds, Rect imageBounds)
  {
    PaintGroup point = host.obtainPoint();
    host.fillExtent(point);
    final int hw = point.width;
    final int hh = point.height;
    host.releasePoint();
    // Rounds to nearest by adding half the extent before dividing. Example: left 200 past
    // metricX72 with extent 800 gives (800000 + 400) / 800 = 1000, which placeAt turns back into
    // 200.
    imageBounds.left = ((pageBounds.left - host.metricX72) * 4000 + hw / 2) / hw;
    imageBounds.top = ((pageBounds.top - host.metricY72) * 4000 + hh / 2) / hh;
    imageBounds.width = (pageBounds.width * 4000 + hw / 2) / hw;
    imageBounds.height = (pageBounds.height * 4000 + hh / 2) / hh;
  }

  void paintLayer(DrawTarget target, int efLayer)
  {
    drawFrame(target);
    SheetModel model = getModel();
    FormatRecord shapeFormat = model.getFormat();
    if (efLayer == -1)
      host.drawLayer(target, model);
    else
      host.drawLayerWithLevel(target, model, efLayer);

    // The offset is taken off for the content draw and put back, leaving the bounds as they were.
    removeOffset(target);
    target.drawContent(getContentArea(), this, shapeFormat);
    applyOffset(target);
  }

  Rect2 getContentArea()
  {
    return getModel().layout(host.getArea());
  }

  void paintContent(DrawTarget target, int z,int embeddedChartGroupIdx, int formCount, boolean debugActive, boolean debugRender)
  {
    SheetModel model = getModel();
    Rect2 tray = getContentArea();
    host.paintShape(target, model, this, tray, z, embeddedChartGroupIdx, formCount, debugActive, debugRender);
    // Unlike paintLayer, no removeOffset comes first, so the bounds stay grown by the offset
    // afterwards.
    applyOffset(target);
  }

  /**
   * index is ignored here and in depthAt; the part has a single depth.
   */
  public void assignDepth(int index, int value)
  {
    depth = value;
  }

  public void placeAt(RenderOptions options, int dpiX, int dpiY)
  {
    resolvePosition(options);
    // Adding 2000 makes the division round to nearest: options.left 1000 at extent 800 gives
    // 802000 / 4000 = 200 device units past metricX72.
    left = host.metricX72 + (options.left * dpiX + 2000) / 4000;
    top = host.metricY72 + (options.top * dpiY + 2000) / 4000;
  }

  public void sizeTo(RenderOptions options, int dpiX, int dpiY)
  {
    // canDraw is true in this class, so sizing happens only in subclasses that return false there.
    if (!canDraw())
    {
      resolveSize(options);
      width = (options.width * dpiX + 2000) / 4000;
      height = (options.height * dpiY + 2000) / 4000;
    }
  }

  protected void resolvePosition(RenderOptions options)
  {
    // Relative options are resolved against the host's bounds and ratios and converted with
    // toLocal, overwriting options.left and top; absolute options are used as stored.
    if (options.isRelative())
    {
      Rect basePos = host.getHost().getBounds();
      Rect pos = new Rect();
      pos.left = (int)(basePos.width * options.getRatios().getLeftRatio());
      pos.top = (int)(basePos.height * options.getRatios().getTopRatio());
      Rect result = new Rect();

      host.getHost().toLocal(pos, result);
      options.left = result.left;
      options.top = result.top;
    }
  }

  protected void resolveSize(RenderOptions options)
  {
    // Same conversion for width and height, with the ratio products truncated to int.
    if (options.isRelative())
    {
      Rect basePos = host.getHost().getBounds();
      Rect pos = new Rect();
      pos.width = (int)(basePos.width * options.getRatios().getWidthRatio());
      pos.height = (int)(basePos.height * options.getRatios().getHeightRatio());
      Rect result = new Rect();

      host.getHost().toLocal(pos, result);
      options.width = result.width;
      options.height = result.height;
    }
  }

  public void applyManual(RenderOptions options)
  {
  }

  /** Moves the part by the offset of the options, given in 1/4000 of the chart's inner extent. */
  public void applyOffset(RenderOptions options)
  {
    PaintGroup g = options.getOffset();
    // An absent or zero offset leaves the position alone without borrowing a point. Example: dx
    // 400 at width 1000 gives (400000 + 2000) / 4000 = 100.
    if (g != null && (g.dx != 0 || g.dy != 0))
    {
      PaintGroup point = host.obtainPoint();
      host.fillExtent(point);
      left += (g.dx * point.width + 2000) / 4000;
      top += (g.dy * point.height + 2000) / 4000;
      host.releasePoint();
    }
  }

  /** Records where the part stands in the options, in 1/4000 of the chart's inner extent. */
  public void storeOffset(RenderOptions options)
  {
    toRelative(this, options);
  }

  /** The layout of the part: placed automatically by its centre. */
  LayoutInfo getLayout()
  {
    return new LayoutInfo((short)0, left + width / 2, top + height / 2);
  }

  /**
   * Starts painting the part while it is moved: it is painted at <code>depth</code>; with
   * <code>save</code> the target's state is kept and its drawing cut to the part grown by the
   * margins; with <code>mark</code> the part is marked to be painted anew.
   */
  public void startPaint(DrawTarget target, int marginX, int marginY, int depth, boolean save, boolean mark)
  {
    this.depth = depth;
    if (save)
    {
      target.save();
      target.clipTo(new ShapeStyle(left - marginX, top - marginY, right() + marginX, bottom() + marginY));
    }
    if (mark)
      paint();
  }

  /** Ends the painting that startPaint began with <code>save</code>, leaving the part at <code>depth</code>. */
  public void endPaint(DrawTarget target, int depth)
  {
    target.restore();
    this.depth = depth;
  }

  /** Marks the part to be painted anew, where it stands now. */
  public void paint()
  {
    host.repaintShape(this, false, true);
  }

  public void repaint()
  {
    refresh(true);
  }

  public void refresh(boolean relayout)
  {
    // Writes the current bounds back into the options through toRelative before onLayout, so the
    // options follow any move made in device units.
    if (relayout)
      invalidate();

    RenderOptions options = getOptions();
    toRelative(this, options);

    onLayout(options);
  }

  public void onLayout(RenderOptions options)
  {
  }

  public boolean paintExtra(DrawTarget target)
  {
    return false;
  }

  public boolean isActive()
  {
    return false;
  }

  public int getLayerOrder()
  {
    return getModel().getOrder();
  }

  public int getType()
  {
    return 1;
  }

  public int depthAt(int index)
  {
    return depth;
  }

  public int getPercent()
  {
    return 100;
  }

  public void prepare(DrawTarget target, int index)
  {
    // Refreshes depth from the model's layer before painting; index is unused.
    updateDepth();
  }

  public void beginPaint(DrawTarget target)
  {
  }

  public void endPaint(DrawTarget target)
  {
  }

  void invalidate()
  {
    host.repaintShape(this, true, true);
  }
}
