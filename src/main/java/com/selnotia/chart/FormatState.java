/*
 * Extends LineFormat with one extra boolean, flagged, which copy, copyFrom, equalTo and clear
 * carry alongside the inherited line settings. Static helpers translate between two numeric
 * line-style schemes, and between the rotation steps 15, 30 and 45 and the indexes 0 to 2.
 */
package com.selnotia.chart;

import com.selnotia.format.Color2;
import com.selnotia.graphics.LineFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

public class FormatState extends LineFormat
{
  /**
   * Written from ShapeStyle2's flip setting; when it is set, ShapePainter pads the part's bounds
   * and draws two offset strips.
   */
  private boolean flagged;

  public FormatState()
  {
  }

  protected FormatState(FormatState src, CopyContext copyinfo)
  {
    super(src, copyinfo);
  }

  @Override
  public Mutable newInstance(CopyContext copyinfo)
  {
    return new FormatState(this, copyinfo);
  }

  @Override
  public void copy(Const source, CopyContext copyinfo)
  {
    // The flag is taken before super.copy runs; source must be a FormatState or the cast throws
    // ClassCastException.
    flagged = ((FormatState)source).flagged;
    super.copy(source, copyinfo);
  }

  public boolean equalTo(FormatState other)
  {
    return super.equals(other) && flagged == other.flagged;
  }

  public boolean isAutoStyle()
  {
    return super.isAuto();
  }

  public boolean isFlagged()
  {
    return flagged;
  }

  public void setFlagged(boolean flagged)
  {
    this.flagged = flagged;
  }

  public void clearLine()
  {
    setNone(true);
  }

  /** Sets a line of its own: style code, colour, weight and whether it is drawn at all. */
  public void set(int style, Color2 color, int weight, boolean none)
  {
    setStyle(style);
    setColor(color);
    setWeight(weight);
    setNone(none);
  }

  /**
   * Style 255 is the automatic code: fromLineStyle(5) yields it and toLineStyle(255) turns it back
   * into 5.
   */
  public void setAutoLine()
  {
    setStyle(255);
  }

  public final static short fromLineStyle(int lineStyle)
  {
    switch (lineStyle)
    {
      case 1: return 6;
      case 2: return 3;
      case 3: return 7;
      case 4: return 8;
      case 5: return 255;
      case 6:
      case 7:
      case 8: return 3;

      default: return 1;
    }
  }

  /**
   * Not an exact inverse of fromLineStyle: inputs 6, 7 and 8 all map to 3, which comes back as 2,
   * and any unlisted code, including 1, comes back as 0.
   */
  public final static short toLineStyle(int smartLineStyle)
  {
    switch (smartLineStyle)
    {
      case 3: return 2;
      case 6: return 1;
      case 7: return 3;
      case 8: return 4;
      case 255: return 5;

      default: return 0;
    }
  }

  public static final short indexToRotation(int index)
  {
    switch (index)
    {
      case  0: return 15;
      case  1: return 30;
      case  2: return 45;

      default: return 0;
    }
  }

  /**
   * Unknown angles give -1, while indexToRotation maps any unknown index to 0 degrees.
   */
  public static final short rotationToIndex(int rotation)
  {
    switch (rotation)
    {
      case 15: return 0;
      case 30: return 1;
      case 45: return 2;

      default: return -1;
    }
  }

  /**
   * Hides the line, also switches it to the automatic style when b is set, and always clears the
   * flag.
   */
  void clear(boolean b)
  {
    clearLine();
    if (b)
      setAutoLine();

    flagged = false;
  }

  public void copyFrom(final FormatState rhs)
  {
    super.assign(rhs);
    flagged = rhs.flagged;
  }
}
