/*
 * Holds a shape's line settings as a BaseFormat: weight, fill mode, rotation step, colour and flip
 * flag, each tracked by a StyleKey so that only explicitly set values travel on. readFrom loads
 * all five from a FormatState and marks them set, and writeTo pushes the set ones back when the
 * format is dirty. Weights, fill modes and rotations are shared constant objects compared by
 * identity, and static helpers map raw codes and angles onto them.
 */
package com.selnotia.chart;

import com.selnotia.format.BaseFormat;
import com.selnotia.format.Color2;
import com.selnotia.util.FlagSet;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.ShortValue;

public class ShapeStyle2 extends BaseFormat
{
  public static final StyleKey COLOR;
  public static final StyleKey WEIGHT;
  public static final StyleKey FLIP;
  public static final StyleKey FILL;
  public static final StyleKey ROTATION;
  public static final LineWeight WEIGHT_1;
  public static final LineWeight WEIGHT_6;
  public static final LineWeight WEIGHT_3;
  public static final LineWeight WEIGHT_7;
  public static final LineWeight WEIGHT_8;
  public static final FillMode FILL_NONE;
  public static final FillMode FILL_CUSTOM;
  public static final FillMode FILL_SOLID;
  public static final RotationStep ROTATION_0;
  public static final RotationStep ROTATION_15;
  public static final RotationStep ROTATION_30;
  public static final RotationStep ROTATION_45;

  private LineWeight  weight;
  private FillMode    fillMode;
  private RotationStep rotation;

  private Color2       color       = new Color2(0);
  private boolean     flipped;

  private Color2       defaultColor       = new Color2(0);
  private RotationStep defaultRotation;

  static
  {
    COLOR = new StyleKey();
    WEIGHT = new StyleKey();
    FLIP = new StyleKey();
    FILL = new StyleKey();
    ROTATION = new StyleKey();
    WEIGHT_1 = new LineWeight((short)1);
    WEIGHT_6 = new LineWeight((short)6);
    WEIGHT_3 = new LineWeight((short)3);
    WEIGHT_7 = new LineWeight((short)7);
    WEIGHT_8 = new LineWeight((short)8);
    FILL_NONE = new FillMode();
    FILL_CUSTOM = new FillMode();
    FILL_SOLID = new FillMode();
    ROTATION_0 = new RotationStep(0);
    ROTATION_15 = new RotationStep(15);
    ROTATION_30 = new RotationStep(30);
    ROTATION_45 = new RotationStep(45);
  }


  public ShapeStyle2(ChartState state)
  {
    super(state);
  }

  @Override
  public Mutable newInstance(CopyContext copyinfo)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const source, CopyContext copyinfo)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void initDefaults()
  {
    super.initDefaults();
    rotation = defaultRotation = ROTATION_0;
    weight = WEIGHT_1;
    fillMode = FILL_NONE;
    color = defaultColor = new Color2(0);
    flipped = false;
  }

  /**
   * Resolves the stored colour in place, so the returned object is the one the style keeps.
   */
  public Color2 getPoints()
  {
    resolveColor(color);
    return color;
  }

  public LineWeight getWeight()
  {
    return weight;
  }

  public FillMode getFillMode()
  {
    return fillMode;
  }

  public RotationStep getRotation()
  {
    return rotation;
  }

  public boolean isFillNone()
  {
    return fillMode == FILL_NONE;
  }

  public boolean isFillSolid()
  {
    return fillMode == FILL_SOLID;
  }

  public boolean isFlipped()
  {
    return flipped;
  }

  /**
   * Sets FILL_NONE, then restores the default colour and rotation with weight WEIGHT_1.
   */
  public void resetFill()
  {
    setFillMode(FILL_NONE);
    applyDefaults();
  }

  /**
   * Keeps the caller's object and sets the top eight bits of its value to ones, so the caller's
   * Color2 changes too; like setColor, setWeight and setRotation, it then switches the mode to
   * FILL_CUSTOM through setFillNone.
   */
  public void setOpaqueColor(Color2 color)
  {
    this.color = color;
    this.color.setValue(this.color.getValue() | 0xff000000);

    setFillNone();
    setSpecified(COLOR, true);
  }

  public void setColor(Color2 color)
  {
    this.color = color;

    setFillNone();
    setSpecified(COLOR, true);
  }

  /**
   * Selects FILL_CUSTOM; FILL_NONE is set only by resetFill, initDefaults and readFrom.
   */
  public void setFillNone()
  {
    setFillMode(FILL_CUSTOM);
  }

  public void setFillSolid()
  {
    setFillMode(FILL_SOLID);
  }

  public void setFlipped(boolean flip)
  {
    flipped = flip;
    setSpecified(FLIP, true);
  }

  public void setWeight(LineWeight weight)
  {
    this.weight = weight;

    setFillNone();
    setSpecified(WEIGHT, true);
  }

  public void setRotation(RotationStep rotation)
  {
    this.rotation = rotation;

    setFillNone();
    setSpecified(ROTATION, true);
  }

  public void setFillMode(FillMode fillmode)
  {
    fillMode = fillmode;
    setSpecified(FILL, true);
  }

  @Override
  public void checkKey(FlagSet.Key key) throws InvalidArgumentException
  {
    // Only StyleKey instances are accepted as flag keys; anything else raises
    // InvalidArgumentException.
    if (!(key instanceof StyleKey))
    {
      throw new InvalidArgumentException("InvalidArgument");
    }
  }

  // 255 selects the solid fill mode instead of a line weight
  void setLineStyle(short index)
  {
    if (index == 255)
      setFillSolid();
    else
      setWeight(weightFor(index));
  }

  /**
   * Defaults are always stored but applied at once only in the NONE or SOLID modes, so a custom
   * style keeps its own colour and rotation. rotationFor buckets the angle, so 20 becomes
   * ROTATION_15.
   */
  void setDefaults(Color2 color, int angle)
  {
    defaultColor = color;
    defaultRotation = rotationFor(angle);
    if (isFillNone() || isFillSolid())
      applyDefaults();
  }

  void applyDefaults()
  {
    color = defaultColor;
    rotation = defaultRotation;
    weight = WEIGHT_1;
  }

  public static LineWeight weightFor(short mask)
  {
    // Codes pair up: 2 and 3 give WEIGHT_3, 4 and 6 WEIGHT_6, 5 and 7 WEIGHT_7, 8 and 9 WEIGHT_8,
    // anything else WEIGHT_1; so a line read with style 4 is written back with style 6.
    switch (mask)
    {
      case 2:
      case 3:
        return WEIGHT_3;

      case 4:
      case 6:
        return WEIGHT_6;

      case 5:
      case 7:
        return WEIGHT_7;

      case 8:
      case 9:
        return WEIGHT_8;

      default:
        return WEIGHT_1;
    }
  }

  public static RotationStep rotationFor(int angle)
  {
    // Picks the highest step not above the angle: 44 gives ROTATION_30, anything from 45 up gives
    // ROTATION_45, and negatives give ROTATION_0.
    if (angle < 15)
      return ROTATION_0;
    else if (angle < 30)
      return ROTATION_15;
    else if (angle < 45)
      return ROTATION_30;
    else
      return ROTATION_45;
  }

  void writeTo(FormatState data)
  {
    // Nothing is written unless the format is dirty, and only keys marked as specified are copied.
    if (isDirty())
    {
      if (isSpecified(FILL))
      {
        if (isFillNone())
        {
          data.clearLine();
        }
        else if (isFillSolid())
        {
          data.setAutoLine();
        }
        else
        {
          // In custom mode the weight's value goes into the line's style and the rotation's value
          // into the line's weight, matching how readFrom reads them.
          data.setNone(false);
          if (isSpecified(WEIGHT))
            data.setStyle(weight.getValue());
          if (isSpecified(COLOR))
          {
            resolveColor(color);
            data.setColor(color);
          }
          if (isSpecified(ROTATION))
            data.setWeight(rotation.getValue());
        }
      }

      // The flip flag is written whether or not FILL was specified.
      if (isSpecified(FLIP))
        data.setFlagged(flipped);
    }
  }

  void readFrom(FormatState data)
  {
    // Marks every key as specified, so a later writeTo copies all of them back.
    setSpecified(FILL, true);
    setSpecified(WEIGHT, true);
    setSpecified(COLOR, true);
    setSpecified(ROTATION, true);
    setSpecified(FLIP, true);

    if (data.isNone())
    {
      fillMode = FILL_NONE;
    }
    else if (data.isAutoStyle())
    {
      fillMode = FILL_SOLID;
    }
    else
    {
      fillMode = FILL_CUSTOM;

      Color2 source = data.getColor();
      // Resolving works on a new Color2 built from the line's colour rather than on the line's own
      // object.
      color = new Color2(source);
      resolveColor(color);

      rotation = rotationFor(data.getWeight());
      weight = weightFor((short)data.getStyle());
    }

    flipped = data.isFlagged();
  }


  public static final class StyleKey extends FlagSet.Key
  {
    /**
     * One counter shared by all StyleKey instances, so each nextId call hands out the next integer
     * across the whole class.
     */
    private static int next = 0;

    @Override
    public int nextId()
    {
      return next++;
    }
  }

  public static final class LineWeight extends ShortValue
  {
    public LineWeight(short mask)
    {
      super(mask);
    }
  }
  
  public static final class FillMode extends ShortValue
  {
  }
  
  public static final class RotationStep extends ShortValue
  {
    public RotationStep(int angle)
    {
      super((short)angle);
    }
  }
}
