/*
 * Holds the group of chart shapes: its visibility, fill type, bounds and the list of selected
 * shapes gathered from the chart configuration. gatherShapes fills children and caches that
 * through laidOut until invalidate, setVisible or reset clears the flag, while collectMembers runs
 * the same selection into a fresh list for GroupView. save writes the group's own formats and then
 * those of children with a private style; load reads formats back through the configuration.
 */
package com.selnotia.chart;

import com.selnotia.graphics.Rect;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

import java.util.ArrayList;

public class ShapeGroup extends SheetModel
{
  public boolean visible;
  public boolean filled;
  public short   fillType;
  public Rect    bounds;
  /** the formats of the legend as last saved; marked modified when an entry's options change */
  public final ChartState state = new ChartState();
  /**
   * Holds only selected shapes, since addChild skips the others.
   */
  ObjectArray      children;

  /**
   * 1 when the first chart group supplies every shape, 0 when each group and text adds its own;
   * recomputed on every gather.
   */
  private short       mode;
  /**
   * True when any shape passed to addChild since the last gather reported isDirty.
   */
  private boolean     dirty;
  private boolean     laidOut;
  private short       defaultFill;

  private final class GroupView extends SheetModel.View implements GroupHandle
  {
    private GroupView(ViewContext context)
    {
      super(ShapeGroup.this, context);
    }

    @Override
    public void commit()
    {
      getConfig().refresh();
      getTarget().update();
    }

    public void setFillType(short fillType)
    {
      ShapeGroup.this.setFillType(fillType);
    }

    public void setVisible(boolean visible)
    {
      ShapeGroup.this.visible = visible;
    }

    public ArrayList getShapes()
    {
      // The list is collected fresh on every call rather than read from children. Collecting also
      // overwrites mode on the group, while dirty keeps the value gatherShapes computed.
      ArrayList children = new ArrayList();
      boolean wasDirty = ShapeGroup.this.dirty;
      ShapeGroup.this.collectMembers(children);
      ShapeGroup.this.dirty = wasDirty;
      ArrayList list = new ArrayList();
      // Each gathered shape gets a handle built with a null view context.
      for (int i = 0; i < children.size(); i++)
        list.add(((Shape)children.get(i)).createHandle(null));
      return list;
    }
  }

  ShapeGroup(ChartHost host)
  {
    super(host);
    children = new ObjectArray(Shape.class);
    bounds = new Rect();
  }

  @Override
  public Mutable duplicate(CopyContext copyinfo)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copyState(com.selnotia.util.Const source, CopyContext copyinfo)
  {
    // Copies the scalar settings only; children, laidOut and cached keep this group's values.
    ShapeGroup src = (ShapeGroup)source;
    bounds.copyFrom(src.bounds);
    visible = src.visible;
    filled = src.filled;
    fillType = src.fillType;
    defaultFill = src.defaultFill;
    mode = src.mode;
    dirty = src.dirty;
    super.copyState(source, copyinfo);
  }

  public int getChildCount()
  {
    return children.size();
  }

  public Shape getChild(int i)
  {
    return childAt(i);
  }

  public Shape childAt(int i)
  {
    return (Shape)children.get(i);
  }

  public short getFillType()
  {
    return fillType;
  }

  public short getDefaultFill()
  {
    return defaultFill;
  }

  public Rect getBounds()
  {
    return bounds;
  }

  public short getMode()
  {
    return mode;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public boolean isFilled()
  {
    return filled;
  }

  @Override
  public boolean isVisible()
  {
    return visible;
  }

  public void setFillType(short newFill)
  {
    // An invalid code falls back to the host default, 4 on an alternate host and 3 otherwise;
    // filled and changed() are touched only when the value really changes.
    if (!ModelUtil.isValidFill(newFill))
      newFill = defaultFillType();
    if (fillType != newFill)
    {
      fillType = newFill;
      updateFilled();
      changed();
    }
  }

  public void setOffset(int left, int top)
  {
    bounds.setLocation(left, top);
  }

  public void setVisible(boolean v)
  {
    if (visible != v)
    {
      visible = v;
      // Showing resets the fill type to the host default; hiding resets the shapes in the
      // configuration and empties children. Either way the cached layout is dropped.
      if (v)
      {
        fillType = defaultFillType();
        updateFilled();
      }
      else
      {
        resetChildren();
      }
      invalidate();
      changed();
    }
  }

  public void gatherShapes()
  {
    // Gathering is skipped while laidOut holds, so shape changes need invalidate before they show
    // up here.
    if (laidOut)
      return;

    children.ensureCapacity(0, false);

    ChartConfig graph = getConfig();
    int chartCount = graph.getChartCount();
    int dxCount = graph.getSecondaryCount();
    // dirty starts false here, and addChild ORs each selected shape's flag into it.
    mode = 0;
    dirty = false;

    if (chartCount > 0)
    {
      if (host.usesNewLayout())
      {
        // The new layout takes the single-group path only for exactly one chart counting
        // secondaries and enabled settings, plus a group style that owns shapes or a series with
        // point, label or extra shapes. Example: chartCount 1, dxCount 0, settings enabled and
        // series 0 with label shapes give mode 1; chartCount 2 leaves mode 0.
        if (chartCount + dxCount == 1 && host.getSettings().isEnabled())
        {
          ChartFormat group = graph.getFirstGroup();
          if (group.getStyle().ownsShapes)
          {
            mode = 1;
          }
          else
          {
            int seriesCount = group.getSeriesCount();
            for (int i = 0; i < seriesCount; i++)
            {
              ChartSeries series = group.getSeries(i);
              if (series.hasPointShapes() || series.hasLabelShapes() || series.hasExtraShapes())
              {
                mode = 1;
                break;
              }
            }
          }
        }
      }
      else if (chartCount == 1 || graph.getFirstGroup().getStyle().ownsShapes)
      {
        // The old layout takes the single-group path for one chart, or whenever the first group's
        // style owns shapes, even with several charts.
        mode = 1;
      }

      switch (mode)
      {
        case 1:
          graph.getFirstGroup().addAllShapes(this);
          break;

        default:
          // Every chart group adds its shapes, then, if secondaries exist, every group adds its
          // secondary shapes, and finally each text object adds its own.
          ObjectArray groups = graph.getGroups(true);
          for (int i = 0; i < chartCount; i++)
            ((ChartFormat)groups.get(i)).addShapes(this);

          if (dxCount > 0)
          {
            for (int i = 0; i < chartCount; i++)
              ((ChartFormat)groups.get(i)).addSecondaryShapes(this);
          }

          int textCount = graph.getTextCount();
          for (int i = 0; i < textCount; i++)
            graph.getText(i).addShapes(this);
          break;
      }
    }

    // Set even when chartCount is zero, so an empty chart is not gathered again until invalidated.
    laidOut = true;
  }

  /**
   * Repeats the selection of gatherShapes into the given list, without the laidOut check and
   * without touching children, but it still overwrites mode and dirty.
   */
  private void collectMembers(ArrayList children)
  {
    ChartConfig graph = getConfig();
    int chartCount = graph.getChartCount();
    int dxCount = graph.getSecondaryCount();
    mode = 0;
    dirty = false;

    if (chartCount > 0)
    {
      if (host.usesNewLayout())
      {
        if (chartCount + dxCount == 1 && host.getSettings().isEnabled())
        {
          ChartFormat group = graph.getFirstGroup();
          if (group.getStyle().ownsShapes)
          {
            mode = 1;
          }
          else
          {
            int seriesCount = group.getSeriesCount();
            for (int i = 0; i < seriesCount; i++)
            {
              ChartSeries series = group.getSeries(i);
              if (series.hasPointShapes() || series.hasLabelShapes() || series.hasExtraShapes())
              {
                mode = 1;
                break;
              }
            }
          }
        }
      }
      else if (chartCount == 1 || graph.getFirstGroup().getStyle().ownsShapes)
      {
        mode = 1;
      }

      switch (mode)
      {
        case 1:
          graph.getFirstGroup().addAllShapes(children);
          break;

        default:
          ObjectArray groups = graph.getGroups(true);
          for (int i = 0; i < chartCount; i++)
            ((ChartFormat)groups.get(i)).addShapes(children);

          if (dxCount > 0)
          {
            for (int i = 0; i < chartCount; i++)
              ((ChartFormat)groups.get(i)).addSecondaryShapes(children);
          }

          int textCount = graph.getTextCount();
          for (int i = 0; i < textCount; i++)
            graph.getText(i).addShapes(children);
          break;
      }
    }
  }

  void addChild(Shape shape)
  {
    // Unselected shapes are dropped without notice.
    if (shape.isSelected())
    {
      dirty |= shape.isDirty();
      children.append(shape);
    }
  }

  void updateFilled()
  {
    // Fill types 0 and 2 mean unfilled; for example 3 or 4 gives filled true.
    filled = (fillType != 2 && fillType != 0);
  }

  void resetChildren()
  {
    getConfig().resetShapes();
    children.clear();
  }

  short defaultFillType()
  {
    return host.isAlternate() ? (short)4 : (short)3;
  }

  short alternateFillType()
  {
    return host.isAlternate() ? (short)3 : (short)4;
  }

  @Override
  void save(ChartState state)
  {
    saveBase(state);
    saveFormat(state);
    // Counts down from the last child; only children with a private style write a format, since
    // the others share this group's.
    for (int i = getChildCount(); i-->0;)
    {
      Shape s = childAt(i);
      if (s.hasStyle())
        s.getActiveModel().saveFormat(state);
    }
  }

  /**
   * Left empty, so the changed() calls in setFillType and setVisible do nothing at this level.
   */
  @Override
  void changed()
  {
  }

  @Override
  SheetModel getBase()
  {
    return host.model;
  }

  /**
   * Restores defaults: frame 3000, 2000, 1000, 1000, hidden, filled, no children and laidOut false
   * so the next gatherShapes rebuilds; defaultFill gets the alternate type, the opposite of
   * fillType.
   */
  void reset()
  {
    super.init(false, false);
    properties.setKind(1);
    properties.setStyle(0);
    properties.setPattern(0);
    properties.setAutoSize(true);
    properties.setAutoPosition(true);
    properties.setShown(true);
    properties.setShadowed(false);
    frame.set(3000, 2000, 1000, 1000);
    children.clear();
    fillType = defaultFillType();
    defaultFill = alternateFillType();
    filled = true;
    visible = false;
    laidOut = false;
  }

  void invalidate()
  {
    laidOut = false;
  }

  void setAutoFrame(boolean off)
  {
    frame.setAuto(off);
    updateFilled();
  }

  @Override
  void load(ChartState state)
  {
    loadBase(state);
    loadFormat(state);
    getConfig().loadFormats(state);
  }

  void invalidateLayout()
  {
    invalidate();
  }

  public Boolean cached = null;

  public GroupHandle createHandle(ViewContext context)
  {
    return new GroupView(context);
  }


}
