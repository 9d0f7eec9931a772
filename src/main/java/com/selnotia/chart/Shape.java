/*
 * Base for a chart shape that either shares its group's SheetModel or holds a private ShapeModel
 * in style, so a null style means the shape follows its group. loadStyle keeps a private model
 * only while the shape is selected and the loaded format differs from the group's; markSelected
 * and unselected loads drop it. ShapeView lets holders of a ShapeHandle read and set the selection
 * and ask whether a private style exists.
 */
package com.selnotia.chart;

import com.selnotia.format.FormatRecord;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.ModelVisitor;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.Rect2;

public abstract class Shape extends MutableConst
{
  public boolean selected;

  private ShapeModel style;


  private class ShapeView extends SheetModel.View implements ShapeHandle
  {
    private ShapeView(ViewContext context)
    {
      super(Shape.this.getActiveModel(), context);
    }

    public void setSelected(boolean selected)
    {
      // Writes the field directly, so unlike markSelected it leaves any private style in place.
      Shape.this.selected = selected;
    }

    public boolean isSelected()
    {
      return Shape.this.isSelected();
    }

    public boolean hasStyle()
    {
      return Shape.this.hasStyle();
    }
  }


  Shape()
  {
  }

  public Shape(Shape src, CopyContext copyinfo)
  {
    super(src, copyinfo);
  }

  @Override
  public Mutable newInstance(CopyContext copyinfo)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const source, CopyContext copyinfo)
  {
    Shape src = (Shape)source;
    style = (ShapeModel)ModelUtil.copyOf((Const)src.style, copyinfo);
    selected = src.selected;
    super.copy(source, copyinfo);
  }

  public void clearStyle()
  {
    style = null;
  }

  public SheetModel ensureStyle()
  {
    if (!hasStyle())
    {
      // Created lazily, then seeded from the group through inherit.
      style = new ShapeModel(getHost(), (short)1);
      style.inherit(getGroup());
    }
    return style;
  }

  public final boolean hasStyle()
  {
    return style != null;
  }

  public SheetModel getModel()
  {
    return getActiveModel();
  }

  public SheetModel getActiveModel()
  {
    // Falls back to the group when no private style exists, so the result is null only for a shape
    // without a group and without a style.
    return hasStyle() ? style : getGroup();
  }

  public FormatRecord getFormat()
  {
    return getGroup().getFormat();
  }

  public abstract int getId();

  public abstract ShapeGroup getGroup();

  /**
   * True for a selected shape that still draws with the group's model.
   */
  public boolean isStyled()
  {
    return selected && !hasStyle();
  }

  public boolean isSelected()
  {
    return selected;
  }

  /** True once a legend (the group) lists the shape. */
  public boolean isGrouped()
  {
    return getGroup() != null;
  }

  void accept(ModelVisitor visitor)
  {
    if (hasStyle())
      style.accept(visitor);
  }

  void detachStyle()
  {
    if (hasStyle())
      style.detach();
  }

  void dropStyle()
  {
    clearStyle();
  }

  void releaseStyle()
  {
    if (hasStyle())
      style.release();
  }

  /**
   * Like getFormat, this dereferences getGroup, so it needs the shape to belong to a group.
   */
  ChartHost getHost()
  {
    return getGroup().host;
  }

  abstract public int getKind();

  public abstract Rect2 fillBounds(Rect2 dest);

  abstract public boolean isPrimary();

  abstract public FormatState getFormatState();

  void markSelected()
  {
    clearStyle();
    selected = true;
  }

  /**
   * With reprime set, a selected shape without its own style keeps sharing the group's model;
   * otherwise the format is loaded into a private model, which is dropped again when sameAs finds
   * it matches the group. An unselected shape always loses its private style.
   */
  void loadStyle(ChartState state, boolean reprime)
  {
    if (isSelected())
    {
      if (!reprime || hasStyle())
      {
        SheetModel styleState = ensureStyle();
        styleState.loadFormat(state);
        if (styleState.sameAs(getGroup()))
          clearStyle();
      }
    }
    else
    {
      clearStyle();
    }
  }

  public abstract boolean isSecondary();

  public ShapeHandle createHandle(ViewContext context)
  {
    return new ShapeView(context);
  }

  abstract public int getSeriesIndex();

  abstract public FillFormat getFill();

  abstract public RenderOptions getLayout();

  abstract public int getPointIndex();

  abstract public boolean isDirty();

}
